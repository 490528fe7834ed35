/*
 * Stores exchange data constraints in two dataspace tables, with one row per constraint: NAME is
 * the key and DATA holds the constraint object. initAccessor creates any table that is missing.
 * load() sends each stored domain and then each range into the runtime store through an Adder
 * callback, and deletes rows that fail to load. When either deprecated per-type range table
 * exists, ranges are read from those tables instead, and the tables are then dropped. add, update
 * and remove each run one SQL statement against the table the constraint names.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Operations with Exchange Data Constraints stored in persistent Dataspace.
 */
class DataConstraintPersistentStore extends AbstractSystemStore {

	/**
	 * The DATA column type is the constraint class's simple name, so this table is created as
	 * (NAME varchar(255) PRIMARY KEY, DATA ExchangeDomainConstraint).
	 */
	static final String DOMAINS_TABLE_NAME = "DOMAIN_CONSTRAINTS";
	static final String RANGES_TABLE_NAME = "RANGE_CONSTRAINTS";
	
	/**
	 * Only loadRangesFromOldTables reads this table, and doLoadRangesFromOldTable drops it after
	 * reading.
	 */
	@Deprecated
	static final String NUMERIC_RANGES_TABLE_NAME = "NUMERIC_RANGE_CONSTRAINTS";
	@Deprecated
	static final String DATE_RANGES_TABLE_NAME = "DATE_RANGE_CONSTRAINTS";
	
	/**
	 * load() fills this runtime store through the adder lambdas.
	 */
	private RuntimeDataConstraintStore store;
	
	DataConstraintPersistentStore(RuntimeDataConstraintStore store) throws Exception {
		this.store = store;
		this.store.init(this);
	}
	

	@Override
	protected void initAccessor() throws Exception {
		initTable(DOMAINS_TABLE_NAME, ExchangeDomainConstraint.class.getSimpleName());
		initTable(RANGES_TABLE_NAME, ExchangeRangeConstraint.class.getSimpleName());
	}

	/**
	 * The table is created only when lookupCollection returns null, so an existing table and its
	 * rows are left untouched.
	 */
	private void initTable(String tableName, String dataType) throws Exception {
		// Check to see if exchange table exists yet
		//
		if ( accessor.lookupCollection( tableName ) == null )
			checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + tableName + 
					                                            "(NAME varchar(255) PRIMARY KEY, DATA " + dataType + ")"),
					                                            "Creating table '" + tableName + "'");
	}

	void load() throws ExchangeException {
		// Domains are loaded before Ranges
		//
		doLoadConstraints("Domain", DOMAINS_TABLE_NAME, ((Object constraint) -> store.addDomain((ExchangeDomainConstraint)constraint)));
		
		// If at least one old table was processed, RANGE_CONSTRAINTS is not read during this load.
		if(!loadRangesFromOldTables()) {
			doLoadConstraints("Range", RANGES_TABLE_NAME, ((Object constraint) -> store.addRange((ExchangeRangeConstraint)constraint)));
		}
	}

	
	/**
	 * A failure to add one row does not stop the loop. Only an SQLException from reading the table
	 * ends the load, and it is rethrown as ExchangeException 6169.
	 */
	private void doLoadConstraints( String model, String table, Adder adder ) throws ExchangeException {
		Trace.logDebug(this, "Loading " + model + "s...");
		try { 
			List<String> invalidConstraintsNames = new ArrayList<>();
			RowSet rows = getTableWithCheck(table);
			// Rewinds the cursor so the first next() moves to the first row.
			rows.beforeFirst();
			while(rows.next()) {
				try {
					adder.add(getData(rows));
				} catch (Exception ex) {
					Trace.logException(this, ex, true);
					String name = rows.getObject("NAME").toString();
					invalidConstraintsNames.add(name); // Removed after the row set has been iterated
					Trace.logError(this, "Initialization of " + model + " '" + name + "' failed. It will be removed.");
				}
			}
			// Deleting the failed rows means they are not tried again on the next load. Errors
			// from removeConstraint are not caught here.
			for(String name : invalidConstraintsNames) {
				removeConstraint(model, table, name);
			}
		} catch (SQLException ex) {
			throw new ExchangeException(6169,
                    "Loading " + model + "s failed.", ex);
		}
		Trace.logInfo(this, model + "s loaded.");
	}

	
	/**
	 * The name goes into the SQL as an escaped literal, and the constraint object is bound to the
	 * ? placeholder as DATA. For example, the name a'b becomes 'a''b'.
	 */
	void addConstraint(ExchangeDataConstraint constraint) throws ExchangeException {
		checkWithException(invokeStatement("INSERT INTO " + constraint.getTableName() + " VALUES('" + quoted(constraint.getName()) + "', ?)", constraint),
					       "Adding " + constraint.getModel() + " '" + constraint.getName() + "'");
	}
	

	void removeConstraint(ExchangeDataConstraint constraint) throws ExchangeException {
		removeConstraint(constraint.getModel(), constraint.getTableName(), constraint.getName());
	}	
	
	
	private void removeConstraint(String model, String table, String name) throws ExchangeException {
		checkWithException(invokeStatement("DELETE FROM " + table + " WHERE NAME='" + quoted(name) + "'"),
				"Removing " + model + " '" + name + "'");
	}
	
	/**
	 * Only DATA is replaced. The NAME key stays the same, so a renamed constraint would not match
	 * its old row.
	 */
	void updateConstraint(ExchangeDataConstraint constraint) throws ExchangeException {
		checkWithException(invokeStatement("UPDATE " + constraint.getTableName() + " SET DATA=? WHERE NAME='" + quoted(constraint.getName()) + "'", constraint),
					       "Update " + constraint.getModel() + " '" + constraint.getName() + "'");
	}

	// Escapes single quotes for use inside an SQL string literal
	private static String quoted(String value) {
		// A null value is returned as null. Otherwise it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	
	/**
	 * Returns the stored DATA object as it is. Each adder casts it to the concrete constraint
	 * type.
	 */
	private Object getData(RowSet rows) throws SQLException {
		return rows.getObject("DATA");
	}

	
	@Override
	protected Class getExceptionClass() {
		return ExchangeException.class;
	}

	
	/**
	 * One callback for the data of a single row. It lets the same loops feed domains, ranges,
	 * numeric ranges and date ranges into the store.
	 */
	private interface Adder {
		void add(Object constraint) throws EventDispatcherException, ExchangeException;
	}
	
	// Loads Ranges from the deprecated per-type tables, which are dropped afterwards
	private boolean loadRangesFromOldTables() {
		// Becomes true only after an old table has been loaded without throwing. If the numeric
		// load throws, this stays false and load() falls back to RANGE_CONSTRAINTS. If the date
		// load throws after the numeric load succeeded, it stays true.
		boolean result = false;
		try {
			if(accessor.lookupCollection(NUMERIC_RANGES_TABLE_NAME)!=null) {
				doLoadRangesFromOldTable("Numeric Range", NUMERIC_RANGES_TABLE_NAME, ((Object constraint) -> store.addNumericRange((ExchangeNumericRangeConstraint)constraint)));
				result = true;
			}
			if(accessor.lookupCollection(DATE_RANGES_TABLE_NAME)!=null) {
				doLoadRangesFromOldTable("Date Range", DATE_RANGES_TABLE_NAME, ((Object constraint) -> store.addDateRange((ExchangeDateRangeConstraint)constraint)));
				result = true;
			}
		}catch(Throwable ex) {
			Trace.logException(this, ex, true);
			Trace.logError(this, "Loading Data Constraints from old format failed.");
		}
		return result;
	}
	
	/**
	 * Unlike doLoadConstraints, rows that fail here are skipped and logged, not deleted one by
	 * one.
	 */
	private void doLoadRangesFromOldTable( String model, String table, Adder adder ) throws ExchangeException {
		Trace.logDebug(this, "Loading " + model + "s from old format...");
		try {
			List<String> invalidConstraintsNames = new ArrayList<>();
			RowSet rows = getTableWithCheck(table);
			rows.beforeFirst();
			while(rows.next()) {
				try {
					adder.add(getData(rows));
				} catch (Exception ex) {
					Trace.logException(this, ex, false);
					String name = rows.getObject("NAME").toString();
					Trace.logError(this, "Initialization of " + model + " '" + name + "' failed. It will be skipped.");
				}
			}
		} catch (SQLException ex) {
			throw new ExchangeException(6169,
                    "Loading " + model + "s failed.", ex);
		}finally {
			try {
				// Runs after both success and failure, so the old table is dropped either way. A
				// failed drop is ignored.
				accessor.dropCollection(table);
			} catch (DataspaceComponentException e) {}
		}
		Trace.logInfo(this, model + "s loaded from old format.");
	}
}
