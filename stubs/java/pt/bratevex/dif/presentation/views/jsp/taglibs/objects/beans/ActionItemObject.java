/* Stand-in for the web framework's renderer (not served by any registry): an action link. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;

public class ActionItemObject {

    private final String id;
    private String javascript;
    private final String title;
    private final String type;

    public ActionItemObject(IDIF2TagExecutionContext tag, String type, String id, String title, String description) {
        this.type = type;
        this.id = id;
        this.title = title;
    }

    public void setJavascript(String javascript) {
        this.javascript = javascript;
    }

    public String toHTML() {
        return "<a id=\"" + id + "\" class=\"action" + type + "\" href=\"javascript:" + javascript + "\">" + title + "</a>";
    }
}
