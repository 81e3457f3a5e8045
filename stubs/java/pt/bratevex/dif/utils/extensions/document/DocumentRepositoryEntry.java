/* Stand-in for the web framework (not served by any registry): a document of the document repository. */
package pt.bratevex.dif.utils.extensions.document;

import java.util.Date;

public class DocumentRepositoryEntry {

    private byte[] bytes;
    private Date creationDate;
    private String creatorID;
    private boolean deleteRequested;
    private String fileName;
    private Long id;
    private String mimeType;
    private String name;

    public byte[] getBytes() {
        return bytes;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getCreatorID() {
        return creatorID;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public boolean isDeleteRequested() {
        return deleteRequested;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setCreatorID(String creatorID) {
        this.creatorID = creatorID;
    }

    public void setDeleteRequested(boolean deleteRequested) {
        this.deleteRequested = deleteRequested;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setName(String name) {
        this.name = name;
    }
}
