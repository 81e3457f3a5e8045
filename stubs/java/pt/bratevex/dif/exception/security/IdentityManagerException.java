/* Stand-in for the web framework (not served by any registry): a failure of the identity manager. */
package pt.bratevex.dif.exception.security;

public class IdentityManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public IdentityManagerException(String message) {
        super(message);
    }
}
