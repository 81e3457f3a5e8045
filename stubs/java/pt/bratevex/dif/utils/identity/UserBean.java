/* Stand-in for the web framework (not served by any registry): a user of the identity cache. */
package pt.bratevex.dif.utils.identity;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

public class UserBean {

    private final IDIFUser user;

    public UserBean(IDIFUser user) {
        this.user = user;
    }

    public IDIFUser getUser() {
        return user;
    }
}
