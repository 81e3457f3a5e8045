/* Stand-in for the web framework's renderer (not served by any registry): a response to an AJAX request. The host
 * serializes the content it returns as JSON. */
package pt.bratevex.dif.presentation.ajax;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public interface IJSONResponse {

    Object getJSONContent(IDIFContext context) throws Exception;
}
