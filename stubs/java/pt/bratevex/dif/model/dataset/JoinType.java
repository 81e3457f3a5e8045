/* Stand-in for the web framework (not served by any registry): the kind of a query join. */
package pt.bratevex.dif.model.dataset;

public enum JoinType {
    NORMAL
}
