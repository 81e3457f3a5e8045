/* Stand-in for the web framework (not served by any registry): the context of one request. */
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

public interface IDIFContext {

    void addResultMessage(String type, String title, String description, boolean popup);

    void addResultMessage(String type, String title, String description, boolean popup, boolean modal);

    void addStageResult(String key, Object value);

    String getLanguage();

    IDIFRequest getRequest();

    IDIFSession getSession();

    String getStage();

    Map<String, Object> getStageResults();

    void redirectTo(String stageID);

    void setStage(String stageID);
}
