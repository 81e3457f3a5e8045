/* Stand-in for the web framework's renderer (not served by any registry): a calculated field that writes a date attribute of the record. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.Date;

import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.common.DateUtils;

public class ToDate implements ICalcField {

    private final String attribute;
    private final boolean withTime;

    public ToDate(String attribute, boolean withTime) {
        this.attribute = attribute;
        this.withTime = withTime;
    }

    public String calculateValue(Object record, String fieldName) {
        Date date = (Date) Query.read(record, attribute);
        return withTime ? DateUtils.simpleDateTimeToString(date) : DateUtils.simpleDateToString(date);
    }
}
