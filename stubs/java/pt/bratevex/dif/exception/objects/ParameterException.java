/* Stand-in for the web framework (not served by any registry): a failure reading a parameter. */
package pt.bratevex.dif.exception.objects;

public class ParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
