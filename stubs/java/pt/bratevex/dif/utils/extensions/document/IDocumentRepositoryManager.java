/* Stand-in for the web framework (not served by any registry): the document repository. */
package pt.bratevex.dif.utils.extensions.document;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

public interface IDocumentRepositoryManager {

    DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document) throws DocumentRepositoryException;

    void authorizeDocumentForCurrentSession(IDIFSession session, Long id);

    void deleteDocument(Long id) throws DocumentRepositoryException;

    DocumentRepositoryEntry getDocument(Long id) throws DocumentRepositoryException;
}
