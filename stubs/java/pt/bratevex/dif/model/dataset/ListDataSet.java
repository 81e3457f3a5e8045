/* Stand-in for the web framework (not served by any registry): a dataset over a list, keyed by an attribute path. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ListDataSet<T> implements IDataSet<T> {

    private final String keyPath;
    private final Class<T> recordClass;
    private final List<T> records;

    public ListDataSet(Class<T> recordClass, String keyPath, List<T> records) {
        this.recordClass = recordClass;
        this.keyPath = keyPath;
        this.records = new ArrayList<T>(records);
    }

    public synchronized void delete(String id) {
        records.remove(get(id));
    }

    public synchronized T get(String id) {
        for (T record : records) {
            Object key = Query.read(record, keyPath);
            if (key != null && key.toString().equals(id)) {
                return record;
            }
        }
        return null;
    }

    public Class<T> getRecordClass() {
        return recordClass;
    }

    public List<T> getData() {
        return new ArrayList<T>(records);
    }

    public synchronized T insert(T record) {
        records.add(record);
        return record;
    }

    public Query<T> query() {
        return new Query<T>(new Callable<List<T>>() {

            public List<T> call() {
                return getData();
            }
        });
    }

    public synchronized T update(T record) {
        Object key = Query.read(record, keyPath);
        T stored = get(key == null ? null : key.toString());
        records.set(records.indexOf(stored), record);
        return record;
    }
}
