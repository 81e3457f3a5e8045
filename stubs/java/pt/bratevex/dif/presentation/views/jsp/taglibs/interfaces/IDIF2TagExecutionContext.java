/* Stand-in for the web framework's renderer (not served by any registry): what a tag renders with. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces;

import java.util.Map;

import pt.bratevex.dif.presentation.views.jsp.objects.contributions.DocumentContributions;
import pt.bratevex.dif.presentation.views.jsp.taglibs.WebUIJavascriptAPI;

public interface IDIF2TagExecutionContext {

    DocumentContributions getContributions();

    /** Values shared by the tags of one page. */
    Map<String, Object> getScratchPad();

    String getTagMessage(String key);

    WebUIJavascriptAPI getWebUIJavascriptAPI();
}
