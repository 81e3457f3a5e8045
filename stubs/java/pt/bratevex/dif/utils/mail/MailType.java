/* Stand-in for the web framework (not served by any registry): the kind of a mail body. */
package pt.bratevex.dif.utils.mail;

public enum MailType {
    HTML, TEXT
}
