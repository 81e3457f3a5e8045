/* Stand-in for the web framework's renderer (not served by any registry): the base of the tags, with their shared
 * HTML generator and controller configuration. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

public abstract class AbstractDIFTag {

    public static HttpControllerConfiguration getHttpControllerConfig() {
        return new HttpControllerConfiguration();
    }

    public static WebUIHTMLGenerator getWebUIHTMLGenerator() {
        return new WebUIHTMLGenerator();
    }
}
