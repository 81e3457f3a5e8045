/* Stand-in for the web framework's renderer (not served by any registry): a calculated field of a grid's rows. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

public interface ICalcField {

    /** The value of the named calculated field for the row's record. */
    String calculateValue(Object record, String fieldName) throws Exception;
}
