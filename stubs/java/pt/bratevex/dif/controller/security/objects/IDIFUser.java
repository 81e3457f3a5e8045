/* Stand-in for the web framework (not served by any registry): a user of the identity server. */
package pt.bratevex.dif.controller.security.objects;

import java.util.Set;

public interface IDIFUser {

    String getEmail();

    Set<String> getGroupIDs();

    String getID();

    String getName();

    String getProfileID();
}
