/* Stand-in for the web framework (not served by any registry): a dataset over the rows of an SQL query, each row a
 * GenericBeanAttributes keyed by the lower-case column names. */
package pt.bratevex.dif.model.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pt.bratevex.dif.model.dataset.Query;

public class SQLDataSet {

    private final Connection connection;
    private final String sql;

    public SQLDataSet(Connection connection, String sql, SQLDialect dialect) {
        this.connection = connection;
        this.sql = sql;
    }

    public Query<GenericBeanAttributes> query() {
        return new Query<GenericBeanAttributes>(new Callable<List<GenericBeanAttributes>>() {

            public List<GenericBeanAttributes> call() throws SQLException {
                List<GenericBeanAttributes> rows = new ArrayList<GenericBeanAttributes>();
                try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
                    while (resultSet.next()) {
                        GenericBeanAttributes row = new GenericBeanAttributes();
                        for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                            row.put(resultSet.getMetaData().getColumnLabel(column).toLowerCase(), resultSet.getObject(column));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
        });
    }
}
