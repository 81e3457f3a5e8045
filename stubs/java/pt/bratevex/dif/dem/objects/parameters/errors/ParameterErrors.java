/* Stand-in for the web framework (not served by any registry): the errors of a stage's parameters, keyed by the lower-case
 * parameter ID. */
package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterErrors {

    private final Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();

    public void addParameterError(String parameterID, String error) {
        String key = parameterID.toLowerCase();
        if (!errors.containsKey(key)) {
            errors.put(key, new ArrayList<String>());
        }
        errors.get(key).add(error);
    }

    public void discardErrors(String parameterID) {
        errors.remove(parameterID.toLowerCase());
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
