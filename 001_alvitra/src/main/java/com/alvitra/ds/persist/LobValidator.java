/*
 * Finds LOB values that fail a supplied validator, across the whole store, one schema, one table
 * or chosen columns, and reports the failures per table. Every check goes through
 * selectAllLobsFromTable, which builds a SELECT over the columns accepted by the type predicate,
 * runs it between the supplied lock and unlock callbacks, and passes each non-null LOB to a
 * LobListener. The listener in checkTableLobs tallies failures into an InvalidTable and can group
 * them by row identity. The listener in validateFlobsForTable counts valid and invalid values per
 * column and location. The store-wide check shares one id list, from which each referenced id is
 * removed, and reports what remains as unreferenced.
 */
package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.LobData;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Class validating LobData instances on demand.
 */
public class LobValidator {

   private DataspaceStore dataspaceStore;
   private Session session;
   /**
    * Runs before the statement is compiled; sessionUnlock runs in a finally block, so it follows
    * even when compiling or executing throws.
    */
   private Runnable sessionLock;
   private Runnable sessionUnlock;
   /**
    * The list it returns is shrunk in place by checkTableLobs, so it must support removal.
    */
   private Supplier<List<Long>> allIdsProvider;
   /**
    * Decides which column types count as LOB columns when the SELECT is built.
    */
   private Predicate<Type> typePredicate;
   /**
    * Only whether this throws matters; its return value is ignored by both listeners.
    */
   private Function<LobData, LobData> oneLobValidator;

   public LobValidator(DataspaceStore dataspaceStore, Session session, Runnable sessionLock, Runnable sessionUnlock, Supplier<List<Long>> allIdsProvider,
         Predicate<Type> typePredicate, Function<LobData, LobData> oneLobValidator) {

      this.dataspaceStore = dataspaceStore;
      this.session = session;
      this.sessionLock = sessionLock;
      this.sessionUnlock = sessionUnlock;
      this.allIdsProvider = allIdsProvider;
      this.typePredicate = typePredicate;
      this.oneLobValidator = oneLobValidator;

   }

   /**
    * Validates all LobData's in the entire dataspace store
    *
    * @param withInvalidRows true to provide information about every invalid row.
    * @return All invalid LobData within the entire dataspace store
    */
   public InvalidLobs checkAllLobs(boolean withInvalidRows) {

      // A single list is shared by every schema, so a LOB referenced in any schema is gone from it
      // before it is reported.
      List<Long> lobIds = allIdsProvider.get();
      List<InvalidTable> invalidTables = new ArrayList<>();
      for (String schemaName : dataspaceStore.schemaManager.getSchemaNamesArray()) {
         // Each schema is scanned in full (null table and column); only its invalid tables are
         // kept and the per-schema wrapper is dropped.
         invalidTables.addAll(checkAllLobs(schemaName, null, null, lobIds, withInvalidRows).getInvalidTables());
      }
      // At this point lobIds holds only ids never seen as a non-null value in a column accepted by
      // the type predicate.
      return new InvalidLobs(invalidTables, lobIds);
   }

   /**
    * Validates only Lobs for the table and column defined in params
    *
    * @param schemaName    schema name - mandatory
    * @param tableName     table name - nullable.  If defined, check lobs for only this table.
    * @param column        column name - if defined, checks lobs for this column only. If missing, all lobs for this table will be checked
    * @param allLobIds     lob ids - nullable. Ids of referenced lobs are removed from this list.
    * @param withInvalidRows true to provide information about every invalid row.
    * @return All invalid LobData for the table and column
    */
   public InvalidLobs checkAllLobs(String schemaName, String tableName, String column, List<Long> allLobIds, boolean withInvalidRows) {

      List<InvalidTable> invalidTables = new ArrayList<>();
      DataspaceSchema schema = dataspaceStore.schemaManager.findSchema(schemaName);
      // The schema must exist even when a table name is given.
      if (schema == null) {
         throw new DataspaceException("Schema '" + schemaName + "' doesn't exist.");
      }

      if (tableName != null) {
         Table table = session.dataspaceStore.schemaManager.getTable(session, tableName, schemaName);
         // A null set means every LOB column of the table; a single named column becomes a
         // one-element filter.
         Set<String> columns = null;
         if (column != null) {
            columns = new HashSet<>();
            columns.add(column);
         }

         InvalidTable invalidTable = checkTableLobs(table, columns, allLobIds, withInvalidRows);
         if (invalidTable != null) {
            invalidTables.add(invalidTable);
         }

      } else {
         for (int i = 0; i < schema.getTables().size(); i++) {
            Table table = (Table) schema.getTables().get(i);

            InvalidTable invalidTable = checkTableLobs(table, null, allLobIds, withInvalidRows);
            if (invalidTable != null) {
               invalidTables.add(invalidTable);
            }

         }
      }
      // No unreferenced list here; allLobIds is only shrunk, and the store-wide overload reports
      // it.
      return new InvalidLobs(invalidTables, null);
   }

   /**
    * Single-element arrays let the anonymous listener keep state between calls: currentRow holds
    * the row array last seen with a failure, and invalidRow holds the InvalidRow built for it.
    */
   public InvalidTable checkTableLobs(Table table, Set<String> columns, List<Long> allLobIds, boolean withInvalidRows) {

      InvalidTable invalidTable = new InvalidTable(table.getObjectName());
      InvalidRow invalidRow[] = new InvalidRow[1];
      Object[] currentRow = new Object[1];

      selectAllLobsFromTable(table, true, columns, new LobListener() {
         @Override
         public void onLob(LobData lobData, List<String> lobColumnNames, int index, Object[] current, int identityStart) {
            InvalidColumn invalidColumn = null;
            long lobId = lobData.getId();
            if (allLobIds != null) {
               // lobId is boxed to Long, so this is remove(Object) and drops the first element
               // equal in value, not the element at an index.
               allLobIds.remove(lobId);
            }
            try {
               // Any exception, checked or unchecked, marks this LOB invalid.
               oneLobValidator.apply(lobData);
            } catch (Exception e) {
               invalidColumn = new InvalidColumn(index, lobId, lobData, e);
            }

            // Missing flob locations are recorded independently of lob validity
            if (lobData instanceof FlobData && !dataspaceStore.flobManager.getFlobFileManager().isFlobLocationExists(((FlobData) lobData).getLocation())) {
               invalidTable.addInvalidLocation(((FlobData) lobData).getLocation());
            }

            if (invalidColumn != null) {
               invalidTable.incrementInvalidLobsCount();
               invalidTable.addInvalidColumnName(lobColumnNames.get(index));
               // Failures carrying DataspaceException error code 3476 are also counted as broken;
               // other failures count only as invalid.
               if (invalidColumn.getException() instanceof DataspaceException && ((DataspaceException) invalidColumn.getException()).getErrorCode() == 3476) {
                  invalidTable.incrementBrokenLobs();
               }

               // The listener is called once per LOB column with the row array, so a row with two
               // failing columns is counted once, provided both calls pass the same array
               // reference.
               if (currentRow[0] != current) {
                  invalidTable.incrementInvalidRowsCount();
               }

               if (withInvalidRows) {
                  if (currentRow[0] != current) {

                     // Identity values are the key columns appended after the LOB columns. For
                     // example, two LOB columns plus one key column give a row of length 3 and
                     // identityStart 2, so the identity is [current[2]]. With no key or identity
                     // column the list is empty.
                     List<Object> identity = new ArrayList<>(current.length - identityStart);
                     for (int j = 0; j < current.length - identityStart; j++) {
                        identity.add(current[identityStart + j]);
                     }

                     invalidRow[0] = new InvalidRow(identity);

                     // Set once, from the first invalid row; an InvalidColumn's index refers to
                     // this list.
                     if (invalidTable.getColumnNames() == null || invalidTable.getColumnNames().size() == 0) {
                        invalidTable.setColumnNames(lobColumnNames);
                     }

                     invalidTable.addInvalidRow(invalidRow[0]);

                  }

                  // Relies on an earlier failure in the same row having created invalidRow[0].
                  invalidRow[0].addInvalidColumn(invalidColumn);
               }

               // Updated only on failures, so a valid LOB in the same row leaves the comparison
               // unchanged.
               currentRow[0] = current;

            }

         }

      });

      // Missing locations alone don't make the table invalid.
      return invalidTable.getInvalidLobsCount() > 0 ? invalidTable : null;
   }

   /**
    * Every non-null LOB is cast to FlobData, so the type predicate must accept only flob columns
    * when this is used.
    */
   public FlobValidationPerColumnAndLocationResult validateFlobsForTable(Table table, Set<String> columns) {

      FlobValidationPerColumnAndLocationResult result = new FlobValidationPerColumnAndLocationResult();

      selectAllLobsFromTable(table, true, columns, new LobListener() {
         @Override
         public void onLob(LobData lobData, List<String> lobColumnNames, int index, Object[] current, int identityStart) {

            boolean valid = true;
            try {
               oneLobValidator.apply(lobData);
            } catch (Exception e) {
               valid = false;
            }

            result.addLob(lobColumnNames.get(index), ((FlobData) lobData).getLocation(), valid);
         }

      });

      return result;


   }

   public void selectAllLobsFromTable(Table table, boolean withIdentity, Set<String> columns, LobListener listener) {

      // The columns filter narrows only the LOB columns; identity and primary-key columns are
      // always collected.
      List<String> indentityColumns = new ArrayList<>();
      List<String> primaryKeyColumns = new ArrayList<>();
      List<String> lobColumns = new ArrayList<>();
      for (int i = 0; i < table.getColumnCount(); i++) {
         ColumnSchema column = table.getColumn(i);
         if (typePredicate.test(column.getDataType())) {
            if (columns == null || columns.size() == 0 || columns.contains(column.getNameString())) {
               lobColumns.add(column.getNameString());
            }
         }

         if (column.isIdentity()) {
            indentityColumns.add(column.getNameString());
         }
         if (column.isPrimaryKey()) {
            primaryKeyColumns.add(column.getNameString());
         }
      }

      // If no column qualifies, no query runs and the listener is never called.
      if (lobColumns.size() > 0) {

         StringBuilder builder = new StringBuilder();
         builder.append("select ");
         // LOB column names are bracketed; the key columns appended below are not.
         lobColumns.forEach(n -> builder.append("[").append(n).append("]").append(","));

         if (withIdentity) {
            // Primary-key columns take precedence; identity columns are used only when the table
            // has no primary key.
            if (primaryKeyColumns.size() > 0) {
               primaryKeyColumns.forEach(n -> builder.append(n).append(","));
            } else if (indentityColumns.size() > 0) {
               indentityColumns.forEach(n -> builder.append(n).append(","));
            }
         }

         // Drops the trailing comma left by the last column appended.
         builder.deleteCharAt(builder.length() - 1);

         builder.append(" from ").append(table.getObjectName().getSchemaQualifiedStatementName());
         builder.append(" where ");
         lobColumns.forEach(n -> builder.append("[").append(n).append("]").append(" != null or "));
         // Removes the final "or ", leaving a trailing space. Two LOB columns A and B with key ID
         // give "select [A],[B],ID from <schema.table> where [A] != null or [B] != null ".
         builder.delete(builder.length() - 3, builder.length());

         // The lock covers compilation, execution and the whole row iteration, including every
         // listener call.
         sessionLock.run();
         try {

            Statement statement = session.compileStatement(builder.toString());
            Result result = session.executeCompiledStatement(statement, new Object[0]);

            RowSetNavigator navigator = result.getNavigator();
            // A null navigator is treated as an empty result.
            while (navigator != null && navigator.next()) {
               for (int i = 0; i < lobColumns.size(); i++) {

                  // LOB values fill the first lobColumns.size() positions of each row, in
                  // lobColumns order, so i maps to lobColumns.get(i).
                  LobData llobData = (LobData) navigator.getCurrent()[i];

                  if (llobData != null) {
                     // identityStart equals the LOB column count because the key columns follow
                     // the LOB columns; with withIdentity false it equals the row length and the
                     // identity is empty.
                     listener.onLob(llobData, lobColumns, i, navigator.getCurrent(), lobColumns.size());
                  }
               }
            }

         } finally {
            sessionUnlock.run();
         }

      }
   }

   /**
    * Called once for each non-null LOB value, row by row and, within a row, in LOB column order.
    */
   public interface LobListener {
      void onLob(LobData lobData, List<String> lobColumnNames, int index, Object[] current, int identityStart);
   }

   /**
    * The unreferenced list is null for results from the per-schema overload.
    */
   public static class InvalidLobs {
      private List<InvalidTable> invalidTables;
      private List<Long> unreferncedLobs;

      public InvalidLobs(List<InvalidTable> invalidTables, List<Long> unreferncedLobs) {
         this.invalidTables = invalidTables;
         this.unreferncedLobs = unreferncedLobs;
      }

      public List<InvalidTable> getInvalidTables() {
         return invalidTables;
      }

      public List<Long> getUnreferencedLobs() {
         return unreferncedLobs;
      }
   }

   /**
    * invalidLobsCount grows once per failing LOB, invalidRowsCount once per distinct row, and
    * brokenLobsCount only for code 3476. Column names and locations are deduplicated by sets.
    * invalidRows and columnNames are filled only when invalid rows are requested.
    */
   public static class InvalidTable {
      private NameManager.ObjectName objectName;
      private long invalidRowsCount;
      private long invalidLobsCount;
      private long brokenLobsCount;
      /**
       * Holds names of LOB columns with at least one failure.
       */
      private Set<String> invalidColumnNames = new HashSet<>();
      /**
       * Holds flob locations whose files were missing, whether or not the LOB itself validated.
       */
      private Set<String> invalidLocations = new HashSet<>();

      private List<InvalidRow> invalidRows = new ArrayList<>();
      private List<String> columnNames = new ArrayList<>();

      public InvalidTable(NameManager.ObjectName objectName) {
         this.objectName = objectName;
      }

      public NameManager.ObjectName getObjectName() {
         return objectName;
      }

      public void addInvalidRow(InvalidRow invalidRow) {
         this.invalidRows.add(invalidRow);
      }

      public void setColumnNames(List<String> columnNames) {
         this.columnNames = columnNames;
      }

      public List<InvalidRow> getInvalidRows() {
         return invalidRows;
      }

      public List<String> getColumnNames() {
         return columnNames;
      }

      public void incrementInvalidRowsCount() {
         this.invalidRowsCount++;
      }

      public void incrementInvalidLobsCount() {
         this.invalidLobsCount++;
      }

      public void incrementBrokenLobs() {
         this.brokenLobsCount++;
      }

      public long getInvalidRowsCount() {
         return invalidRowsCount;
      }

      public long getInvalidLobsCount() {
         return invalidLobsCount;
      }

      public long getBrokenLobsCount() {
         return brokenLobsCount;
      }

      public void addInvalidColumnName(String invalidColumnName) {
         invalidColumnNames.add(invalidColumnName);
      }

      public Set<String> getInvalidColumnNames() {
         return invalidColumnNames;
      }

      public void addInvalidLocation(String invalidLocation) {
         invalidLocations.add(invalidLocation);
      }

      public Set<String> getInvalidLocations() {
         return invalidLocations;
      }

   }

   public static class InvalidRow {

      private List<Object> identity;
      private List<InvalidColumn> invalidColumns = new ArrayList<>();

      public InvalidRow(List<Object> identity) {
         this.identity = identity;
      }

      public List<Object> getIdentity() {
         return identity;
      }

      public void addInvalidColumn(InvalidColumn invalidColumn) {
         invalidColumns.add(invalidColumn);
      }

      /**
       * Returns a new list sorted by lob id on each call; the stored list keeps insertion order.
       */
      public List<InvalidColumn> getInvalidColumns() {
         return invalidColumns.stream()
                 .sorted((i1, i2) -> Long.compare(i1.getLobId(), i2.getLobId()))
                 .collect(Collectors.toList());
      }
   }

   public static class InvalidColumn {

      /**
       * Position in the selected LOB column list, not the table's column index.
       */
      private int columnId;
      private long lobId;
      private LobData lobData;
      private Exception exception;

      public InvalidColumn(int columnId, long lobId, LobData lobData, Exception exception) {
         this.columnId = columnId;
         this.lobId = lobId;
         this.lobData = lobData;
         this.exception = exception;
      }

      public int getColumnId() {
         return columnId;
      }

      public long getLobId() {
         return lobId;
      }

      public LobData getLobData() {
         return lobData;
      }

      public Exception getException() {
         return exception;
      }
   }

   /**
    * Equality and hashing cover both column and location, and both tolerate null values.
    */
   public static class FlobValidationPerColumnAndLocationKey {

      private String column;
      private String location;

      public FlobValidationPerColumnAndLocationKey(String column, String location) {
         this.column = column;
         this.location = location;
      }

      public String getColumn() {
         return column;
      }

      public String getLocation() {
         return location;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (!(o instanceof FlobValidationPerColumnAndLocationKey)) return false;
         FlobValidationPerColumnAndLocationKey that = (FlobValidationPerColumnAndLocationKey) o;
         return Objects.equals(column, that.column) &&
                 Objects.equals(location, that.location);
      }

      @Override
      public int hashCode() {

         return Objects.hash(column, location);
      }
   }

   /**
    * The counters are incremented directly by FlobValidationPerColumnAndLocationResult, which can
    * reach these private fields because both are nested in the same outer class.
    */
   public static class FlobValidationPerColumnAndLocationValidCount {

      private long validCount = 0;
      private long invalidCount = 0;


      public long getValidCount() {
         return validCount;
      }

      public long getInvalidCount() {
         return invalidCount;
      }

   }

   public static class FlobValidationPerColumnAndLocationResult {

      private Map<FlobValidationPerColumnAndLocationKey, FlobValidationPerColumnAndLocationValidCount> map = new HashMap<>();

      public void addLob(String columnName, String location, boolean isValid) {

         // A fresh key is built for each call; it finds an existing entry because equals and
         // hashCode compare values. For example, three LOBs in column A at location L, one
         // failing, give one entry with valid 2 and invalid 1.
         FlobValidationPerColumnAndLocationKey key = new FlobValidationPerColumnAndLocationKey(columnName, location);
         FlobValidationPerColumnAndLocationValidCount count = map.get(key);
         // The first LOB seen for a column and location pair creates its counter.
         if (count == null) {
            count = new FlobValidationPerColumnAndLocationValidCount();
            map.put(key, count);
         }

         if (isValid)
            count.validCount++;
         else
            count.invalidCount++;


      }

      public Map<FlobValidationPerColumnAndLocationKey, FlobValidationPerColumnAndLocationValidCount> getMap() {
         return map;
      }

   }


}
