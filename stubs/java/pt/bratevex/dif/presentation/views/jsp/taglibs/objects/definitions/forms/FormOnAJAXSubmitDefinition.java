/* Stand-in for the web framework's renderer (not served by any registry): the script run when a form submitted by AJAX is
 * answered, with the answer in the named variable. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

public class FormOnAJAXSubmitDefinition {

    private final String js;
    private final String resultVariable;

    public FormOnAJAXSubmitDefinition(String js, String resultVariable, boolean onSuccessOnly) {
        this.js = js;
        this.resultVariable = resultVariable;
    }

    public String toJS() {
        return "function(" + resultVariable + ") { " + js + " }";
    }
}
