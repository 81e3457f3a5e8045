/* Stand-in for the web framework (not served by any registry): a query over a dataset's records. The records are read when the
 * query runs and evaluated here: attribute paths are read with beanutils, values are compared as
 * strings, and null equals null. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.beanutils.PropertyUtils;

public class Query<T> {

    /** The value at an attribute path of a record; null when a step of the path is null. */
    public static Object read(Object record, String attributePath) {
        try {
            return PropertyUtils.getNestedProperty(record, attributePath);
        } catch (org.apache.commons.beanutils.NestedNullException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read '" + attributePath + "' of " + record, e);
        }
    }

    private final List<String[]> conditions = new ArrayList<String[]>();
    private final Callable<List<T>> records;
    private String sortPath;
    private SortMode sortMode;

    public Query(Callable<List<T>> records) {
        this.records = records;
    }

    /** Relations are read through the record's own path, so a join needs no work of its own here. */
    public Query<T> addJoin(Object relation, JoinType joinType) {
        return this;
    }

    public List<T> asList() throws DataSetException {
        List<T> result = new ArrayList<T>();
        try {
            for (T record : records.call()) {
                boolean accepted = true;
                for (String[] condition : conditions) {
                    Object value = read(record, condition[0]);
                    accepted &= value == null ? condition[1] == null : value.toString().equals(condition[1]);
                }
                if (accepted) {
                    result.add(record);
                }
            }
        } catch (DataSetException e) {
            throw e;
        } catch (Exception e) {
            throw new DataSetException("Error running the query", e);
        }
        if (sortPath != null) {
            Collections.sort(result, new Comparator<T>() {

                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(T first, T second) {
                    Comparable a = (Comparable) read(first, sortPath);
                    Comparable b = (Comparable) read(second, sortPath);
                    int order = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
                    return sortMode == SortMode.DESCENDING ? -order : order;
                }
            });
        }
        return result;
    }

    public Query<T> equals(String attributePath, String value) {
        conditions.add(new String[] {attributePath, value});
        return this;
    }

    public void processList(IListProcessor<T> processor) throws DataSetException {
        List<T> all = asList();
        int pageSize = processor.getFetchPageSize();
        try {
            for (int start = 0; start < all.size(); start += pageSize) {
                processor.processAllRecords(all.subList(start, Math.min(all.size(), start + pageSize)));
            }
        } catch (Exception e) {
            throw new DataSetException("Error processing the query records", e);
        }
    }

    /** The first of the ordered results, or null. */
    public T singleValue() throws DataSetException {
        List<T> result = asList();
        return result.isEmpty() ? null : result.get(0);
    }

    public Query<T> sortBy(String attributePath, SortMode mode) {
        this.sortPath = attributePath;
        this.sortMode = mode;
        return this;
    }
}
