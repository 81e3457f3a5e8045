/* Stand-in for the web framework's renderer (not served by any registry): a script that a tag contributes to the page. */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public class JavaScriptDocumentContribution {

    private final String js;
    private final ScriptletScope scope;
    private String uniqueID;

    public JavaScriptDocumentContribution(ScriptletScope scope, String js) {
        this.scope = scope;
        this.js = js;
    }

    public String getJs() {
        return js;
    }

    public ScriptletScope getScope() {
        return scope;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public JavaScriptDocumentContribution setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
        return this;
    }
}
