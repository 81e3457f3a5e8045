/* Stand-in for the web framework (not served by any registry): the order of a query sort. */
package pt.bratevex.dif.model.dataset;

public enum SortMode {
    ASCENDING, DESCENDING
}
