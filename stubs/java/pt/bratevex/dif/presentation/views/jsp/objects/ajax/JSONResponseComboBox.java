/* Stand-in for the web framework's renderer (not served by any registry): the options of a combo box. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;

public class JSONResponseComboBox implements IJSONResponse {

    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

    public Object getJSONContent(IDIFContext context) {
        Map<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("success", true);
        content.put("records", records);
        return content;
    }

    /** One option for each record: its key and description read from the given paths. */
    public void setRecords(List<?> options, String keyPath, String descriptionPath) {
        records.clear();
        for (Object option : options) {
            Map<String, Object> record = new LinkedHashMap<String, Object>();
            record.put("key", Query.read(option, keyPath));
            record.put("description", Query.read(option, descriptionPath));
            records.add(record);
        }
    }
}
