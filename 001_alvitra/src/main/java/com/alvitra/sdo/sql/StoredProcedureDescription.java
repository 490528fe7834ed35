package com.alvitra.sdo.sql;

import com.alvitra.Trace;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *    Description of a stored procedure retrieved from database metadata as
 * a list of SQLQueryParameter objects.
 */
public class StoredProcedureDescription extends CloneableDataObject {

    /**
     *    COLUMN_TYPE value (procedureColumnReturn) reported for a parameter
     * that holds the procedure's return value.
     */
    private static final int PARAMETER_MODE_RETURN = 5;

    /**
     *    The name.
     */
    private String name = null;
    /**
     *    The list of procedure parameters.
     */
    private ArrayList<SQLQueryParameter> parameters = 
        new ArrayList<SQLQueryParameter>();

    /**
     * Creates empty instance.
     */
    private StoredProcedureDescription() {
    }


    /**
     *    Retrieves description of query / stored procedure from DBMS
     * metadata.
     * <p>
     * @param  procName the stored procedure name
     * @param  connection the database connection
     */
    public StoredProcedureDescription(String procName, Connection connection) {

        name = procName;

        try {

            DatabaseMetaData meta = connection.getMetaData();

            // procName look like <package_name>.<proc_name>
            // or <proc_name>.                
            ResultSet result = meta.getProcedureColumns(connection.getCatalog(),
                null, procName, null);
            // An empty or failed lookup leaves the parameter list empty; errors below are logged,
            // not thrown.
            if (result != null) {
                // use ordinal position later to sort columns.
                int ordinal = 1;
                // *** iterating over stored procedure parameters ***
                while(result.next()) {
                    // Retrieves parameter properties; the first character
                    // of the column name is dropped.
                    String parameterName = result.getString("COLUMN_NAME").substring(1);
                    int parameterType = result.getInt("DATA_TYPE"); 
                    String parameterTypeName = result.getString("TYPE_NAME");

                    // *** converting parameter mode and return code ***
                    boolean isReturnCode = false;
                    int parameterMode = result.getInt("COLUMN_TYPE");

                    if (parameterMode == 
                        DatabaseMetaData.procedureColumnIn) {
                        parameterMode = SQLQueryParameterMode.IN.getMode();
                    } else if (parameterMode ==
                        DatabaseMetaData.procedureColumnOut) {
                        parameterMode = SQLQueryParameterMode.OUT.getMode();
                    } else  if (parameterMode == 
                        DatabaseMetaData.procedureColumnInOut) {
                        parameterMode = SQLQueryParameterMode.INOUT.getMode();
                    } else if (parameterMode == PARAMETER_MODE_RETURN) {
                        parameterMode = SQLQueryParameterMode.OUT.getMode();
                        isReturnCode = true;
                    }
                     
                    // only procedureNullable marks the parameter nullable;
                    // procedureNoNulls and procedureNullableUnknown do not.
                    boolean parameterNullable = false;
                    short nullable = result.getShort("NULLABLE");
                    if (nullable == 
                        DatabaseMetaData.procedureNullable) {
                        parameterNullable = true;
                    }

                    // Read as short, so sizes above 32767 reported by the driver are truncated.
                    short parameterLength = result.getShort("LENGTH");
                    short parameterScale = result.getShort("SCALE");
                    short parameterPrecision = result.getShort("PRECISION");

                    // pass through memorizing parameter
                    SQLQueryParameter param = new SQLQueryParameter(
                        parameterName, parameterType, parameterTypeName, 
                        parameterNullable, null, null,  parameterLength,
                        parameterPrecision, parameterScale, false,
                        isReturnCode, ordinal, parameterMode);
                    // A parameter that fails validation aborts the loop via the catch below,
                    // leaving only the parameters read before it.
                    parameters.add(param);
                    ordinal++;
                }
            }
        } catch (SQLException error) { 
            Trace.logError(this, error.getMessage());
        } catch (SQLQueryValidationException error) {
            Trace.logError(this, error.getMessage());
        }

    }

    /**
     *    Gets the procedure name.
     * <p>
     * @return the procedure name.
     */
    public String getName() {
        return name;
    }

    /**
     *    Returns an iterator over the procedure parameters.
     */
    public Iterator<SQLQueryParameter> iterator() {
        return parameters.iterator();
    }

    /**
     *    Redefines clone() method.
     * <p>
     * @return the clone of the procedure description.
     */
    public Object clone() {
        StoredProcedureDescription result = new StoredProcedureDescription();
        result.name = name;

        Iterator iterator = parameters.iterator();
        while(iterator.hasNext()) {
            SQLQueryParameter parameter =
                (SQLQueryParameter)iterator.next();
            // Parameters are cloned so the copy is independent of this description.
            result.parameters.add((SQLQueryParameter)parameter.clone());
        }
        return result;
    }
}
