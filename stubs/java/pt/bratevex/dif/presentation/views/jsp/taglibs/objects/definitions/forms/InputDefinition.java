/* Stand-in for the web framework's renderer (not served by any registry): an input field of a form, of one HTML type. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.managers.FormManager;

public abstract class InputDefinition {

    private String id;
    private final String type;

    protected InputDefinition(FormManager form, String type) {
        this.type = type;
    }

    public String generateFullHTML(IDIF2TagExecutionContext tag, FormManager form, boolean readonly) {
        return "<input type=\"" + type + "\" id=\"" + id + "\" name=\"" + id + "\"" + (readonly ? " readonly" : "") + "/>";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
