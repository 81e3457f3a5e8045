/* Stand-in for the web framework's renderer (not served by any registry): the execution context of the tags of one
 * page of a stage; tag messages are the stage's messages. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.DocumentContributions;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;

public class DIFTagExecutionContext implements IDIF2TagExecutionContext {

    private final DocumentContributions contributions = new DocumentContributions();
    private final Map<String, Object> scratchPad = new HashMap<String, Object>();
    private final IStageInstance stage;

    public DIFTagExecutionContext(String stageID, IStageInstance stage) {
        this.stage = stage;
    }

    public DocumentContributions getContributions() {
        return contributions;
    }

    public Map<String, Object> getScratchPad() {
        return scratchPad;
    }

    public String getTagMessage(String key) {
        return stage.getStageMessages().get(key);
    }

    public WebUIJavascriptAPI getWebUIJavascriptAPI() {
        return new WebUIJavascriptAPI();
    }
}
