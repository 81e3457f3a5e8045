/* Stand-in for the web framework (not served by any registry): the document repository, kept in memory. A document is stored
 * under a new ID; the documents a session may download are kept in its attribute
 * "authorizedDocuments". */
package pt.bratevex.dif.utils.extensions.document;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

public class DocumentRepositoryMemoryImpl implements IDocumentRepositoryManager {

    private final Map<Long, DocumentRepositoryEntry> documents = new HashMap<Long, DocumentRepositoryEntry>();
    private long lastID = 0;

    public synchronized DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document) {
        document.setId(++lastID);
        documents.put(document.getId(), document);
        return document;
    }

    @SuppressWarnings("unchecked")
    public void authorizeDocumentForCurrentSession(IDIFSession session, Long id) {
        Set<Long> authorized = (Set<Long>) session.getAttribute("authorizedDocuments");
        if (authorized == null) {
            authorized = new HashSet<Long>();
            session.addAttribute("authorizedDocuments", authorized);
        }
        authorized.add(id);
    }

    public synchronized void deleteDocument(Long id) throws DocumentRepositoryException {
        if (documents.remove(id) == null) {
            throw new DocumentRepositoryException("No document " + id);
        }
    }

    public synchronized DocumentRepositoryEntry getDocument(Long id) {
        return documents.get(id);
    }
}
