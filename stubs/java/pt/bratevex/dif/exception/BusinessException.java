/* Stand-in for the web framework (not served by any registry): a failure of a business rule. */
package pt.bratevex.dif.exception;

public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }
}
