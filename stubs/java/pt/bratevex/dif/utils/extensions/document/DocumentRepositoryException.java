/* Stand-in for the web framework (not served by any registry): a failure of the document repository. */
package pt.bratevex.dif.utils.extensions.document;

public class DocumentRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DocumentRepositoryException(String message) {
        super(message);
    }
}
