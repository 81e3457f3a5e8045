/* Stand-in for the web framework's renderer (not served by any registry): the data source of a grid over a dataset.
 * GET lists the records that pass the filters as rows (all attributes, or the given fields, plus id)
 * with the calculated fields; POST inserts a record built from the request body, PUT updates the
 * record of the body's id with its attributes, DELETE deletes it: each only when enabled by
 * setHandleRESTActions (GET is enabled until then), and none when an action response was set, which is answered instead. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

import com.google.gson.Gson;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.restfull.RESTfulExecutor;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;

public class JSONResponseDataSetGrid<T> implements IJSONResponse {

    private RESTfullResponse<?> actionResponse;
    private Map<String, String> bodyAttributes;
    private final Map<String, ICalcField> calculatedFields = new LinkedHashMap<String, ICalcField>();
    private final IDataSet<T> dataSet;
    private final String[] fields;
    private final List<Filter> filters = new ArrayList<Filter>();
    private final boolean[] handledActions = new boolean[] {true, false, false, false};

    public JSONResponseDataSetGrid(IDataSet<T> dataSet) {
        this(dataSet, null);
    }

    public JSONResponseDataSetGrid(IDataSet<T> dataSet, String[] fields) {
        this.dataSet = dataSet;
        this.fields = fields;
    }

    public void addCalculatedField(String name, ICalcField calcField) {
        calculatedFields.put(name, calcField);
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    /** The request body's attributes: the one map that the REST actions use later. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getBeanAttributesFromJSONRequestBody(IDIFContext context) {
        if (bodyAttributes == null) {
            bodyAttributes = new LinkedHashMap<String, String>();
            String body = context.getRequest().getRestBody();
            if (body != null) {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) new Gson().fromJson(body, Map.class)).entrySet()) {
                    Object value = entry.getValue();
                    // JSON numbers are read as doubles: whole ones are written without a fraction
                    if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
                        value = ((Double) value).longValue();
                    }
                    bodyAttributes.put(entry.getKey(), value == null ? null : value.toString());
                }
            }
        }
        return bodyAttributes;
    }

    public RESTfulExecutor<T> getRESTfulExecutor() {
        return new RESTfulExecutor<T>(dataSet);
    }

    public Object getJSONContent(IDIFContext context) throws Exception {
        if (actionResponse != null) {
            return answer(actionResponse.getSuccess(), actionResponse.getMessage(), actionResponse.getData());
        }
        RESTAction action = context.getRequest().getRestAction();
        if (!handledActions[action.ordinal()]) {
            return answer(false, "The REST action " + action + " is not handled", null);
        }
        Map<String, String> attributes = getBeanAttributesFromJSONRequestBody(context);
        if (action == RESTAction.GET) {
            Query<T> query = dataSet.query();
            for (Filter filter : filters) {
                filter.applyTo(query);
            }
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (T record : query.asList()) {
                rows.add(toRow(record));
            }
            Map<String, Object> content = new LinkedHashMap<String, Object>();
            content.put("success", true);
            content.put("total", rows.size());
            content.put("rows", rows);
            return content;
        } else if (action == RESTAction.DELETE) {
            dataSet.delete(attributes.get("id"));
            return answer(true, null, null);
        }
        T record = action == RESTAction.POST ? dataSet.getRecordClass().newInstance() : dataSet.get(attributes.get("id"));
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (!"id".equals(attribute.getKey()) && PropertyUtils.isWriteable(record, attribute.getKey())) {
                BeanUtils.setProperty(record, attribute.getKey(), attribute.getValue());
            }
        }
        return answer(true, null, action == RESTAction.POST ? dataSet.insert(record) : dataSet.update(record));
    }

    private Map<String, Object> answer(Boolean success, String message, Object data) throws Exception {
        Map<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("success", success);
        if (message != null) {
            content.put("message", message);
        }
        if (data != null) {
            content.put("data", dataSet.getRecordClass().isInstance(data) ? toRow(dataSet.getRecordClass().cast(data)) : data);
        }
        return content;
    }

    public void setActionResponse(RESTfullResponse<?> actionResponse) {
        this.actionResponse = actionResponse;
    }

    public void setHandleRESTActions(boolean get, boolean post, boolean put, boolean delete, String[] unused) {
        handledActions[RESTAction.GET.ordinal()] = get;
        handledActions[RESTAction.POST.ordinal()] = post;
        handledActions[RESTAction.PUT.ordinal()] = put;
        handledActions[RESTAction.DELETE.ordinal()] = delete;
    }

    private Map<String, Object> toRow(T record) throws Exception {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        if (fields == null) {
            row.putAll(PropertyUtils.describe(record));
            row.remove("class");
        } else {
            for (String field : fields) {
                row.put(field, Query.read(record, field));
            }
        }
        row.put("id", Query.read(record, "id"));
        for (Map.Entry<String, ICalcField> calculatedField : calculatedFields.entrySet()) {
            row.put(calculatedField.getKey(), calculatedField.getValue().calculateValue(record, calculatedField.getKey()));
        }
        return row;
    }
}
