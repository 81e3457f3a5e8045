/* Stand-in for the web framework (not served by any registry): one request of the host console, its
 * context and what it produced (stage results, result messages, redirect). */
package pt.bratevex.dif.console;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.RESTAction;

public class ConsoleContext implements IDIFContext, IDIFRequest {

    private final boolean ajaxMode;
    private final String event;
    private final Map<String, String> parameters;
    private String redirect;
    private final List<Map<String, Object>> resultMessages = new ArrayList<Map<String, Object>>();
    private final IDIFSession session;
    private String stage;
    private final Map<String, Object> stageResults = new LinkedHashMap<String, Object>();

    public ConsoleContext(IDIFSession session, String stage, String event, boolean ajaxMode, Map<String, String> parameters) {
        this.ajaxMode = ajaxMode;
        this.session = session;
        this.stage = stage;
        this.event = event;
        this.parameters = parameters;
    }

    public void addResultMessage(String type, String title, String description, boolean popup) {
        addResultMessage(type, title, description, popup, false);
    }

    public void addResultMessage(String type, String title, String description, boolean popup, boolean modal) {
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("type", type);
        message.put("title", title);
        message.put("description", description);
        resultMessages.add(message);
    }

    public void addStageResult(String key, Object value) {
        stageResults.put(key, value);
    }

    public String getEvent() {
        return event;
    }

    public String getLanguage() {
        return parameters.containsKey("_lang") ? parameters.get("_lang") : "en";
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getRedirect() {
        return redirect;
    }

    public IDIFRequest getRequest() {
        return this;
    }

    public RESTAction getRestAction() {
        return parameters.containsKey("_rest") ? RESTAction.valueOf(parameters.get("_rest").toUpperCase()) : RESTAction.GET;
    }

    public String getRestBody() {
        return parameters.get("_body");
    }

    public List<Map<String, Object>> getResultMessages() {
        return resultMessages;
    }

    public IDIFSession getSession() {
        return session;
    }

    public String getStage() {
        return stage;
    }

    public Map<String, Object> getStageResults() {
        return stageResults;
    }

    public boolean isAjaxMode() {
        return ajaxMode;
    }

    public boolean isComponentMode() {
        return "component".equals(parameters.get("_mode"));
    }

    public boolean isTemplateMode() {
        return "template".equals(parameters.get("_mode"));
    }

    public void redirectTo(String stageID) {
        redirect = stageID;
    }

    public void setStage(String stageID) {
        stage = stageID;
    }
}
