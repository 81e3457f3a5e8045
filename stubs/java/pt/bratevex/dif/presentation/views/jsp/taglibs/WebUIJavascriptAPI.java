/* Stand-in for the web framework's renderer (not served by any registry): the JavaScript API, whose one implementation
 * is itself. Each feature is a small script. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

import java.util.Collections;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.AJAXRequestDefinition;

public class WebUIJavascriptAPI {

    private static List<JavaScriptDocumentContribution> script(String uniqueID, String js) {
        return Collections.singletonList(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, js).setUniqueID(uniqueID));
    }

    public WebUIJavascriptAPI getAPIImpl() {
        return this;
    }

    public List<JavaScriptDocumentContribution> getAJAXRequest(IDIF2TagExecutionContext tag, AJAXRequestDefinition request) {
        return script("ajaxRequest" + request.getId(), request.getId() + "func = function(params) { difAJAXRequest('" + request.getEvent()
                + "', params, function(response) {\n" + request.getSuccessAction().getContent() + "\n}); };\n");
    }

    public List<JavaScriptDocumentContribution> getInfoTip(IDIF2TagExecutionContext tag, String targetID, String text, String position,
            boolean onClick) {
        return script("infoTip" + targetID, "difInfoTip('" + targetID + "', '" + text + "', '" + position + "');\n");
    }

    public List<JavaScriptDocumentContribution> getShowMoreFeature(IDIF2TagExecutionContext tag) {
        return script("showMoreFeature", "difShowMore('.only-so-big');\n");
    }
}
