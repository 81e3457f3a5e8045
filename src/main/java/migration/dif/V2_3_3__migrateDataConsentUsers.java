/*
 * Builds a per-user consent table in the DIF schema and relinks the existing consent answer and
 * review tables to it, as one Flyway JDBC migration. migrate picks a data set dialect from the
 * Hibernate session factory and then runs three steps in a fixed order. migratePart1 creates
 * DATA_CONSENT_USER with its key, sequence and indexes. migratePart2 writes one DATA_CONSENT_USER
 * row per distinct (config, user) pair found in the consent tables, with a business ID.
 * migratePart3 adds and back-fills DATA_CONSENT_USER_ID columns, makes them mandatory with foreign
 * keys, and then drops the old USER_ID columns. Each CREATE or ALTER checks the Oracle data
 * dictionary first, so a rerun skips work already done.
 */
package migration.dif;

import com.googlecode.flyway.core.api.MigrationVersion;
import com.googlecode.flyway.core.api.migration.jdbc.JdbcMigration;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.rgpd.api.IRGPDApplicationBehaviour;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.utils.common.StringUtils;

/**
 * Flyway calls getVersion and getDescription to record the migration in its history, and migrate
 * to apply it.
 */
public class V2_3_3__migrateDataConsentUsers implements JdbcMigration {

	public String getDescription() {

		return "Migrate Central Authentication Parameters ";
	}

	public MigrationVersion getVersion() {

		// Flyway identifies applied migrations by this version, so it must not change once the
		// migration has run anywhere.
		return MigrationVersion.fromVersion("2.3.3");
	}

	@Override
	public void migrate(Connection connection) throws Exception {

		// The dialect comes from the application's Hibernate session factory, not from the JDBC
		// connection Flyway passes in.
		SessionFactoryImplementor sessionFactory = (SessionFactoryImplementor) DIFRepositoryFactory.getSession()
		    .getSessionFactory();
		Dialect dialect = sessionFactory.getDialect();

		SQLDialect dataSetDialect;

		// Matching is a lower-case substring test on the dialect's toString: a name containing
		// "oracle" gives ORACLE, one containing "postgre" gives PostgreSQL, and anything else
		// falls back to MySQL. The chosen value is only passed to the SQLDataSet in migratePart2.
		if (dialect.toString().toLowerCase().contains("oracle")) {
			dataSetDialect = SQLDialect.ORACLE;
		} else if (dialect.toString().toLowerCase().contains("postgre")) {
			dataSetDialect = SQLDialect.PostgreSQL;
		} else {
			dataSetDialect = SQLDialect.MySQL;
		}

		// The order is required: part 2 inserts into the table part 1 creates, and part 3
		// back-fills from the rows part 2 writes before it drops the USER_ID columns that part 2's
		// query reads.
		migratePart1(connection, dataSetDialect);
		migratePart2(connection, dataSetDialect);
		migratePart3(connection, dataSetDialect);
	}

	private void migratePart1(Connection connection, SQLDialect dialect) throws SQLException {

		// A new buffer is built for each statement, and each statement is prepared, executed and
		// closed before the next one runs.
		StringBuffer sql = new StringBuffer();

		sql.append("-------------------------------------------------------------------------------------------\n");
		sql.append("--- TABLE CONSENTS table\n");
		sql.append("-------------------------------------------------------------------------------------------\n");
		sql.append("\n");
		// DDL cannot appear directly in a PL/SQL block, so each block counts matching rows in a
		// dictionary view and runs the DDL through EXECUTE IMMEDIATE only when the count is 0.
		// This first block adds a unique constraint on DATA_CONSENT over (CONFIG_ID, BUSINESS_ID).
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO   TOTAL\n");
		sql.append("  FROM   ALL_CONSTRAINTS\n");
		// Every dictionary lookup is limited to owner DIF, so objects under any other schema are
		// not counted.
		sql.append("  WHERE  OWNER      = 'DIF'\n");
		sql.append("  AND    CONSTRAINT_NAME = 'DATA_CONSENT_UID_UK';\n");
		sql.append("\n");
		sql.append("  IF TOTAL = 0 THEN\n");
		sql.append("    EXECUTE IMMEDIATE 'ALTER TABLE DIF.DATA_CONSENT ADD CONSTRAINT ' ||\n");
		sql.append("        'DATA_CONSENT_UID_UK UNIQUE (CONFIG_ID, BUSINESS_ID)';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		// prepareCall is used to send the whole anonymous PL/SQL block as a single statement.
		CallableStatement statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();

		sql.append("-------------------------------------------------------------------------------------------\n");
		sql.append("--- TABLE CONSENTS USERS table\n");
		sql.append("-------------------------------------------------------------------------------------------\n");
		sql.append("\n");
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO   TOTAL\n");
		sql.append("  FROM   ALL_TABLES\n");
		sql.append("  WHERE  OWNER      = 'DIF'\n");
		sql.append("  AND    TABLE_NAME = 'DATA_CONSENT_USER';\n");
		sql.append("\n");
		sql.append("  IF TOTAL = 0 THEN\n");
		sql.append("    EXECUTE IMMEDIATE\n");
		// ID and USER_ID are NOT NULL, while CONFIG_ID and BUSINESS_ID accept nulls.
		sql.append("      'CREATE TABLE DIF.DATA_CONSENT_USER( '||\n");
		sql.append("      '  ID                     NUMBER(10) NOT NULL, '||\n");
		sql.append("      '  CONFIG_ID              VARCHAR2(255), '||\n");
		sql.append("      '  USER_ID                VARCHAR2(255) NOT NULL, '||\n");
		sql.append("      '  BUSINESS_ID            VARCHAR2(255) '||\n");
		sql.append("      ') ';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();
		// The COMMENT ON statements run without a guard because setting a column comment again
		// replaces the text. They need the table, so they must come after the create block.
		sql.append("COMMENT ON COLUMN dif.DATA_CONSENT_USER.ID IS 'ID'\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();
		sql.append("COMMENT ON COLUMN dif.DATA_CONSENT_USER.CONFIG_ID IS\n");
		sql.append("    'Configuration ID (each application can have a diferent set of consents)'\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();
		sql.append("COMMENT ON COLUMN dif.DATA_CONSENT_USER.USER_ID IS 'User ID'\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();
		sql.append("COMMENT ON COLUMN dif.DATA_CONSENT_USER.BUSINESS_ID IS\n");
		sql.append("    'Business UID that identifies this user in the current business'\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		// The primary key on ID is what the foreign keys added in migratePart3 reference.
		sql = new StringBuffer();
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO   TOTAL\n");
		sql.append("  FROM   ALL_CONSTRAINTS\n");
		sql.append("  WHERE  OWNER           = 'DIF'\n");
		sql.append("  AND    TABLE_NAME      = 'DATA_CONSENT_USER'\n");
		sql.append("  AND    CONSTRAINT_NAME = 'DATA_CONSENT_USER_PK';\n");
		sql.append("\n");
		sql.append("  IF TOTAL = 0 THEN\n");
		sql.append("    EXECUTE IMMEDIATE 'ALTER TABLE DIF.DATA_CONSENT_USER ' ||\n");
		sql.append("        'ADD CONSTRAINT DATA_CONSENT_USER_PK PRIMARY KEY (ID)';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		// The sequence starts at 1, hands out values 20 at a time from a cache, and cycles back to
		// 1 after 999999999.
		sql = new StringBuffer();
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO   TOTAL\n");
		sql.append("  FROM   ALL_SEQUENCES\n");
		sql.append("  WHERE  SEQUENCE_OWNER  = 'DIF'\n");
		sql.append("  AND    SEQUENCE_NAME   = 'SEQ_ID_DATA_CONSENT_USER';\n");
		sql.append("\n");
		sql.append("  IF TOTAL = 0 THEN\n");
		// No newline is appended here, but the next fragment begins with spaces, so the two
		// concatenated literals stay separated.
		sql.append("    EXECUTE IMMEDIATE 'CREATE SEQUENCE DIF.SEQ_ID_DATA_CONSENT_USER MINVALUE 1 ' ||"); 
		sql.append("        'MAXVALUE 999999999 START WITH 1 INCREMENT BY 1 CACHE 20 CYCLE';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		// This index covers (CONFIG_ID, USER_ID), the pair that migratePart2 looks rows up by and
		// that migratePart3's back-fill joins on.
		sql = new StringBuffer();
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO   TOTAL\n");
		sql.append("  FROM   ALL_INDEXES\n");
		sql.append("  WHERE  OWNER      = 'DIF'\n");
		sql.append("  AND    TABLE_NAME = 'DATA_CONSENT_USER'\n");
		sql.append("  AND    INDEX_NAME = 'DATA_CONSENT_USER_USERID_IDX';\n");
		sql.append("\n");
		sql.append("  IF TOTAL = 0 THEN\n");
		sql.append("    EXECUTE IMMEDIATE 'CREATE INDEX DIF.DATA_CONSENT_USER_USERID_IDX '||\n");
		sql.append("                      'ON DIF.DATA_CONSENT_USER (CONFIG_ID,USER_ID) '||\n");
		// Oracle rejects the CREATE INDEX if the INDX tablespace does not exist.
		sql.append("                      'TABLESPACE INDX PCTFREE 10 INITRANS 2 MAXTRANS 255 '||\n");
		sql.append("                      'STORAGE (INITIAL 64K MINEXTENTS 1 MAXEXTENTS UNLIMITED)';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		// This index covers (CONFIG_ID, BUSINESS_ID), in the same tablespace and with the same
		// storage settings as the one above.
		sql = new StringBuffer();
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO   TOTAL\n");
		sql.append("  FROM   ALL_INDEXES\n");
		sql.append("  WHERE  OWNER      = 'DIF'\n");
		sql.append("  AND    TABLE_NAME = 'DATA_CONSENT_USER'\n");
		sql.append("  AND    INDEX_NAME = 'DATA_CONSENT_USER_BID_IDX';\n");
		sql.append("\n");
		sql.append("  IF TOTAL = 0 THEN\n");
		sql.append("    EXECUTE IMMEDIATE 'CREATE INDEX DIF.DATA_CONSENT_USER_BID_IDX '||\n");
		sql.append("                      'ON DIF.DATA_CONSENT_USER (CONFIG_ID,BUSINESS_ID) '||\n");
		sql.append("                      'TABLESPACE INDX PCTFREE 10 INITRANS 2 MAXTRANS 255 '||\n");
		sql.append("                      'STORAGE (INITIAL 64K MINEXTENTS 1 MAXEXTENTS UNLIMITED)';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();
	}

	/**
	 * Gets the business ID for each user through the application's RGPD behaviour and stores it in
	 * DATA_CONSENT_USER, creating or refreshing one row per (config, user) pair.
	 */
	private void migratePart2(Connection connection, SQLDialect dialect) throws SQLException, RGPDException,
	    DataSetException {

		StringBuffer sql = new StringBuffer();

		// UNION merges the answer and review pairs and the outer DISTINCT keeps one row per pair.
		// For example, a user who answered two consents of config A and reviewed one of config B
		// yields (A, user) and (B, user).
		sql.append("select distinct config_id, user_id\n");
		sql.append("  from (select user_id, config_id\n");
		sql.append("          from dif.user_data_consent u, dif.data_consent c\n");
		sql.append("         where c.id = u.consent_id\n");
		sql.append("        union\n");
		sql.append("        select user_id, config_id\n");
		sql.append("          from dif.data_consent_review r, dif.data_consent c\n");
		sql.append("         where c.id = r.consent_id)\n");

		// The query runs on the migration's own connection, so it sees the table created in
		// migratePart1 within the same session.
		SQLDataSet ds = new SQLDataSet(connection, sql.toString(), dialect);

		// Both services come from the IoC registry, so this migration only works while the
		// application's registry is initialised.
		IRGPDService rgpdService = DIFIoCRegistry.getRegistry().getImplementation(IRGPDService.class);
		IRGPDApplicationBehaviour rgpdAppBehaviour = DIFIoCRegistry.getRegistry()
		    .getImplementation(IRGPDApplicationBehaviour.class);

		for (GenericBeanAttributes record : ds.query().asList()) {

			String userID = record.getAttributeAsString("user_id");
			String configID = record.getAttributeAsString("config_id");
			// The business ID is fetched per pair, so a user with several configs is looked up
			// once for each config.
			String businessID = rgpdAppBehaviour.getUserBusinessID(userID);

			// The data set is searched by config and user. A null result means no row exists yet,
			// which is the case for every pair on a first run.
			DataConsentUser userRecord = rgpdService.getDataConsentUserDataSet().query()
			    .equals("configId", configID).equals("userId", userID).singleValue();

			if (userRecord == null) {

				userRecord = new DataConsentUser();

				userRecord.setConfigId(configID);
				userRecord.setUserId(userID);
				userRecord.setBusinessId(businessID);

				rgpdService.getDataConsentUserDataSet().insert(userRecord);
			} else {

				// Refresh the business ID when it differs from the stored one
				if (!StringUtils.nvl(businessID, "").equals(StringUtils.nvl(userRecord.getBusinessId(), ""))) {

					// nvl maps null to an empty string before comparing, so null and "" count as
					// equal. A stored null replaced by "" causes no update, while a stored "B1"
					// replaced by "B2" does.
					userRecord.setBusinessId(businessID);

					rgpdService.getDataConsentUserDataSet().update(userRecord);
				}
			}
		}
	}

	/**
	 * Links the answer and review rows to DATA_CONSENT_USER, then replaces their USER_ID column
	 * with that link.
	 */
	private void migratePart3(Connection connection, SQLDialect dialect) throws SQLException {

		StringBuffer sql = new StringBuffer();

		// The column is added as nullable because existing rows have no value yet. NOT NULL is
		// applied only after the back-fill below.
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO   TOTAL\n");
		sql.append("  FROM   ALL_TAB_COLUMNS\n");
		sql.append("  WHERE  OWNER       = 'DIF'\n");
		sql.append("  AND    TABLE_NAME  = 'USER_DATA_CONSENT'\n");
		sql.append("  AND    COLUMN_NAME = 'DATA_CONSENT_USER_ID';\n");
		sql.append("\n");
		sql.append("  IF TOTAL = 0 THEN\n");
		sql.append("    -- Add field\n");
		sql.append("    EXECUTE IMMEDIATE 'ALTER TABLE DIF.USER_DATA_CONSENT ADD DATA_CONSENT_USER_ID NUMBER(10)';\n");
		// The doubled quotes inside the dynamic string become single quotes, so the executed
		// statement contains a normal quoted comment literal.
		sql.append("    EXECUTE IMMEDIATE 'COMMENT ON COLUMN DIF.USER_DATA_CONSENT.DATA_CONSENT_USER_ID ' ||\n");
		sql.append("        'IS ''The consent user record ID''';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		CallableStatement statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();

		// A correlated update: for each unlinked row, the subquery finds the DATA_CONSENT_USER row
		// with the same user and the same config as the row's consent. If nothing matches, the
		// link stays null. If more than one row matches, Oracle raises an error, so it relies on
		// migratePart2 leaving one row per pair.
		sql.append("update dif.user_data_consent v\n");
		sql.append("   set DATA_CONSENT_USER_ID =\n");
		sql.append("       (select dcu.id\n");
		sql.append("          from dif.data_consent_user dcu, dif.data_consent dc\n");
		// A consent whose CONFIG_ID is null never matches here, because = is never true for nulls,
		// and its rows stay unlinked.
		sql.append("         where dcu.config_id = dc.config_id\n");
		sql.append("           and dc.id = v.consent_id\n");
		sql.append("           and dcu.user_id = v.user_id)\n");
		// Restricting the update to null links means a rerun only touches rows that are not linked
		// yet.
		sql.append(" where DATA_CONSENT_USER_ID is null\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();

		// Performs the same guarded column addition as above, on DATA_CONSENT_REVIEW.
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO   TOTAL\n");
		sql.append("  FROM   ALL_TAB_COLUMNS\n");
		sql.append("  WHERE  OWNER       = 'DIF'\n");
		sql.append("  AND    TABLE_NAME  = 'DATA_CONSENT_REVIEW'\n");
		sql.append("  AND    COLUMN_NAME = 'DATA_CONSENT_USER_ID';\n");
		sql.append("\n");
		sql.append("  IF TOTAL = 0 THEN\n");
		sql.append("    -- Add field\n");
		sql.append("    EXECUTE IMMEDIATE 'ALTER TABLE DIF.DATA_CONSENT_REVIEW ADD DATA_CONSENT_USER_ID NUMBER(10)';\n");
		sql.append("    EXECUTE IMMEDIATE 'COMMENT ON COLUMN DIF.DATA_CONSENT_REVIEW.DATA_CONSENT_USER_ID ' ||\n");
		sql.append("        'IS ''The consent user record ID''';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();

		// Performs the same back-fill as for USER_DATA_CONSENT, matching each review to its user's
		// row through the review's consent.
		sql.append("UPDATE DIF.DATA_CONSENT_REVIEW v\n");
		sql.append("   SET DATA_CONSENT_USER_ID =\n");
		sql.append("       (SELECT dcu.id\n");
		sql.append("          FROM dif.data_consent_user dcu, dif.data_consent dc\n");
		sql.append("         WHERE dcu.config_id = dc.config_id\n");
		sql.append("           AND dc.id = v.consent_id\n");
		sql.append("           AND dcu.user_id = v.user_id)\n");
		sql.append(" WHERE DATA_CONSENT_USER_ID IS NULL\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();
		// NULLABLE is 'Y' or 'N' in ALL_TAB_COLUMNS. The SELECT INTO needs the column to exist,
		// which the earlier block ensures. The ALTER then fails if any row is still null after the
		// back-fill.
		sql.append("DECLARE canBeNull VARCHAR2(1);\n");
		sql.append("BEGIN\n");
		sql.append("  select nullable into canBeNull from all_tab_columns\n");
		sql.append("   where owner = 'DIF'\n");
		sql.append("     and table_name = 'USER_DATA_CONSENT'\n");
		sql.append("     and column_name = 'DATA_CONSENT_USER_ID';\n");
		sql.append("  IF canBeNull = 'Y' THEN\n");
		sql.append("    EXECUTE IMMEDIATE 'ALTER TABLE DIF.USER_DATA_CONSENT MODIFY DATA_CONSENT_USER_ID NOT NULL';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();
		// Applies the same NOT NULL change to DATA_CONSENT_REVIEW, under the same condition that
		// every review row was linked.
		sql.append("DECLARE canBeNull VARCHAR2(1);\n");
		sql.append("BEGIN\n");
		sql.append("  select nullable into canBeNull from all_tab_columns\n");
		sql.append("   where owner = 'DIF'\n");
		sql.append("     and table_name = 'DATA_CONSENT_REVIEW'\n");
		sql.append("     and column_name = 'DATA_CONSENT_USER_ID';\n");
		sql.append("  IF canBeNull = 'Y' THEN\n");
		sql.append("    EXECUTE IMMEDIATE 'ALTER TABLE DIF.DATA_CONSENT_REVIEW MODIFY DATA_CONSENT_USER_ID NOT NULL';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();

		// Adding the foreign key validates existing rows. It succeeds here because every link was
		// copied from an existing DATA_CONSENT_USER.ID.
		sql.append("DECLARE\n");
		sql.append("    TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("    SELECT COUNT(*)\n");
		sql.append("    INTO TOTAL\n");
		sql.append("    FROM ALL_CONSTRAINTS\n");
		sql.append("    WHERE OWNER = 'DIF'\n");
		sql.append("    AND TABLE_NAME = 'USER_DATA_CONSENT'\n");
		sql.append("    AND CONSTRAINT_NAME = 'FK_USER_DATA_CONSENT_USER';\n");
		sql.append("        \n");
		sql.append("    IF TOTAL = 0 THEN\n");
		sql.append("      EXECUTE IMMEDIATE 'ALTER TABLE DIF.USER_DATA_CONSENT ADD CONSTRAINT FK_USER_DATA_CONSENT_USER FOREIGN KEY ' ||\n");
		sql.append("          '(DATA_CONSENT_USER_ID) REFERENCES DIF.DATA_CONSENT_USER (ID)';\n");
		sql.append("    END IF;\n");
		sql.append(" END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();

		// Performs the same guarded foreign key addition for DATA_CONSENT_REVIEW.
		sql.append("DECLARE\n");
		sql.append("    TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("    SELECT COUNT(*)\n");
		sql.append("    INTO TOTAL\n");
		sql.append("    FROM ALL_CONSTRAINTS\n");
		sql.append("    WHERE OWNER = 'DIF'\n");
		sql.append("    AND TABLE_NAME = 'DATA_CONSENT_REVIEW'\n");
		sql.append("    AND CONSTRAINT_NAME = 'FK_DATA_CONSENT_REVIEW_USER';\n");
		sql.append("        \n");
		sql.append("    IF TOTAL = 0 THEN\n");
		sql.append("      EXECUTE IMMEDIATE 'ALTER TABLE DIF.DATA_CONSENT_REVIEW ADD CONSTRAINT FK_DATA_CONSENT_REVIEW_USER FOREIGN KEY ' ||\n");
		sql.append("          '(DATA_CONSENT_USER_ID) REFERENCES DIF.DATA_CONSENT_USER (ID)';\n");
		sql.append("    END IF;\n");
		sql.append(" END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();

		// Here the test is TOTAL > 0, so the block drops USER_ID only while it still exists. It
		// must run after the back-fill, which reads v.user_id.
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO TOTAL\n");
		sql.append("  FROM ALL_TAB_COLUMNS\n");
		sql.append("  WHERE OWNER = 'DIF'\n");
		sql.append("  AND TABLE_NAME = 'USER_DATA_CONSENT'\n");
		sql.append("  AND COLUMN_NAME = 'USER_ID';\n");
		sql.append("       \n");
		sql.append("  IF TOTAL > 0 THEN\n");
		sql.append("    -- Rename the field\n");
		sql.append("    EXECUTE IMMEDIATE 'ALTER TABLE DIF.USER_DATA_CONSENT DROP COLUMN USER_ID';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

		sql = new StringBuffer();

		// Performs the same drop on DATA_CONSENT_REVIEW. After it, reviews reach their user only
		// through DATA_CONSENT_USER_ID.
		sql.append("DECLARE\n");
		sql.append("  TOTAL NUMBER;\n");
		sql.append("BEGIN\n");
		sql.append("  SELECT COUNT(*)\n");
		sql.append("  INTO TOTAL\n");
		sql.append("  FROM ALL_TAB_COLUMNS\n");
		sql.append("  WHERE OWNER = 'DIF'\n");
		sql.append("  AND TABLE_NAME = 'DATA_CONSENT_REVIEW'\n");
		sql.append("  AND COLUMN_NAME = 'USER_ID';\n");
		sql.append("       \n");
		sql.append("  IF TOTAL > 0 THEN\n");
		sql.append("    -- Rename the field\n");
		sql.append("    EXECUTE IMMEDIATE 'ALTER TABLE DIF.DATA_CONSENT_REVIEW DROP COLUMN USER_ID';\n");
		sql.append("  END IF;\n");
		sql.append("END;\n");

		statement = connection.prepareCall(sql.toString());

		statement.execute();
		statement.close();

	}
}
