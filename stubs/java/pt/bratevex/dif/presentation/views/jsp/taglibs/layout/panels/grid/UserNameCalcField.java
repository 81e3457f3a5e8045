/* Stand-in for the web framework's renderer (not served by any registry): a calculated field that writes the name of the user whose ID an
 * attribute of the record holds. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Query;

public class UserNameCalcField implements ICalcField {

    private final String attribute;

    public UserNameCalcField(String attribute) {
        this.attribute = attribute;
    }

    public String calculateValue(Object record, String fieldName) throws Exception {
        Object userID = Query.read(record, attribute);
        IDIFUser user = userID == null ? null : DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getUser(userID.toString());
        return user == null ? (userID == null ? "" : userID.toString()) : user.getName();
    }
}
