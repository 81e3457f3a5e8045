/* Stand-in for the web framework's renderer (not served by any registry): the kind of an AJAX request's action. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions;

public enum AJAXRequestActionType {
    JAVA_SCRIPT_CONTENT
}
