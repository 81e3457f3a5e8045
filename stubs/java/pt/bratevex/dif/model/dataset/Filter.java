/* Stand-in for the web framework (not served by any registry): a filter on an attribute path of a dataset's records. */
package pt.bratevex.dif.model.dataset;

public class Filter {

    private final String attributePath;
    private final FilterType type;
    private final String value;

    public Filter(String attributePath, FilterType type, String value) {
        this.attributePath = attributePath;
        this.type = type;
        this.value = value;
    }

    /** Restricts the query to the records this filter accepts. */
    public <T> Query<T> applyTo(Query<T> query) {
        return type == FilterType.EQUALS ? query.equals(attributePath, value) : query;
    }
}
