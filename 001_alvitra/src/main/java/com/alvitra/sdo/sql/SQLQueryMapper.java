package com.alvitra.sdo.sql;

import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds SQLQuery copies from a fixed base query, filling parameter values from a mapping table or
 * from the rows of a row set; the base query itself is never modified.
 */
public class SQLQueryMapper {

    /**
     *   Description of SQLQuery Object used for table mapping.
     */
    private SQLQuery base = null;

    /**
     *    Option which defines how many objects will be mapped.
     */
    private int count = -1;

    // ************************************************************************
    // CONSTRUCTORS
    // ************************************************************************

    /**
     *    Creates a mapper that maps all rows of a row set.
     */
    public SQLQueryMapper(SQLQuery queryObject) {
        this(queryObject, -1);
    }

    /**
     *    Creates a mapper that maps at most returnObjectCount rows of a row
     * set (-1 means all rows).
     */
    public SQLQueryMapper(SQLQuery queryObject, int returnObjectCount) {
        if (queryObject == null) {
            throw new java.lang.NullPointerException();
        }

        // Only -1 (all rows) or a positive limit is accepted; zero and values below -1 are
        // rejected.
        if ((returnObjectCount < -1) || (returnObjectCount == 0)) {
            throw new java.lang.IllegalArgumentException();
        }

        base = queryObject;
        count = returnObjectCount;
    }

    // ************************************************************************
    // PUBLIC METHODS
    // ************************************************************************

    /**
     *    Maps SQLQuery object to QueryParameterMappingTable.
     * <p>
     * @param table      QueryParameterMappingTable object.
     * @param event      DataEvent object.
     * @return           Created SQLQuery object.
     */
    public SQLQuery map(QueryParameterMappingTable table, DataEvent event)
        throws SQLQueryValidationException {

        // Clones base query object.
        SQLQuery baseOut = (SQLQuery)base.clone();
        // Only names in the table are visited; parameters absent from the table keep the values
        // cloned from the base.
        Iterator iter = table.getParameterNames().iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            // getParameters().get throws for an unknown name, so a table name with no matching
            // parameter aborts the whole mapping instead of being skipped.
            SQLQueryParameter param = baseOut.getParameters().get(name);
            if (param != null) {
                String value = table.getParameterValue(name, event);
                param.setValue(value);
            }
        }
        return baseOut;
    }

    /**
     *    Maps SQLQuery object to QueryParameterMappingTable.
     * <p>
     * @param table      QueryParameterMappingTable object.
     * @return           Created SQLQuery object.
     */
    public SQLQuery map(QueryParameterMappingTable table)
        throws SQLQueryValidationException {
        // A null event is handed on to the table's value lookup.
        return map(table, null);
    }

    /**
     *    Maps SQLQuery object to RowSet.
     * <p>
     * @param set        RowSet object.
     * @return           List of SQLQuery objects.
     */
    public List<SQLQuery> map(RowSet set) throws SQLQueryValidationException {
        List<SQLQuery> queries = new ArrayList<SQLQuery>();
        // With a limit, e.g. count 3 over 10 rows, only the first 3 rows are mapped; over 2 rows,
        // both are.
        int rowCount = (count == -1 ? set.getRowCount() :
            Math.min(set.getRowCount(), count));

        // An empty row set yields an empty list without repositioning the cursor.
        if (rowCount < 1) {
            return queries;
        }

        try {
            // The cursor is reset so mapping always starts at the first row, whatever position
            // earlier reads left it at.
            set.beforeFirst();

            // generate new cloned query object for each object from set.
            for (int i = 0; i < rowCount; i++) {
                // The result of next() is not checked; rowCount already bounds the loop to
                // existing rows.
                set.next();
                //  Clones base query object.
                SQLQuery baseOut = (SQLQuery)base.clone();

                //  Sets values for all parameters of the cloned object.
                Iterator iterator = baseOut.getParameters().iterator();
                while (iterator.hasNext()) {
                    SQLQueryParameter param = (SQLQueryParameter)iterator.next();
                    // non OUT parameters only should be set
                    if (param.getMode() == SQLQueryParameterMode.OUT.getMode()) {
                        // OUT parameters are skipped because setting their value throws.
                        continue;
                    }

                    // retrieves result-set value if column name matches with
                    // parameter name or out-parameter value if its name matches
                    // parameter's name.
                    Object value = null;
                    String name = param.getName();
                    // A column whose name matches takes precedence over an out-parameter of the
                    // same name.
                    int index = set.findColumn(name);
                    if (index > -1) {
                        // the column selected by column name.
                        value = set.getObject(index);
                    } else {
                        // the out-parameter by name.
                        index = set.getOutParameterIndex(name);
                        if (index > -1) {
                            value = set.getOutParameterValue(index);
                        }
                    }
                    // When neither a column nor an out-parameter matches, the value set is null.
                    baseOut.getParameters().set(name, value);
                }
                queries.add(baseOut);
            }
        } catch(SQLException exception) {
            // Any JDBC failure while reading rows discards the queries built so far.
            throw new SQLQueryValidationException(5048, exception.getMessage());
        }
        return queries;
    }

}
