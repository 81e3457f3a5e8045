/* Stand-in for the web framework (not served by any registry): the SQL dialect of a database. */
package pt.bratevex.dif.model.sql;

public enum SQLDialect {
    ORACLE, PostgreSQL, MySQL
}
