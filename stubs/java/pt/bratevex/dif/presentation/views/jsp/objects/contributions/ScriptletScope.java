/* Stand-in for the web framework's renderer (not served by any registry): where a script runs on the page. */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public enum ScriptletScope {
    ON_LOAD
}
