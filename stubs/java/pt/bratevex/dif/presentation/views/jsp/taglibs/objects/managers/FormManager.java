/* Stand-in for the web framework's renderer (not served by any registry): a form of the page and its settings. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.managers;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.FormOnAJAXSubmitDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.panels.WindowDefinition;

public class FormManager {

    private String confirmationMessage;
    private WindowDefinition dialog;
    private final List<InputDefinition> fields = new ArrayList<InputDefinition>();
    private String layout;
    private final String name;
    private boolean noActions;
    private FormOnAJAXSubmitDefinition onAJAXSubmitJSCode;
    private boolean readonly;
    private String submitMaskText;
    private boolean validationFunction;

    public FormManager(IDIF2TagExecutionContext tag, String name) {
        this.name = name;
    }

    public void addFieldToForm(InputDefinition field) {
        fields.add(field);
    }

    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    public String getName() {
        return name;
    }

    public FormOnAJAXSubmitDefinition getOnAJAXSubmitJSCode() {
        return onAJAXSubmitJSCode;
    }

    public String getSubmitMaskText() {
        return submitMaskText;
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    public void setDialog(WindowDefinition dialog) {
        this.dialog = dialog;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setNoActions(boolean noActions) {
        this.noActions = noActions;
    }

    public void setOnAJAXSubmitJSCode(FormOnAJAXSubmitDefinition onAJAXSubmitJSCode) {
        this.onAJAXSubmitJSCode = onAJAXSubmitJSCode;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public void setSubmitMaskText(String submitMaskText) {
        this.submitMaskText = submitMaskText;
    }

    public void setValidationFunction(boolean validationFunction) {
        this.validationFunction = validationFunction;
    }
}
