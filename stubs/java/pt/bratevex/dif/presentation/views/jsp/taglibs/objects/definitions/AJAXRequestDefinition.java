/* Stand-in for the web framework's renderer (not served by any registry): an AJAX request to a stage's event. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;

public class AJAXRequestDefinition {

    private final String event;
    private final String id;
    private AJAXRequestActionDefinition successAction;

    public AJAXRequestDefinition(IDIF2TagExecutionContext tag, String id, String event) {
        this.id = id;
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    public String getId() {
        return id;
    }

    public AJAXRequestActionDefinition getSuccessAction() {
        return successAction;
    }

    public void setSuccessAction(AJAXRequestActionDefinition successAction) {
        this.successAction = successAction;
    }
}
