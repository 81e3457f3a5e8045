/* Stand-in for the web framework's renderer (not served by any registry): a window (dialog) of the page. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.panels;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public class WindowDefinition {

    private Map<String, WindowButtonDefinition> buttons = new LinkedHashMap<String, WindowButtonDefinition>();
    private String id;
    private String title;

    public Map<String, WindowButtonDefinition> getButtons() {
        return buttons;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setButtons(LinkedHashMap<String, WindowButtonDefinition> buttons, IDIFContext context) {
        this.buttons = buttons;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
