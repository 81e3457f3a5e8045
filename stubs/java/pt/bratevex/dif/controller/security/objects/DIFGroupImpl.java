/* Stand-in for the web framework (not served by any registry): a group of the identity server. */
package pt.bratevex.dif.controller.security.objects;

public class DIFGroupImpl implements IDIFGroup {

    private String id;
    private String name;

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
