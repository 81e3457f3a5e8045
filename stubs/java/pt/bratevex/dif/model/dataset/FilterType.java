/* Stand-in for the web framework (not served by any registry): the kind of a dataset filter. */
package pt.bratevex.dif.model.dataset;

public enum FilterType {
    EQUALS
}
