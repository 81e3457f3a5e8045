/* Stand-in for the web framework (not served by any registry): a mail to send. */
package pt.bratevex.dif.utils.mail;

public class MailAction {

    private String addressTo;
    private String body;
    private String subject;
    private MailType type = MailType.TEXT;

    public String getAddressTo() {
        return addressTo;
    }

    public String getBody() {
        return body;
    }

    public String getSubject() {
        return subject;
    }

    public MailType getType() {
        return type;
    }

    public void setAddressTo(String addressTo) {
        this.addressTo = addressTo;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(MailType type) {
        this.type = type;
    }
}
