package com.alvitra.sdo.event;

import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.MetaDataException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetFactory;
import com.alvitra.sdo.utils.SDOUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link RowSetEvent} is an event containing
 * a {@link RowSet} object.
 */
public final class RowSetEvent extends AbstractRowEvent
{

    /**
     * Constructs a {@link RowSetEvent} instance with
     * no pre-allocated internal {@link RowSet}.
     */
    protected RowSetEvent()
    {
        super();
        rowSet = null;
    }

    /**
     * Constructs a named {@link RowSetEvent} instance with
     * no pre-allocated internal {@link RowSet}.
     */
    protected RowSetEvent(final String eventId) throws SDOFormatException
    {
        super(eventId);
        rowSet = null;
    }

    /**
     * Gets the internal {@link RowSet} object.
     *
     * @return A {@link RowSet} object.
     */
    public RowSet getRowSet() throws SecurityViolationException
    {
        assertReadAccess();
        cloneReturnDataSafe();

        return rowSet;
    }

    /**
     * Initializes this event with the contents of the specified
     * {@link ResultSet} object.
     *
     * @param resultSet A {@link ResultSet} object.
     */
    public void init(final ResultSet resultSet)
        throws SecurityViolationException, SQLException
    {
        assertState();
        assertWriteAccess();

        // Unlike RowArrayEvent, each init replaces any earlier row set and resets the data
        // counter.
        rowSet = new RowSetFactory().createRowSet(resultSet);
        resetDataCounter();
    }

    /**
     * Initializes this event with a copy of the specified
     * {@link RowSet} object. If the internal {@link RowSet}
     * object was previously set, it is replaced.
     */
    public void init(final RowSet rowSet)
        throws SecurityViolationException, SQLException
    {
        assertState();
        assertWriteAccess();

        // Copies the given row set through the copy constructor rather than keeping the caller's
        // instance.
        this.rowSet = new RowSet(rowSet);
        resetDataCounter();
    }

    /**
     * Initializes this event with the contents of the specified
     * {@link RowMetaData} object.
     * If the event already has an event id, a
     * {@link SecurityViolationException} is thrown; otherwise a new RowSet
     * object is allocated using the specified {@link RowMetaData}.
     */
    public void init(final RowMetaData descriptor)
        throws SecurityViolationException
    {
        assertState();
        assertWriteAccess();

        if (eventId != null) {
            throw new SecurityViolationException(5023,
                ErrorMessages.format("Event [%1$s] is already initialized and its signature cannot be changed.",
                eventId));
        }

        rowSet = new RowSet(descriptor);
        resetDataCounter();
    }

    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException {
        return getRowSet();
    }

    @Override
    protected void doCloneReturnData() {
        if (rowSet != null) {
            rowSet = rowSet.clone();
        }
    }

    /**
     * The match patter used to validate and extract a value from the SDR path.
     */
    private static final Pattern PATTERN = Pattern.compile("(?://row\\[(\\d+)\\]/(.+))");

    /**
     * Pattern used to check if an SDR path includes column id.
     */
    private static final Pattern COLUMN_PATTERN = Pattern.compile("(?:column\\[(\\d+)\\])");

    /**
     * Pattern used to check if an SDR path includes a name or an index of an output parameter.
     */
    private static final Pattern OUT_PARAM_PATTERN = Pattern.compile("(?:output\\[([^\\s]+)\\])");

    /**
     * Helper method used to perform binding. Extract a column descriptor from a metadata.
     * <p/>
     * SDR path is either an output parameter reference (a name or an index)
     * or consists of two parts:
     * <pre>
     *   1. Row selection via a 1-based row index.
     *   2. A simple column definition - an index or a name.
     * </pre>
     *
     * @param sdrPath The SDR path.
     *
     * @return The column descriptor or <code>null</code>.
     */
    @Override
    protected ColumnDescriptor getColumn(final String sdrPath)
        throws MetaDataException
    {
        final Matcher matcher = PATTERN.matcher(sdrPath);

        if (matcher.matches()) {
            final String column = matcher.group(2);

            final Matcher columnMatcher = COLUMN_PATTERN.matcher(column);
            if (columnMatcher.matches()) {
                return rowSet.getRowMetaData()
                             .getColumnDescriptor(Integer.parseInt(columnMatcher.group(1)));
            } else {
                return rowSet.getRowMetaData().getColumnDescriptor(column);
            }
        } else { // Not a regular column, check for an output parameter
            final Matcher paramMatcher = OUT_PARAM_PATTERN.matcher(sdrPath);

            if (paramMatcher.find()) {
                final String column = paramMatcher.group(1);

                // Text that parses as an integer is used as a parameter index, anything else as a
                // name. A name that is literally "-1" is still looked up by name.
                Integer columnIndex = -1;
                try {
                    columnIndex = Integer.parseInt(column);
                } catch (NumberFormatException ignore) {
                }

                if (columnIndex == -1) {
                    return rowSet.getRowMetaData().getOutParameterColumnDescriptor(column);
                } else {
                    return rowSet.getRowMetaData().getOutParameterColumnDescriptor(columnIndex.intValue());
                }

            } else {
                return null;
            }
        }
    }

    /**
     * Calls all annotations to extract a value from the underlying data structure.
     * Calls <code>setAnnotatedProperty(String, Object)</code> to set the value.
     */
    @Override
    protected void doAnnotate() throws SDOException {
        final HashMap<String, EventAnnotation> annotations = getAnnotations();

        if (annotations != null) {
            for (EventAnnotation annotation : annotations.values()) {
                Object value = null;
                try {
                    value = extractValueFromRowSet(annotation.getSDRPath());
                } catch (SQLException exception) {
                    // Only the message is kept and the SQLException cause is not attached; one
                    // failing annotation stops the whole loop, and properties set before it stay
                    // set.
                    throw new SDOException("Failed to extract values from RowSet. Cause: " + exception.getMessage());
                }

                if (value != null) {
                    setAnnotatedProperty(annotation.getPropertyName(), value);
                }
            }
        }
    }

    protected Object extractValueFromRowSet(final String sdrPath) throws SQLException, SDOException {
        final Matcher matcher = PATTERN.matcher(sdrPath);
        if (matcher.matches()) {
            final Integer rowIndex = Integer.parseInt(matcher.group(1));
            final String column = matcher.group(2);

            final Matcher columnMatcher = COLUMN_PATTERN.matcher(column);
            if (columnMatcher.matches()) {

                // SDR rows count from 1, but absolute is called with the number minus one, e.g.
                // "//row[1]/..." calls absolute(0). A false result becomes an SDOException instead
                // of reading from the wrong cursor position.
                if (!rowSet.absolute(rowIndex.intValue() - 1)) {
                    throw new SDOException("Failed to extract values from RowSet. Invalid row index " + rowIndex);
                }

                // Reads from wherever absolute left the cursor, so the cursor position changes as
                // a side effect of extracting a value.
                return rowSet.getObject(Integer.parseInt(columnMatcher.group(1)));
            } else {

                if (!rowSet.absolute(rowIndex.intValue() - 1)) {
                    throw new SDOException("Failed to extract values from RowSet. Invalid row index " + rowIndex);
                }

                return rowSet.getObject(column);
            }
        } else {
            // Not a regular column, check for an output parameter
            final Matcher paramMatcher = OUT_PARAM_PATTERN.matcher(sdrPath);

            if (paramMatcher.find()) {
                final String column = paramMatcher.group(1);
                Integer columnIndex = -1;
                try {
                    columnIndex = Integer.parseInt(column);
                } catch (NumberFormatException ignore) {
                }
                if (columnIndex == -1) {
                    return rowSet.getOutParameterValue(column);
                } else {
                    return rowSet.getOutParameterValue(columnIndex.intValue());
                }
            } else {
                return null;
            }

        }
    }

    /**
     * The internal {@link RowSet} object.
     */
    protected RowSet rowSet = null;

    /**
     * Checks two row set events for equality, that is the base event
     * state and the internal row sets are equal.
     *
     * @param other The object to check equality with.
     *
     * @return The equality of the two objects.
     */
    @Override
    public boolean equals(final Object other) {
        return (
            this == other || (
                other instanceof RowSetEvent &&
                super.equals(other) &&
                SDOUtils.equals(rowSet, ((RowSetEvent) other).rowSet)
            )
        );
    }

}
