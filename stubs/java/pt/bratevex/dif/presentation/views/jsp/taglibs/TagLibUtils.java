/* Stand-in for the web framework's renderer (not served by any registry): links to stages. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

public class TagLibUtils {

    public static String getStageLinkWithParameters(String stageID, String parameters) {
        return "page?stage=" + stageID + (parameters == null || parameters.isEmpty() ? "" : "&" + parameters);
    }
}
