package com.alvitra.sdo.event;

import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.MetaDataException;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.utils.SDOUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link RowChangeEvent} is an event containing
 * a two {@link Row} that represent before and after
 * images of changed data.
 */
public final class RowChangeEvent extends AbstractRowEvent {

    /**
     * The {@link Row} object containing the before-change values.
     */
    protected Row rowBefore = null;

    /**
     * The {@link Row} object containing the after-change values.
     */
    protected Row rowAfter = null;

    /**
     * SDR scheme identifier for the before-change data.
     */
    private static final String ROW_BEFORE = "//rowBefore/";

    /**
     * SDR scheme identifier for the after-change data.
     */
    private static final String ROW_AFTER = "//rowAfter/";

    /**
     * Checks if this {@link RowChangeEvent} instance has
     * before-change values identical to after-change values.
     * <p>
     * This method calls {@link Row#equals(Object)}
     * on the internal before row with the after row&#46;
     *
     * @return <code>true<code> if the internal <i>before</i> data is equal to
     *         the internal <i>after</i> data, <code>false<code> otherwise&#46;
     */
    public boolean equals() {
        // Throws NullPointerException when no before image has been set. This overload takes no
        // argument and is separate from equals(Object).
        return rowBefore.equals(rowAfter);
    }

    /**
     * Gets the internal {@link Row} object containing
     * before-change values.
     *
     * @return A {@link Row} object or <code>null</code>
     *         if rowBefore was not set.
     */
    public Row getBeforeImage() throws SecurityViolationException {
        assertReadAccess();
        cloneReturnDataSafe();

        return rowBefore;
    }

    /**
     * Gets the internal {@link Row} object containing
     * after-change values.
     *
     * @return A {@link Row} object or <code>null</code>
     *         if rowAfter was not set.
     */
    public Row getAfterImage() throws SecurityViolationException {
        assertReadAccess();
        cloneReturnDataSafe();

        return rowAfter;
    }

    /**
     * Not yet implemented.
     */
    public List<String> getDeltaElements() {
        // todo implementation is pending

        return null;
    }

    /**
     * Not yet implemented.
     */
    public Map<String, Object> getDeltas() {
        // todo implementation is pending

        return null;
    }

    /**
     * Replaces the internal <i>before</i>
     * data object with the specified row.
     *
     * @param rowBefore The row that represents <i>before</i>
     *                  data.
     */
    public void setBeforeImage(final Row rowBefore)
        throws SDOException, SecurityViolationException
    {
        if (rowBefore == null) {
            // The null check comes before the state and access checks, so a null argument is
            // reported even on an event that cannot be written.
            throw new SDOException("Before image object is null.");
        } else {
            assertState();
            assertWriteAccess();
            // Stored by reference, not copied, unlike RowEvent.init(Row), so later changes to the
            // caller's row show up in this event.
            this.rowBefore = rowBefore;
        }
    }

    /**
     * Replaces the internal <i>after</i>
     * data object with the specified row.
     *
     * @param rowAfter The row that represents <i>after</i>
     *                 data.
     */
    public void setAfterImage(final Row rowAfter)
        throws SDOException, SecurityViolationException
    {
        if (rowAfter == null) {
            throw new SDOException("After image object is null.");
        } else {
            assertState();
            assertWriteAccess();
            this.rowAfter = rowAfter;
        }
    }


    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException {
        // Only the after image is acknowledged; the before image is never part of the
        // acknowledgement data.
        return getAfterImage();
    }

    @Override
    protected void doCloneReturnData() {
        if (rowBefore != null) {
            // Each image is cloned separately, so a missing image does not stop the other one
            // being replaced.
            rowBefore = rowBefore.clone();
        }

        if (rowAfter != null) {
            rowAfter = rowAfter.clone();
        }
    }

    /**
     * Pattern used to check if an SDR path includes column index.
     */
    private static final Pattern COLUMN = Pattern.compile("(?:column\\[(\\d+)\\])");

    /**
     * Helper method used to perform binding. Extract a column descriptor from a metadata.
     * <p/>
     * SDR path consists of two parts:
     * <pre>
     *   1. Row selection via the before or after scheme prefix.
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
        if (sdrPath.startsWith(ROW_BEFORE)) {
            // For example, "//rowBefore/column[2]" looks up index 2 in the before row and
            // "//rowBefore/amount" looks up the column by name. A prefixed path throws
            // NullPointerException when that image was never set.
            return getColumn(rowBefore, sdrPath.substring(ROW_BEFORE.length()));
        } else if (sdrPath.startsWith(ROW_AFTER)) {
            return getColumn(rowAfter, sdrPath.substring(ROW_AFTER.length()));
        } else {
            return null;
        }
    }

    /**
     * Returns column descriptor from row metadata.
     *
     * @param row    The row.
     * @param column The column label.
     *
     * @return Column descriptor.
     *
     * @throws MetaDataException If metadata access fails.
     */
    private ColumnDescriptor getColumn(final Row row, final String column)
        throws MetaDataException
    {
        final Matcher matcher = COLUMN.matcher(column);
        if (matcher.matches()) {
            return row.getMetaData().getColumnDescriptor(Integer.parseInt(matcher.group(1)));
        } else {
            return row.getMetaData().getColumnDescriptor(column);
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

    protected Object extractValueFromRow(final String sdrPath){

        try{

            // which row map to use
            if (sdrPath.startsWith(ROW_BEFORE)) {
                return extractValueFromRowByColumnId(rowBefore,
                  sdrPath.substring(ROW_BEFORE.length()));
            } else if (sdrPath.startsWith(ROW_AFTER)) {
                return extractValueFromRowByColumnId(rowAfter,
                  sdrPath.substring(ROW_AFTER.length()));
            }

        } catch (SDOException error) {
            return null;
        }
        return null;

    }

    protected Object extractValueFromRowByColumnId(final Row row, final String columnSpec) throws SDOException {
        final Matcher matcher = COLUMN.matcher(columnSpec);
        if (matcher.matches()) {
            return row.getColumn(Integer.parseInt(matcher.group(1)));
        } else {
            return row.getColumn(columnSpec);
        }

    }

    /**
     * Checks two row change events for equality, that is the base event
     * state and the before and after rows are equal.
     *
     * @param other The object to check equality with.
     *
     * @return The equality of the two objects.
     */
    @Override
    public boolean equals(final Object other) {
        return (
            this == other || (
                other instanceof RowChangeEvent &&
                super.equals(other) &&
                SDOUtils.equals(rowBefore, ((RowChangeEvent) other).rowBefore) &&
                SDOUtils.equals(rowAfter, ((RowChangeEvent) other).rowAfter)
            )
        );
    }

}
