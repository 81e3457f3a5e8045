/* Stand-in for the web framework (not served by any registry): a dataset of records of one type, keyed by ID. */
package pt.bratevex.dif.model.dataset;

public interface IDataSet<T> {

    void delete(String id) throws DataSetException;

    T get(String id) throws DataSetException;

    Class<T> getRecordClass();

    T insert(T record) throws DataSetException;

    Query<T> query() throws DataSetException;

    T update(T record) throws DataSetException;
}
