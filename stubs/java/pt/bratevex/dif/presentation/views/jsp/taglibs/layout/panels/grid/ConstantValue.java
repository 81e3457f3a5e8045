/* Stand-in for the web framework's renderer (not served by any registry): a calculated field with one value for every row. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

public class ConstantValue implements ICalcField {

    private final String value;

    public ConstantValue(String value) {
        this.value = value;
    }

    public String calculateValue(Object record, String fieldName) {
        return value;
    }
}
