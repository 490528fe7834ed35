package com.alvitra.sdo.event;

import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.MetaDataException;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.utils.SDOUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link RowEvent} is an event containing
 * a {@link Row} object.
 */
public final class RowEvent extends AbstractRowEvent
{

    /**
     * Constructs a {@link RowEvent} instance with
     * no pre-allocated internal {@link Row}.
     */
    protected RowEvent()
    {
        super();
        // No row is allocated until an init method runs; accessors return null in the meantime.
        row = null;
    }

    /**
     * Constructs a named {@link RowEvent} instance with
     * no pre-allocated internal {@link Row}.
     */
    protected RowEvent(final String eventId) throws SDOFormatException
    {
        super(eventId);
        row = null;
    }

    /**
     * Gets the internal {@link Row} object.
     *
     * @return A {@link Row} object.
     */
    public Row getRow() throws SecurityViolationException
    {
        assertReadAccess();
        cloneReturnDataSafe();

        return row;
    }

    /**
     * Initializes this event with the contents of the specified
     * {@link ResultSet} object's column values
     * for the current row.
     *
     * @param resultSet A {@link ResultSet} object.
     */
    public void init(final ResultSet resultSet)
        throws SecurityViolationException, SQLException, MetaDataException, RowException
    {
        assertState();
        assertWriteAccess();

        // Reads the result set's current row, so the caller must have moved the cursor onto a row
        // first. Unlike RowArrayEvent, each init replaces any earlier data.
        row = new Row(resultSet);
        resetDataCounter();
    }

    /**
     * Initializes this event with a copy of the specified
     * {@link Row} object. If the internal {@link Row}
     * object was previously set, it is replaced.
     */
    public void init(final Row row)
        throws SecurityViolationException
    {
        assertState();
        assertWriteAccess();

        // Stores a clone, so later changes to the caller's row do not reach the event; a null row
        // throws NullPointerException.
        this.row = row.clone();
        resetDataCounter();
    }

    /**
     * Initializes this event with the contents of the specified
     * {@link RowMetaData} object.
     * If the event already has an event id, a
     * {@link SecurityViolationException} is thrown; otherwise a new Row
     * object is allocated using the specified {@link RowMetaData}.
     */
    public void init(final RowMetaData descriptor)
        throws SecurityViolationException
    {
        assertState();
        assertWriteAccess();

        // A named event keeps its signature, so a new row built from metadata is refused once an
        // eventId exists.
        if (eventId != null) {
            throw new SecurityViolationException(5023,
                ErrorMessages.format("Event [%1$s] is already initialized and its signature cannot be changed.",
                eventId));
        }

        row = new Row(descriptor);
        resetDataCounter();
    }

    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException {
        return getRow();
    }

    @Override
    protected void doCloneReturnData() {
        if (row != null) {
            // Replaces the field, so a reference returned earlier by getRow no longer reaches this
            // event's data.
            row = row.clone();
        }
    }

    /**
     * The scheme identification string.
     */
    private static final String ROW = "//row/";

    /**
     * Pattern used to check if an SDR path includes column index.
     */
    private static final Pattern COLUMN = Pattern.compile("(?:column\\[(\\d+)\\])");

    /**
     * Helper method used to perform binding. Extract a column descriptor from a metadata.
     * <p/>
     * SDR path consists of two parts:
     * <pre>
     *   1. The row scheme prefix.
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
        // For example, "//row/column[0]" resolves by index 0 and "//row/name" by name; a path
        // without "//row/" gives null.
        if (sdrPath.startsWith(ROW)) {
            final String column = sdrPath.substring(ROW.length());

            final Matcher matcher = COLUMN.matcher(column);
            if (matcher.matches()) {
                return row.getMetaData().getColumnDescriptor(Integer.parseInt(matcher.group(1)));
            } else {
                return row.getMetaData().getColumnDescriptor(column);
            }
        } else {
            return null;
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
                final Object value = extractValueFromRow(annotation.getSDRPath());

                if (value != null) {
                    setAnnotatedProperty(annotation.getPropertyName(), value);
                }
            }
        }
    }

    protected Object extractValueFromRow(final String sdrPath) {
        try {
            // The prefix is not checked here: the first six characters are cut off whatever they
            // are, and a path shorter than "//row/" throws StringIndexOutOfBoundsException, which
            // is not caught.
            final String column = sdrPath.substring(ROW.length());
            final Matcher matcher = COLUMN.matcher(column);
            if (matcher.matches()) {
                return row.getColumn(Integer.parseInt(matcher.group(1)));
            } else {
                return row.getColumn(column);
            }
        } catch (SDOException error) {
            return null;
        }
    }

    /**
     * The {@link Row} object used to contain data in this
     * event.
     */
    protected Row row = null;

    /**
     * Checks two row events for equality, that is the base event
     * state and the internal rows are equal.
     *
     * @param other The object to check equality with.
     *
     * @return The equality of the two objects.
     */
    @Override
    public boolean equals(final Object other) {
        return (
            this == other || (
                other instanceof RowEvent &&
                super.equals(other) &&
                SDOUtils.equals(row, ((RowEvent) other).row)
            )
        );
    }

}
