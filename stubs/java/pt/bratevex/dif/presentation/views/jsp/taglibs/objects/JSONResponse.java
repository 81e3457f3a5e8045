/* Stand-in for the web framework's renderer (not served by any registry): the answer to an AJAX request: success, a
 * message, items, components of the page to refresh and the scripts contributed by tags. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;

public class JSONResponse implements IJSONResponse {

    private final Map<String, Object> content = new LinkedHashMap<String, Object>();
    private final List<String> jsContribs = new ArrayList<String>();
    private final Map<String, String> refreshComponents = new LinkedHashMap<String, String>();

    public JSONResponse(boolean success) {
        content.put("success", success);
    }

    public JSONResponse(boolean success, String message) {
        this(success);
        content.put("message", message);
    }

    public JSONResponse addItem(String key, Object value) {
        content.put(key, value);
        return this;
    }

    public JSONResponse addJSContribs(IDIF2TagExecutionContext tag) {
        for (JavaScriptDocumentContribution contribution : tag.getContributions().getContributions()) {
            jsContribs.add(contribution.getJs());
        }
        return this;
    }

    public JSONResponse addRefreshComponent(String componentID, String html) {
        refreshComponents.put(componentID, html);
        return this;
    }

    public Object getJSONContent(IDIFContext context) {
        Map<String, Object> result = new LinkedHashMap<String, Object>(content);
        if (!refreshComponents.isEmpty()) {
            result.put("refreshComponents", refreshComponents);
        }
        if (!jsContribs.isEmpty()) {
            result.put("jsContribs", jsContribs);
        }
        return result;
    }
}
