/* Stand-in for the web framework's renderer (not served by any registry): what runs when an AJAX request ends. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions;

public class AJAXRequestActionDefinition {

    private final String content;

    public AJAXRequestActionDefinition(AJAXRequestDefinition request, String name, AJAXRequestActionType type, String content, String target,
            String parameters) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
