/* Stand-in for the web framework's renderer (not served by any registry): the HTML generator of the tags: small HTML
 * built from what it is given. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.ActionItemObject;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.panels.WindowButtonDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.panels.WindowDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.managers.FormManager;

public class WebUIHTMLGenerator {

    public String getActions(IDIF2TagExecutionContext tag, String cssClass, String align, boolean inline, List<ActionItemObject> actions) {
        StringBuilder html = new StringBuilder("<div class=\"" + cssClass + "\" align=\"" + align + "\">");
        for (ActionItemObject action : actions) {
            html.append(action.toHTML());
        }
        return html.append("</div>").toString();
    }

    public StringBuffer getForm(IDIF2TagExecutionContext tag, FormManager form, String content, String action, boolean ajax, boolean multipart,
            String cssClass, String style, boolean readonly) {
        return new StringBuffer("<form name=\"" + form.getName() + "\" data-confirm=\"" + form.getConfirmationMessage() + "\" data-mask=\""
                + form.getSubmitMaskText() + "\" data-onsubmit=\"" + form.getOnAJAXSubmitJSCode().toJS() + "\">" + content + "</form>");
    }

    public String getFormText(IDIF2TagExecutionContext tag, FormManager form, String text, String cssClass, boolean readonly) {
        return "<div class=\"formText\">" + text + "</div>";
    }

    public String getWindow(IDIF2TagExecutionContext tag, WindowDefinition window, String content, String cssClass, String style) {
        StringBuilder html = new StringBuilder("<div id=\"" + window.getId() + "\" title=\"" + window.getTitle() + "\">" + content);
        for (WindowButtonDefinition button : window.getButtons().values()) {
            html.append(button.toHTML());
        }
        return html.append("</div>").toString();
    }
}
