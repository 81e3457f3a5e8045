/* Stand-in for the web framework (not served by any registry): a failure of a dataset. */
package pt.bratevex.dif.model.dataset;

public class DataSetException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
