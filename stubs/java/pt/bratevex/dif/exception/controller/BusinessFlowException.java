/* Stand-in for the web framework (not served by any registry): a failure of the request flow, with its context. */
package pt.bratevex.dif.exception.controller;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public class BusinessFlowException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessFlowException(String message, Throwable cause, IDIFContext context) {
        super(message, cause);
    }
}
