/* Stand-in for the web framework (not served by any registry): the session of one user of the host console. */
package pt.bratevex.dif.console;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.objects.IDIFUser;

public class ConsoleSession implements IDIFSession {

    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final IDIFUser user;

    public ConsoleSession(IDIFUser user) {
        this.user = user;
    }

    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public IDIFUser getUser() {
        return user;
    }

    public boolean isLogged() {
        return user != null;
    }
}
