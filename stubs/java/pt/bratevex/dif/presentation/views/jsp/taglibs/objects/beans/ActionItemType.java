/* Stand-in for the web framework's renderer (not served by any registry): the look of an action link. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans;

public enum ActionItemType {
    NO, YES
}
