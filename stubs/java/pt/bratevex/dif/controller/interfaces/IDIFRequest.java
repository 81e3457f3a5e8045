/* Stand-in for the web framework (not served by any registry): one request: its parameters, mode and REST action. */
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.objects.RESTAction;

public interface IDIFRequest {

    String getParameter(String name);

    Map<String, String> getParameters();

    RESTAction getRestAction();

    /** The JSON body of a REST request, or null. */
    String getRestBody();

    boolean isAjaxMode();

    boolean isComponentMode();

    boolean isTemplateMode();
}
