/*
 * Walks the rows of each table that has distinct-type (OtherType) columns. It checks that each
 * stored value deserializes and matches the column's resolved Java class, and gathers failures
 * into a report keyed by type, then table, column and row. The public validate methods narrow from
 * all schemas to one schema to one table, each feeding validateTableTypes with a shared
 * InvalidTypes accumulator. Per table, a system session with auto-commit off is opened on the
 * first distinct-type column, used for class resolution, iteration and optional repair, then
 * committed and closed. NormalizeScope decides whether bad rows are only reported, rewritten or
 * also deleted.
 */
package com.alvitra.ds.persist;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.VirtualTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeBytesWrapper;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Traverse all rows in all tables and validate columns of OtherType types.
 */

public class TableTypesValidator {

	/**
	 * Report root that maps each OtherType to the tables holding bad values of it; one table can
	 * sit under several types.
	 */
	public static class InvalidTypes {

		
		public InvalidTypes() {
		}

		/**
		 * Looks up the type's table entry by linear search with equals on its ObjectName, creating
		 * the type's list and the entry when absent. Repeated calls with the same pair return the
		 * same instance, so findings accumulate on it.
		 */
		public InvalidTable getOrCreateInvalidTable(OtherType type, NameManager.ObjectName tableName) {
			List<InvalidTable> invalidTables = this.invalidTypes.get(type);
			InvalidTable invalidTable = null;
			if (invalidTables == null) {
				invalidTables = new ArrayList<>();
				this.invalidTypes.put(type, invalidTables);
			} else {
				for (InvalidTable it : invalidTables) {
					if (it.objectName.equals(tableName)) {
						invalidTable = it;
						break;
					}
				}
			}
			if (invalidTable == null) {
				invalidTable = new InvalidTable(tableName);
				invalidTables.add(invalidTable);
			}
			return invalidTable;
		}
		
		/**
		 * Merges another report into this one. For a type already present, its tables are appended
		 * without a duplicate check, so one table can then appear twice under a type. For a new
		 * type, the other report's list object itself is stored, not a copy, so both reports share
		 * it afterwards. Null is ignored.
		 */
		public void add(InvalidTypes otherInvalidTypes) {
			if (otherInvalidTypes == null) {
				return;
			}
			
			for(Map.Entry<OtherType, List<InvalidTable>> otherInvalidTypeEntry: otherInvalidTypes.invalidTypes.entrySet()) {
				List<InvalidTable> l = this.invalidTypes.get(otherInvalidTypeEntry.getKey());
				if (l != null) {
					l.addAll(otherInvalidTypeEntry.getValue());
				} else {
					this.invalidTypes.put(otherInvalidTypeEntry.getKey(), otherInvalidTypeEntry.getValue());
				}
				
			}
		}
		
		public Map<OtherType, List<InvalidTable>> getInvalidTypes() {
			return invalidTypes;
		}

		private Map<OtherType, List<InvalidTable>> invalidTypes = new HashMap<>();

	}

	/**
	 * Findings for one table under one type: its bad columns plus the identity columns used to
	 * label rows.
	 */
	public static class InvalidTable {
		public InvalidTable(NameManager.ObjectName objectName) {
			this.objectName = objectName;
		}

		/**
		 * Finds the column entry by plain column name, creating it on first use. The column's
		 * error is overwritten on each call, so it keeps the latest message, while every call
		 * appends one row. identityValues are copied into an array here.
		 */
		public void addInvalidColumn(ColumnSchema column, List<Object> identityValues, String identity, String error) {
			InvalidColumn invalidColumn = this.invalidColumns.stream()
					.filter(c -> c.getColumnName().equals(column.getObjectName().name)).findAny().orElse(null);
			if (invalidColumn == null) {
				invalidColumn = new InvalidColumn(column.getObjectName().name);
				this.invalidColumns.add(invalidColumn);
			}
			invalidColumn.setError(error);
			invalidColumn.addInvalidRow(new InvalidRow(identityValues.toArray(), identity, error));
		}

		public List<InvalidColumn> getInvalidColumns() {
			return invalidColumns;
		}

		public NameManager.ObjectName getObjectName() {
			return objectName;
		}

		public void setIdentityColumnIndexes(List<Integer> identityColumnIndexes) {
			this.identityColumnIndexes = identityColumnIndexes;
		}
		
		public List<Integer> getIdentityColumnIndexes() {
			return identityColumnIndexes;
		}
		
		public void setIdentityColumnNames(List<String> identityColumnNames) {
			this.identityColumnNames = identityColumnNames;
		}
		
		private NameManager.ObjectName objectName;
		private List<InvalidColumn> invalidColumns = new ArrayList<>();
		private List<Integer> identityColumnIndexes;
		private List<String> identityColumnNames;
	}


	/**
	 * One bad value: the identity column values of its row, a joined label such as [ID=42], and
	 * the failure message.
	 */
	public static class InvalidRow {
		public InvalidRow(Object[] identityValues, String identity, String error) {
			this.identityValues = identityValues;
			this.identity = identity;
			this.error = error;
		}

		public Object[] getIdentityValues() {
			return identityValues;
		}

		public String getError() {
			return error;
		}
		
		public String getIdentity() {
			return identity;
		}

		private Object[] identityValues;
		private String identity;
		private String error;
	}

	/**
	 * Bad values of one column in one table; error holds the message of the most recently added
	 * row.
	 */
	public static class InvalidColumn {
		public InvalidColumn(String columnName) {
			this.columnName = columnName;
		}

		public String getColumnName() {
			return columnName;
		}

		public void addInvalidRow(InvalidRow invalidRow) {
			invalidRows.add(invalidRow);
		}

		public List<InvalidRow> getInvalidRows() {
			return invalidRows;
		}

		public void setError(String error) {
			this.error = error;
		}

		public String getError() {
			return error;
		}

		private String columnName;
		private List<InvalidRow> invalidRows = new ArrayList<>();
		private String error;
	}

	/**
	 * NONE only reports; OBSOLETE also rewrites rows whose bytes carry an obsolete signature; ALL
	 * also rewrites those and additionally deletes rows with any other error.
	 */
	public enum NormalizeScope {
		NONE, OBSOLETE, ALL
	}

	/**
	 * topN caps errors per table before the scan stops. Zero or anything above 10000 becomes
	 * 10000: topN=0 gives 10000, topN=25000 gives 10000, topN=500 stays 500. The warning logs the
	 * requested value next to the cap.
	 */
	public TableTypesValidator(DataspaceStore dataspaceStore, int topN, NormalizeScope normalizeScope) {
		this.dataspaceStore = dataspaceStore;
		this.topN = topN;
		this.normalizeScope = normalizeScope;
		if (this.topN == 0 || this.topN > 10000) {
			this.topN = 10000;
			Trace.logInfo(this, "WARNING: topN = {} is to big, max is {}", topN, this.topN);
		}
	}

	/**
	 * Validates every schema known to the schema manager into one shared report.
	 */
	public InvalidTypes validateAllTables() {
		InvalidTypes invalidTypes = new InvalidTypes();
		for (String schemaName : dataspaceStore.schemaManager.getSchemaNamesArray()) {
			validateAllTables(schemaName, invalidTypes);
		}
		return invalidTypes;
	}

	public InvalidTypes validateAllTables(String schemaName) {
		InvalidTypes invalidTypes = new InvalidTypes();
		validateAllTables(schemaName, invalidTypes);
		return invalidTypes;
	}

	/**
	 * Throws DataspaceException for an unknown schema name; otherwise validates each table in list
	 * order, adding to the caller's report.
	 */
	public void validateAllTables(String schemaName, InvalidTypes invalidTypes) {
		DataspaceSchema schema = dataspaceStore.schemaManager.findSchema(schemaName);
		if (schema == null) {
			throw new DataspaceException("Schema '" + schemaName + "' doesn't exist.");
		}
		for (int i = 0; i < schema.getTables().size(); i++) {
			Table table = (Table) schema.getTables().get(i);
			validateTableTypes(table, invalidTypes);
		}
	}

	
	public InvalidTypes validateTableTypes(Table table) {
		InvalidTypes invalidTypes = new InvalidTypes();
		validateTableTypes(table, invalidTypes);
		return invalidTypes;
	}

	/**
	 * Scans one table in three phases: classify columns and resolve each distinct type's class,
	 * iterate rows checking those columns until topN errors, then commit the queued normalization
	 * changes.
	 */
	public void validateTableTypes(Table table, InvalidTypes invalidTypes) {

		// table type 12 and virtual tables are not validated
		if (table.getTableType() == 12 || table instanceof VirtualTable) {
			return;
		}

		Session session = null;
		try {
			RangeVariable range = new RangeVariable(table, null, null, null, null);

			// indentityColumnsIndexes receives every identity or primary-key column; their values
			// label invalid rows.
			List<Integer> indentityColumnsIndexes = new ArrayList<>();
			List<Integer> primaryKeyColumnsIndexes = new ArrayList<>();
			List<Integer> otherColumnsIndexes = new ArrayList<>();
			List<Class<?>> otherColumnClasses = new ArrayList<>();

			for (int i = 0; i < table.getColumnCount(); i++) {

				ColumnSchema column = table.getColumn(i);
				if (column.getDataType().isDistinctType()) {
					range.addColumn(i);
					try {
						// The session is created only when the first distinct-type column appears,
						// so tables without one never open a session.
						if (session == null) {
							session = dataspaceStore.collectionSessionManager.newSysSession();
							session.setAutoCommit(false);
						}
						// Resolving the class needs the session. The result sits at the same
						// position as the column index in otherColumnsIndexes, and the loop below
						// reads both lists in parallel by i.
						otherColumnClasses.add(((OtherType) column.getDataType()).resolveInternalClass(session));
						otherColumnsIndexes.add(i);
					} catch (Exception e) {
						// An unresolvable column is reported once, with empty identity data and an
						// empty label. It is left out of otherColumnsIndexes, so its row values
						// are not checked.
						invalidateColumn(invalidTypes, column, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
								"", e.getMessage());
					}
				}
				if (column.isIdentity() || column.isPrimaryKey()) {
					range.addColumn(i);
					indentityColumnsIndexes.add(i);
				} else if (column.isPrimaryKey()) {
					range.addColumn(i);
					primaryKeyColumnsIndexes.add(i);
				}
			}

			// Tables with no resolvable distinct-type column skip iteration; an opened session is
			// still committed and closed in the outer finally.
			if (otherColumnsIndexes.size() > 0) {

				session.setTypesCheck(true);

				RangeIterator rangeIterator = range.getIterator(session);

				try {

					// The element count is used only in log messages.
					long elementsCount = table.store.elementCountGetOnly();

					Trace.logInfo(this, "{} {} columns in table {} of size {}, topN = {} ...",
							this.normalizeScope != NormalizeScope.NONE ? "Normalizing" : "Checking ",
							otherColumnsIndexes.size(),
							table.getObjectName().getSchemaQualifiedStatementName(), elementsCount, topN);

					int checkedRows = 0;

					int errorsCount = 0;
					int normalizedCount = 0;
					int removedCount = 0;

					// Stops at the end of the range or once errorsCount reaches topN. Errors count
					// per bad column value, so a row with two bad columns counts twice; with
					// topN=500 the scan ends after the 500th error.
					while ((topN == 0 || errorsCount < topN) && rangeIterator.next()) {
						
						checkedRows++;
						
						// Progress is logged every 100000 rows, e.g. at 100000 and 200000.
						if (checkedRows % 100000 == 0) {
							Trace.logInfo(this,
									"{} {} columns in table {} of size {}"
											+ ", checkedRows: {}, errorsCount: {}, normalizedCount: {}, removedCount: {}",
									this.normalizeScope != NormalizeScope.NONE ? "Normalizing" : "Checking ",
													otherColumnsIndexes.size(),
									table.getObjectName().getSchemaQualifiedStatementName(), elementsCount, checkedRows,
									errorsCount, normalizedCount, removedCount);
						}

						for (int i = 0; i < otherColumnsIndexes.size(); i++) {
							int otherColumnIndex = otherColumnsIndexes.get(i);
							Object o = rangeIterator.getCurrent()[otherColumnIndex];

							Row row = rangeIterator.getCurrentRow();

							// The row is re-read through the data file cache when all of these
							// hold: it is unchanged, the value is not already a byte wrapper, and
							// the iterator's store is a delegate over a disk-based AVL row store.
							// A FileTableCache uses get; other caches use getFromFile by position.
							// The re-read column value replaces o, and the re-read row is the one
							// later deleted or reinserted.
							if (!row.hasChanged() && !(o instanceof OtherTypeBytesWrapper)
									&& ((RangeVariable.RangeIteratorBase) rangeIterator).store instanceof PersistentStoreDelegate) {
								PersistentStoreDelegate delegate = (PersistentStoreDelegate) ((RangeVariable.RangeIteratorBase) rangeIterator).store;
								if (delegate.getStore() instanceof RowStoreAVLDisk) {
									DataFileCache cache = ((RowStoreAVLDisk) delegate.getStore()).cache;
									if (cache instanceof FileTableCache) {
										row = (Row) cache.get(row, ((RangeVariable.RangeIteratorBase) rangeIterator).store, false);
									} else {
										row = (Row) cache.getFromFile(row.getPos(),
												((RangeVariable.RangeIteratorBase) rangeIterator).store, false, true);
									}
									if (row != null) {
										o = row.getData()[otherColumnIndex];
									}
								}
							}

							ColumnSchema otherColumn = table.getColumn(otherColumnIndex);

							String error = null;
							boolean isObsolete = false;
							
							// Byte wrappers are tested for an obsolete signature, then
							// deserialized into an OtherTypeWrapper. Obsolete data sets an error
							// and isObsolete, but if deserialization then fails, that error
							// replaces it and isObsolete is cleared. Null bytes produce no error.
							if (o instanceof OtherTypeBytesWrapper) {
								byte[] bytes = ((OtherTypeBytesWrapper) o).getBytes();
								if (bytes != null) {
									try {
										if (Utils.isObsolete(bytes)) {
											error = "Obsolete or Deprecated data signature. Collection normalization may be required.";
											isObsolete = true;
										}
										try {
											o = new OtherTypeWrapper(bytes, true);
										} catch (Exception e) {
											isObsolete = false;
											error = "Column value deserialization failed. Cause: " + e.getMessage();
										}
									} catch (JSerializerException | FactoryManagerException e) {
										// Errors thrown by the signature test are reported with
										// their cause chain formatted without repeats.
										error = "Failed to deserialize binary data. Cause: "
												+ Utils.formatExceptionWithUnrepeatedCauses(e);
									}
								}
							}

							// Obsolete values skip the class check; normalization handles them
							// instead.
							if (!isObsolete) {
								if (o instanceof OtherTypeWrapper) {
									
									try {
										o = OtherTypeWrapper.unwrap(o);
									} catch (Exception e) {
										error = Utils.formatExceptionWithUnrepeatedCauses(e);
									}
									
									// A null unwrapped value passes without a class check.
									if (o != null && error == null) {
										Class<?> clazz = otherColumnClasses.get(i);
										if (clazz == null) {
											error = "Type class cannot be resolved.";
										} else if (!clazz.isAssignableFrom(o.getClass())) {
											// A value whose class has the column class's name but
											// is not assignable to it is a distinct Class object
											// with that name, as separate class loaders produce,
											// hence the cache hint.
											if (clazz.getName().equals(o.getClass().getName())) {
												error = "Column type and value type instances mismatch. "
														+ "Try to clear objects cache for this table.";
											} else {
												error = "Column type and value type mismatch. "
														+ "Column class is '" + clazz.getName() + "', "
														+ "value type is '" + o.getClass().getName() + "'.";
											}
										}
									}
								}
							}

							if (error != null) {

								errorsCount++;

								// Builds the row label from its identity column values. Each is
								// converted to a string by its column's data type when possible,
								// e.g. [ID=42, CODE=A7] for two columns.
								List<Object> identity = new ArrayList<>();
								List<Integer> identityColumnIndexes = new ArrayList<>();
								List<String> identityColumnNames = new ArrayList<>();
								List<Object> identityValues = new ArrayList<>();
								Consumer<Integer> c = (index) -> {
									Object idValue = OtherTypeWrapper.unwrap(rangeIterator.getCurrent()[index]);
									try {
										idValue = table.getColumn(index).getDataType().convertToString(idValue);
									} catch (Exception e) {
										// keep the unconverted value
									}
									identity.add(table.getColumn(index).getNameString() + "=" + idValue);
									identityColumnNames.add(table.getColumn(index).getNameString());
									identityValues.add(idValue);
								};
								// Primary-key indexes take precedence when that list is non-empty;
								// otherwise the identity list is used.
								if (primaryKeyColumnsIndexes.size() > 0) {
									identityColumnIndexes = primaryKeyColumnsIndexes;
									primaryKeyColumnsIndexes.forEach(c);
								} else {
									identityColumnIndexes = indentityColumnsIndexes;
									indentityColumnsIndexes.forEach(c);
								}

								invalidateColumn(invalidTypes, otherColumn, identityColumnIndexes, identityColumnNames,
										identityValues, identity.toString(), error);

								if (this.normalizeScope != NormalizeScope.NONE) {

									// A transaction is started on the first repair only; all
									// queued actions are committed in the outer finally block.
									if (!session.isInMidTransaction()) {
										session.startTransaction();
									}

									if (isObsolete) {

										// An obsolete row is rewritten: a delete action is
										// recorded for the old row, the deserialized wrapper is
										// placed into its data, and the row is inserted again.
										session.addDeleteActionForUpdate(table, row, null);
										row.getData()[otherColumnIndex] = o;
										table.insertSingleRowForUpdate(session, table.getRowStore(session), row.getData(), null);
										normalizedCount++;

									} else if (this.normalizeScope == NormalizeScope.ALL) {
										// Under ALL, rows with any other error are deleted; under
										// OBSOLETE they are only reported.
										session.addDeleteAction(table, row, null);
										removedCount++;
									}
								}
							}
						}
					}
					Trace.logInfo(this,
							"{} table {} of size {} finished"
									+ ", checkedRows: {}, errorsCount: {}, normalizedCount: {}, removedCount: {}",
									this.normalizeScope != NormalizeScope.NONE ? "Normalizing" : "Checking ",
									table.getObjectName().getSchemaQualifiedStatementName(), elementsCount, checkedRows,
									errorsCount, normalizedCount, removedCount);

				} catch (Exception e) {
					// Failures during iteration are logged with the table name and not rethrown,
					// so other tables still run. The iterator is released in finally either way.
					Trace.logError(this,
							"Types validation for table '" + table.getObjectName().getSchemaQualifiedStatementName()
									+ "' failed.");
					Trace.logException(this, e, true);
				} finally {
					rangeIterator.release();
				}
			}

		} finally {
			if (session != null) {
				// Commit runs whether or not iteration succeeded, so repairs queued before a
				// failure are committed too.
				session.commit(true);
				session.close();
			}
		}
	}

	private void invalidateColumn(InvalidTypes invalidTypes, ColumnSchema column,
			List<Integer> identityColumnIndexes, List<String> identityColumnNames, List<Object> identityValues,
			String identity, String error) {
		// Files a finding under the column's type (cast to OtherType) and its parent table name.
		// Identity indexes and names on the table entry are replaced on every call, so they
		// reflect the latest finding.
		InvalidTable invalidTable = invalidTypes.getOrCreateInvalidTable(((OtherType) column.getDataType()),
				column.getObjectName().parent);
		invalidTable.setIdentityColumnIndexes(identityColumnIndexes);
		invalidTable.setIdentityColumnNames(identityColumnNames);
		invalidTable.addInvalidColumn(column, identityValues, identity, error);
	}

	private DataspaceStore dataspaceStore;
	/**
	 * Cap on errors per table, already clamped by the constructor.
	 */
	private int topN;
	private NormalizeScope normalizeScope;
}
