/* Stand-in for the web framework (not served by any registry): the identity server's manager. */
package pt.bratevex.dif.controller.security.managers;

import java.util.List;

import pt.bratevex.dif.controller.security.objects.IDIFGroup;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

public interface IIdentityManager {

    List<IDIFGroup> getAllGroups() throws IdentityManagerException;

    List<IDIFUser> getAllUsers() throws IdentityManagerException;

    IDIFUser getUser(String userID) throws IdentityManagerException;

    boolean isUserInGroup(String userID, String groupID, boolean parseGroupHierarchy) throws IdentityManagerException;
}
