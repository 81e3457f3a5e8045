/* Stand-in for the web framework (not served by any registry): a user of the identity server. */
package pt.bratevex.dif.controller.security.objects;

import java.util.LinkedHashSet;
import java.util.Set;

public class DIFUserImpl implements IDIFUser {

    private String email;
    private final Set<String> groupIDs = new LinkedHashSet<String>();
    private String id;
    private String name;
    private String profileID;

    public DIFUserImpl(String id, String name, String email, String profileID) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.profileID = profileID;
    }

    public String getEmail() {
        return email;
    }

    public Set<String> getGroupIDs() {
        return groupIDs;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfileID() {
        return profileID;
    }
}
