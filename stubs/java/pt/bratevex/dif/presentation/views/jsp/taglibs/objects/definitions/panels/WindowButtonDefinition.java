/* Stand-in for the web framework's renderer (not served by any registry): a button of a window, which may submit a form. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.panels;

public class WindowButtonDefinition {

    private final String formToSubmit;
    private final String id;
    private final String label;

    public WindowButtonDefinition(String id, String label, String formToSubmit) {
        this.id = id;
        this.label = label;
        this.formToSubmit = formToSubmit;
    }

    public String toHTML() {
        return "<button id=\"" + id + "\"" + (formToSubmit == null ? "" : " data-submit=\"" + formToSubmit + "\"") + ">" + label + "</button>";
    }
}
