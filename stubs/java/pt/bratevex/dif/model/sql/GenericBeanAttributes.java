/* Stand-in for the web framework (not served by any registry): a record of named attributes. */
package pt.bratevex.dif.model.sql;

import java.util.LinkedHashMap;

public class GenericBeanAttributes extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String getAttributeAsString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
