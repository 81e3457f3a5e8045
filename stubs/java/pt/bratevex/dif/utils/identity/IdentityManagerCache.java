/* Stand-in for the web framework (not served by any registry): the cache of the identity server's users and groups, read from the
 * registered IIdentityManager. */
package pt.bratevex.dif.utils.identity;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFGroup;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.ListDataSet;

public class IdentityManagerCache {

    private static IIdentityManager identityManager() {
        return DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
    }

    public static ListDataSet<GroupBean> getGroupsCache(boolean refresh) throws IdentityManagerException {
        List<GroupBean> groups = new ArrayList<GroupBean>();
        for (IDIFGroup group : identityManager().getAllGroups()) {
            groups.add(new GroupBean(group));
        }
        return new ListDataSet<GroupBean>(GroupBean.class, "group.ID", groups);
    }

    public static ListDataSet<UserBean> getUsersCache(boolean refresh) throws IdentityManagerException {
        List<UserBean> users = new ArrayList<UserBean>();
        for (IDIFUser user : identityManager().getAllUsers()) {
            users.add(new UserBean(user));
        }
        return new ListDataSet<UserBean>(UserBean.class, "user.ID", users);
    }
}
