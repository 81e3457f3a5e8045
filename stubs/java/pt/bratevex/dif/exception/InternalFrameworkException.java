/* Stand-in for the web framework (not served by any registry): an internal failure of the framework. */
package pt.bratevex.dif.exception;

public class InternalFrameworkException extends Exception {

    private static final long serialVersionUID = 1L;

    public InternalFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
