/* Stand-in for the web framework's renderer (not served by any registry): a file upload field of a form. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.managers.FormManager;

public class InputFileDefinition extends InputDefinition {

    public InputFileDefinition(FormManager form) {
        super(form, "file");
    }
}
