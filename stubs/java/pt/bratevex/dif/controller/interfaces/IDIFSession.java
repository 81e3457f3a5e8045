/* Stand-in for the web framework (not served by any registry): a user's session. */
package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

public interface IDIFSession {

    void addAttribute(String key, Object value);

    Object getAttribute(String key);

    IDIFUser getUser();

    boolean isLogged();
}
