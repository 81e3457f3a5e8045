/* Stand-in for the web framework (not served by any registry): the pool of mails to send, standing in for a mail server: it keeps
 * the queued mails, which the host console prints. */
package pt.bratevex.dif.persistentactions.pool.mail;

import java.util.ArrayList;
import java.util.List;

public class MailPersistentPool {

    private static final MailPersistentPool pool = new MailPersistentPool();

    public static MailPersistentPool getPool() {
        return pool;
    }

    private final List<Object> actions = new ArrayList<Object>();

    public synchronized Object addActionWaitIfEmpty(Object action) {
        actions.add(action);
        return action;
    }

    /** The queued mails, removed from the pool. */
    public synchronized List<Object> takeActions() {
        List<Object> taken = new ArrayList<Object>(actions);
        actions.clear();
        return taken;
    }
}
