package com.alvitra.sdo.sql;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered collection of query parameters whose names are unique ignoring case.
 */
public class SQLQueryParameterList extends CloneableDataObject {

    /**
     *    The instance of parameter list of SQLQueryParameter objects.
     */
    private List<SQLQueryParameter> parameters =
        new ArrayList<SQLQueryParameter>();

    // ************************************************************************
    // CONSTRUCTORS
    // ************************************************************************

    /**
     *    Creates an SQLQueryParameterList object.
     */
    public SQLQueryParameterList() {
    }

    // ************************************************************************
    // PUBLIC METHODS
    // ************************************************************************

    /**
     *    Adds an SQLQueryParameter object to the list.
     * <p>
     * @param parameter the parameter to add.
     */
    public void add(SQLQueryParameter parameter) throws SQLQueryParseException {
        String name = parameter.getName();
        Iterator iterator = parameters.iterator();
        while(iterator.hasNext()) {
            SQLQueryParameter param = (SQLQueryParameter)iterator.next();
            // Names are compared ignoring case, so "UserId" and "userid" count as duplicates.
            if (param.getName().equalsIgnoreCase(name)) {
                throw new SQLQueryParseException(5045,
                    "SQL query parameter '" + name + "' already exists.");
            }
        }
        parameters.add(parameter);
    }

    /**
     *    Adds a List of SQLQueryParameter objects to the list.
     * <p>
     * @param parameters the parameter list.
     */
    public void add(List<SQLQueryParameter> parameters)
        throws SQLQueryParseException {

        // Parameters are added one at a time, so a duplicate partway through leaves the earlier
        // ones already added.
        Iterator iterator = parameters.iterator();
        while(iterator.hasNext()) {
            SQLQueryParameter parameter = (SQLQueryParameter)iterator.next();
            add(parameter);
        }
    }

    /**
     *    Gets the parameter by its name.
     * <p>
     * @param name the parameter name that should be found.
     * @return the found parameter object.
     */
    public SQLQueryParameter get(String name)
        throws SQLQueryValidationException {
        Iterator iterator = parameters.iterator();
        while(iterator.hasNext()) {
            SQLQueryParameter parameter = (SQLQueryParameter)iterator.next();
            if (parameter.getName().equalsIgnoreCase(name)) {
                return parameter;
            }
        }
        // Lookup never returns null; an unknown name throws.
        throw new SQLQueryValidationException(5048,
            "Parameter undefined '" + name + "'.");
    }

    /**
     *    Gets the parameter by its ordinal number.
     * <p>
     * @param ordinal ordinal number of the parameter.
     * @return the found parameter object.
     */
    public SQLQueryParameter get(int ordinal)
        throws SQLQueryValidationException {
        Iterator iterator = parameters.iterator();
        while(iterator.hasNext()) {
            SQLQueryParameter parameter = (SQLQueryParameter)iterator.next();
            if (parameter.getOrdinal() == ordinal) {
                return parameter;
            }
        }
        // Duplicate ordinals are not rejected on add; the first match in current list order is
        // returned.
        throw new SQLQueryValidationException(5048,
            "Parameter undefined at ordinal " + ordinal + ".");
    }

    /**
     *    Returns an iterator over the parameters sorted by their ordinals.
     */
    public Iterator<SQLQueryParameter> iterator() {
        // Sorting happens in place, so the stored order changes and the returned iterator is over
        // the live list.
        return sort().iterator();
    }

    /**
     *    Sorts parameters by their ordinals.
     * <p>
     */
    private List<SQLQueryParameter> sort() {
        Collections.sort(parameters, 
            new Comparator<SQLQueryParameter>() {
                public int compare( SQLQueryParameter p1,
                                    SQLQueryParameter p2) {
                    // Subtraction is sufficient for ordinals of normal range; extreme values of
                    // opposite sign would overflow the difference.
                    return p1.getOrdinal() - p2.getOrdinal();
                }
        });
        return parameters;
    }

    /**
     *    Sets value for parameter found by its name.
     * <p>
     * @param name  parameter name
     * @param value parameter value
     *
     */
    public void set(String name, String value) throws SQLQueryValidationException {
        SQLQueryParameter param = checkSetValue(name);
        param.setValue(value);
    }

    /**
     *    Sets value for parameter found by its name.
     * <p>
     * @param name  parameter name
     * @param value parameter value
     */
    public void set(String name, Object value) throws SQLQueryValidationException {
        SQLQueryParameter param = checkSetValue(name);
        param.setValue(value);
    }

    /**
     *    Sets value for parameter found by its ordinal.
     * <p>
     * @param ordinal ordinal number of the parameter
     * @param value   parameter value
     */
    public void set(int ordinal, String value) throws SQLQueryValidationException {
        SQLQueryParameter param = checkSetValue(ordinal);
        param.setValue(value);
    }

    /**
     *    Sets value for parameter found by its ordinal
     * <p>
     * @param ordinal ordinal number of the parameter
     * @param value   parameter value
     */
    public void set(int ordinal, Object value) throws SQLQueryValidationException {
        SQLQueryParameter param = checkSetValue(ordinal);
        param.setValue(value);
    }

    /**
     *    Finds the parameter and checks that its value may be set.
     * Returns the reference of the found parameter.
     * <p>
     * @param ordinal ordinal number of the parameter
     */
    private SQLQueryParameter checkSetValue(int ordinal)
        throws SQLQueryValidationException {

        SQLQueryParameter param = get(ordinal);

        // get never returns null, so this branch does not fire in practice.
        if (param == null) {
            throw new SQLQueryValidationException(5048,
                "Parameter undefined at ordinal " + ordinal + ".");
        }

        return checkSetValue(param); 
    }

    /**
     *    Finds the parameter and checks that its value may be set.
     * Returns the reference of the found parameter.
     * <p>
     * @param name the name of the parameter
     */
    private SQLQueryParameter checkSetValue(String name)
        throws SQLQueryValidationException {

        SQLQueryParameter param = get(name);

        if (param == null) {
            throw new SQLQueryValidationException(5048,
                "Parameter undefined '" + name + "'.");
        }

        return checkSetValue(param); 
    }

    private SQLQueryParameter checkSetValue(SQLQueryParameter param)
        throws SQLQueryValidationException {

        if (param == null) {
            throw new SQLQueryValidationException(5004,
                "Null parameter object specified.");
        }

        // Rejecting OUT here gives a clear error before the parameter's own setValue check.
        if (param.getMode() == SQLQueryParameterMode.OUT.getMode()) {
            throw new SQLQueryValidationException(5048,
                "SQLQueryParameterMode.OUT for parameter: " +
                param.getName() + ".");
        }
        return param;
    }

    /**
     *    Redefines clone() method.
     * <p>
     * @return the clone of the parameter list.
     */
    public Object clone() {
        SQLQueryParameterList result = new SQLQueryParameterList();
        if (parameters != null) {
            Iterator iterator = parameters.iterator();
            while(iterator.hasNext()) {
                SQLQueryParameter parameter =
                    (SQLQueryParameter)iterator.next();
                // Each parameter is cloned so values set on the copy do not change the original
                // list.
                result.parameters.add((SQLQueryParameter)parameter.clone());
            }
        }
        return result;
    }
}
