/* Stand-in for the web framework (not served by any registry): a failure to encrypt or decrypt. */
package pt.bratevex.utils.crypto.exeption;

public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
