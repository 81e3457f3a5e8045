/* Stand-in for the web framework's renderer (not served by any registry): the HTTP controller's configuration. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

public class HttpControllerConfiguration {

    /** The listener that serves the repository's documents. */
    public String getListenerDocName() {
        return "doc";
    }
}
