/* Stand-in for the web framework (not served by any registry): a group of the identity cache. */
package pt.bratevex.dif.utils.identity;

import pt.bratevex.dif.controller.security.objects.IDIFGroup;

public class GroupBean {

    private final IDIFGroup group;

    public GroupBean(IDIFGroup group) {
        this.group = group;
    }

    public IDIFGroup getGroup() {
        return group;
    }
}
