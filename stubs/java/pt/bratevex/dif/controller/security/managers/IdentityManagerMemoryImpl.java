/* Stand-in for the web framework (not served by any registry): the identity server, kept in memory. Its users and groups are read
 * from the classpath resource identity-seed.properties (the example application's seed):
 * "group.<id>=<name>" and "user.<id>=<name>|<e-mail>|<profile>|<group>,<group>". */
package pt.bratevex.dif.controller.security.managers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import pt.bratevex.dif.controller.security.objects.DIFGroupImpl;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.controller.security.objects.IDIFGroup;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.utils.common.StringUtils;

public class IdentityManagerMemoryImpl implements IIdentityManager {

    private final Map<String, IDIFGroup> groups = new LinkedHashMap<String, IDIFGroup>();
    private final Map<String, IDIFUser> users = new LinkedHashMap<String, IDIFUser>();

    public IdentityManagerMemoryImpl() throws IOException {
        Properties seed = new Properties();
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("identity-seed.properties")) {
            if (stream != null) {
                seed.load(stream);
            }
        }
        for (String key : new TreeSet<String>(seed.stringPropertyNames())) {
            String id = key.substring(key.indexOf('.') + 1);
            String[] values = (seed.getProperty(key) + "|||").split("\\|", -1);
            if (key.startsWith("group.")) {
                DIFGroupImpl group = new DIFGroupImpl();
                group.setID(id);
                group.setName(values[0]);
                groups.put(id, group);
            } else if (key.startsWith("user.")) {
                DIFUserImpl user = new DIFUserImpl(id, values[0], StringUtils.isBlank(values[1]) ? null : values[1], values[2]);
                for (String groupID : values[3].split(",")) {
                    if (StringUtils.isNotBlank(groupID)) {
                        user.getGroupIDs().add(groupID.trim());
                    }
                }
                users.put(id, user);
            }
        }
    }

    public List<IDIFGroup> getAllGroups() {
        return new ArrayList<IDIFGroup>(groups.values());
    }

    public List<IDIFUser> getAllUsers() {
        return new ArrayList<IDIFUser>(users.values());
    }

    public IDIFUser getUser(String userID) {
        return userID == null ? null : users.get(userID);
    }

    public boolean isUserInGroup(String userID, String groupID, boolean parseGroupHierarchy) throws IdentityManagerException {
        IDIFUser user = getUser(userID);
        if (user == null) {
            throw new IdentityManagerException("Unknown user '" + userID + "'");
        }
        return user.getGroupIDs().contains(groupID);
    }
}
