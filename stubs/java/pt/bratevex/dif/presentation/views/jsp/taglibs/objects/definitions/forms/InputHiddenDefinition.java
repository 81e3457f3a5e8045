/* Stand-in for the web framework's renderer (not served by any registry): a hidden field of a form. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.managers.FormManager;

public class InputHiddenDefinition extends InputDefinition {

    public InputHiddenDefinition(FormManager form) {
        super(form, "hidden");
    }
}
