/* Stand-in for the web framework's renderer (not served by any registry): runs REST actions on a dataset. */
package pt.bratevex.dif.presentation.restfull;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;

public class RESTfulExecutor<T> {

    private final IDataSet<T> dataSet;

    public RESTfulExecutor(IDataSet<T> dataSet) {
        this.dataSet = dataSet;
    }

    /** The record of that ID, as a successful answer. */
    public RESTfullResponse<T> get(String id) {
        try {
            return new RESTfullResponse<T>(Boolean.TRUE, dataSet.get(id));
        } catch (DataSetException e) {
            throw new IllegalStateException(e);
        }
    }
}
