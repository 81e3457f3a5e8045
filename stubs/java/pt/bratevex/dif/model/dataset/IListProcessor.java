/* Stand-in for the web framework (not served by any registry): a processor of a query's records, page by page. */
package pt.bratevex.dif.model.dataset;

import java.util.List;

public interface IListProcessor<T> {

    Integer getFetchPageSize();

    boolean needsToConvertBeansToObjectArray();

    void processAllRecords(List<?> records) throws Exception;

    void processRecord(Object record) throws Exception;
}
