package com.alvitra.sdo.event;

import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.DataRow;
import com.alvitra.sdo.rowset.MetaDataException;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowArrayException;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.utils.SDOUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link RowArrayEvent} is an event containing
 * a {@link RowArray} object.
 */
public final class RowArrayEvent extends AbstractRowEvent {

    /**
     * Constructs a {@link RowArrayEvent} instance with
     * no pre-allocated internal {@link RowArray}.
     */
    protected RowArrayEvent() {
        super();

        // Starts with no row array, so every accessor below answers null, 0 or false and every
        // mutator does nothing until one of the init methods runs.
        rowArray = null;
    }

    /**
     * Constructs a named {@link RowArrayEvent} instance with
     * no pre-allocated internal {@link RowArray}.
     */
    protected RowArrayEvent(final String eventId) throws SDOFormatException {
        super(eventId);

        rowArray = null;
    }

    /**
     * Gets the internal {@link RowArray} object.
     *
     * @return A {@link RowArray} object.
     */
    public RowArray getRowArray() throws SecurityViolationException {
        assertReadAccess();
        // Runs before the field is read because it may replace rowArray with a clone, so the
        // caller gets the current copy rather than a reference that is later swapped out.
        cloneReturnDataSafe();

        return rowArray;
    }

    /**
     * Initializes the event with a {@link RowArray}
     * object. If the event was already initialized, this method has no
     * effect.
     */
    public void init(final RowArray rowArray) throws SecurityViolationException {
        assertState();
        assertWriteAccess();

        // Only the first successful init takes effect; later calls with any argument are silently
        // ignored rather than replacing the data.
        if (this.rowArray == null) {
            this.rowArray = rowArray;
            resetDataCounter();
        }
    }

    /**
     * Initializes the event with a {@link RowMetaData}
     * instance. If the event already has an event id, a
     * {@link SecurityViolationException} is thrown. If a {@link RowArray}
     * object was previously set, using {@link #init(RowArray)},
     * this method has no effect.
     */
    public void init(final RowMetaData metaData)
        throws SecurityViolationException
    {
        assertState();
        assertWriteAccess();

        // A named event keeps a fixed signature, so building a fresh row array from metadata is
        // refused once an eventId exists, even when no row array is set yet.
        if (eventId != null) {
            throw new SecurityViolationException(5023,
                ErrorMessages.format("Event [%1$s] is already initialized and its signature cannot be changed.",
                eventId));
        }

        if (this.rowArray == null) {
            this.rowArray = new RowArray(metaData);
            resetDataCounter();
        }
    }

    /**
     * Initializes this event to contain the contents
     * of the specified {@link ResultSet}. If a {@link RowArray}
     * object was previously set, this method has no effect.
     *
     * <p>The specified ResultSet is NOT closed
     * as a result of this method call.</p>
     */
    public void init(final ResultSet resultSet)
        throws SecurityViolationException, SQLException, MetaDataException
    {
        assertState();
        assertWriteAccess();

        if (this.rowArray == null) {
            // The row array is assigned before init(resultSet) runs, so if reading the result set
            // throws, the field keeps a partly filled array and later init calls are ignored.
            this.rowArray = new RowArray();
            this.rowArray.init(resultSet);
            resetDataCounter();
        }
    }

    /**
     * Gets the {@link RowMetaData} object
     * describing the data for this instance.
     *
     * @return A {@link RowMetaData} object.
     */
    public RowMetaData getMetaData()
        throws SecurityViolationException
    {
        assertReadAccess();
        cloneReturnDataSafe();

        return (rowArray != null ? rowArray.getMetaData() : null);
    }

    /**
     * Gets the capacity of the internal {@link RowArray} object.
     *
     * @return An <code>int</code> containing the number of rows the
     *         internal RowArray object is configured for.
     */
    public int getCapacity()
        throws RowArrayException, SecurityViolationException
    {
        assertReadAccess();

        return (rowArray != null ? rowArray.getCapacity() : 0);
    }

    /**
     * Activates or deactivates the internal
     * {@link RowArray} object&#39;s Most Recently Used (MRU) rows cache.
     *
     * @param cache The MRU caching directive.
     */
    public void setMRUEnabled(boolean cache) throws SecurityViolationException {
        assertWriteAccess();

        if (rowArray != null) {
            // Called before the change so that the row array being changed is the one this event
            // should own, not one that has been handed out elsewhere.
            cloneDataSafe();
            rowArray.setMRUEnabled(cache);
        }
    }

    /**
     * Checks if the internal
     * {@link RowArray} object&#39;s Most Recently Used (MRU) rows cache
     * is configured to cache rows.
     *
     * @return <code>false</code> if MRU caching is disabled, <code>true</code>
     *         if enabled.
     */
    public boolean isMRUEnabled() throws SecurityViolationException {
        assertReadAccess();

        return (rowArray != null && rowArray.isMRUEnabled());
    }

    /**
     * Checks if the internal {@link RowArray} object
     * contains the specified row.
     *
     * @param row The row checked upon.
     *
     * @return <code>true</code> if the internal RowArray object
     *         contains the specified row, <code>false</code> otherwise.
     */
    public boolean containsRow(final DataRow row)
        throws SecurityViolationException
    {
        assertReadAccess();

        return (rowArray != null && rowArray.containsRow(row));
    }

    /**
     * Create a new row object using the internal
     * {@link RowArray} object&#39;s metadata.
     *
     * @return A {@link DataRow} structured as the internal rowArray
     *         object, or <code>null</code> if no RowArray is set.
     */
    public DataRow newRow() throws MetaDataException, RowException, SecurityViolationException {
        assertReadAccess();

        return (rowArray != null ? rowArray.newRow() : null);
    }

    /**
     * Adds the specified row to the internal {@link RowArray} object.
     * <p>
     * If no internal RowArray object is set, this method has no effect.
     *
     * @param row The row added to the internal RowArray object.
     */
    public void addRow(final DataRow row)
        throws RowArrayException, RowException, SecurityViolationException
    {
        assertWriteAccess();

        if (rowArray != null) {
            cloneDataSafe();
            rowArray.addRow(row);
        }
    }

    /**
     * Checks if there is a row with the specified key defined
     * in the internal {@link RowArray} object&#39;s index.
     *
     * @param key The key value.
     *
     * @return The existance of the specified key.
     */
    public boolean existsKey(final Object key)
        throws RowArrayException, SecurityViolationException
    {
        assertReadAccess();

        return (rowArray != null && rowArray.existsKey(key));
    }

    /**
     * Removes the row identified by the specified key from the internal {@link RowArray} object.
     *
     * @param key The key value.
     */
    public void removeRowByKey(final Object key)
        throws RowArrayException, SecurityViolationException
    {
        assertWriteAccess();

        if (rowArray != null) {
            cloneDataSafe();
            rowArray.removeRowByKey(key);
        }
    }

    /**
     * Removes the row object at the current cursor position from the internal {@link RowArray} object.
     */
    public void removeRow() throws SecurityViolationException {
        assertWriteAccess();

        if (rowArray != null) {
            cloneDataSafe();
            rowArray.removeRow();
        }
    }

    /**
     * Returns the row object identified by the specified key value.
     *
     * @param key The key value.
     *
     * @return The row object identified by the specified key value.
     */
    public DataRow getRowByKey(final Object key) throws SDOException, SecurityViolationException {
        assertReadAccess();
        // The row is looked up in the row array as it stands after cloneReturnData, which may have
        // replaced the field with a clone.
        cloneReturnData();

        return (rowArray != null ? rowArray.getRowByKey(key) : null);
    }

    /**
     * Gets the name of the key column for the internal {@link RowArray} object.
     *
     * @return The key column name or <code>null</code>.
     */
    public String getIndexColumnName()
        throws RowArrayException, SecurityViolationException
    {
        assertReadAccess();

        try {
            return (rowArray != null ? rowArray.getIndexColumnName() : null);
        } catch (MetaDataException error) {
            // MetaDataException is wrapped so callers only need to handle RowArrayException here.
            throw new RowArrayException(error);
        }
    }

    /**
     * Checks if the internal {@link RowArray} object contains a key index.
     *
     * @return <code>true</code> if the internal RowArray object contains a
     *         key index, <code>false</code> otherwise.
     */
    public boolean hasKeyIndex()
        throws RowArrayException, SecurityViolationException
    {
        assertReadAccess();

        return (rowArray != null && rowArray.hasKeyIndex());
    }

    /**
     * Returns a row iterator which iterates over the row array entries.
     * <p>
     * This method is a wrapper around {@link RowArray#iteratorByEntry()}.
     */
    public Iterator<DataRow> iteratorByEntry() throws SecurityViolationException, SDOException {
        assertReadAccess();
        cloneReturnData();

        return (rowArray != null ? rowArray.iteratorByEntry() : null);
    }

    /**
     * Returns a row iterator which iterates over the row arrays set of keys.
     * <p>
     * This method is a wrapper around {@link RowArray#iteratorByKey()}.
     */
    public Iterator<DataRow> iteratorByKey() throws SecurityViolationException, SDOException {
        assertReadAccess();
        cloneReturnData();

        return (rowArray != null ? rowArray.iteratorByKey() : null);
    }

    /**
     * Returns the row count.
     *
     * @return the number of rows in the internal RowArray or 0 if no RowArray is set.
     */
    public int size() throws SecurityViolationException {
        assertReadAccess();

        return (rowArray != null ? rowArray.size() : 0);
    }

    public void clear() throws SecurityViolationException {
        assertWriteAccess();

        if (rowArray != null) {
            cloneDataSafe();
            rowArray.clear();
        }
    }

    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException {
        return getRowArray();
    }

    @Override
    protected void doCloneReturnData() {
        if (rowArray != null) {
            // Replaces the field instead of copying the returned value, so a reference handed out
            // earlier keeps pointing at the old array and changes made through it no longer reach
            // this event.
            rowArray = rowArray.clone();
        }
    }

    /**
     * The match patter used to validate and extract a value from the SDR path.
     */
    private static final Pattern PATTERN = Pattern.compile("(?://row\\[([^\\[]+)\\]/(.+))");

    /**
     * Pattern used to check if an SDR path includes column id.
     */
    private static final Pattern COLUMN_PATTERN = Pattern.compile("(?:column\\[(\\d+)\\])");

    /**
     * Helper method used to perform binding. Extract a column descriptor from a metadata.
     * <p/>
     * SDR path consists of two parts:
     * <pre>
     *   1. Row selection via having condition of the key column value.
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
        // Throws NullPointerException if no row array has been set and the path matches; a path
        // that does not match returns null without touching rowArray.
        final Matcher matcher = PATTERN.matcher(sdrPath);

        if (matcher.matches()) {
            final String column = matcher.group(2);

            final Matcher columnMatcher = COLUMN_PATTERN.matcher(column);
            if (columnMatcher.matches()) {
                return rowArray.getMetaData()
                               .getColumnDescriptor(Integer.parseInt(columnMatcher.group(1)));
            } else {
                return rowArray.getMetaData().getColumnDescriptor(column);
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
                // A null result is skipped, so the property keeps any earlier value whether the
                // path did not match, the lookup failed or the column is really null.
                final Object value = extractValueFromRowSet(annotation.getSDRPath());

                if (value != null) {
                    setAnnotatedProperty(annotation.getPropertyName(), value);
                }
            }
        }
    }

    protected Object extractValueFromRowSet(final String sdrPath) {
        try {
            final Matcher matcher = PATTERN.matcher(sdrPath);
            if (matcher.matches()) {
                final String rowIndex = matcher.group(1);
                final String column = matcher.group(2);

                final Matcher columnMatcher = COLUMN_PATTERN.matcher(column);

                // Find the key field name and its actual object type
                final int[] keyFieldIndex = rowArray.getMetaData().getKeyColumnsIndices();
                if (keyFieldIndex == null || keyFieldIndex.length != 1) {
                    // No key or a composite key
                    return Object.class;
                } else {
                    final String fieldName = rowArray.getMetaData()
                                                     .getColumnName(keyFieldIndex[0]);
                    if (fieldName == null) {
                        return null;
                    } else {
                        final ColumnDescriptor columnDesc = rowArray.getMetaData()
                                                                    .getColumnDescriptor(fieldName);

                        if (columnMatcher.matches()) {
                            // Use given row identifier to retrieve the row
                            final DataRow rowToUse = rowArray.getRowByKey(translateKeyIntoRealType(rowIndex, columnDesc.getTypeClass()));

                            // If no row has this key, the result of getRowByKey is used as is; a
                            // null here ends in NullPointerException, which is not caught.
                            return rowToUse.getColumn(Integer.parseInt(columnMatcher.group(1)));
                        } else {
                            // Use given row identifier to retrieve the row
                            final DataRow rowToUse = rowArray.getRowByKey(translateKeyIntoRealType(rowIndex, columnDesc.getTypeClass()));

                            // Extract the requested column
                            final int columnIndex = rowArray.getMetaData().findColumn(column);

                            return rowToUse.getColumn(columnIndex);
                        }
                    }
                }
            }
        } catch (MetaDataException error){
            return null;
        } catch (RowException error){
            return null;
        }
        return null;
    }

    /**
     * Maps key text to the boxed type named by clazz, e.g. "42" with Integer.class gives Integer
     * 42. Boolean.parseBoolean gives false for any text other than "true" in any case. Other
     * types, such as dates, give null.
     */
    protected Object translateKeyIntoRealType(String keyValue, Class clazz) {
        if (clazz.equals(String.class)) {
            return keyValue;
        } else if (clazz.equals(Byte.class)) {
            return Byte.parseByte(keyValue) ;
        } else if (clazz.equals(Boolean.class)) {
            return Boolean.parseBoolean(keyValue);
        } else if (clazz.equals(Short.class)) {
            return Short.parseShort(keyValue);
        } else if (clazz.equals(Integer.class)) {
            return Integer.parseInt(keyValue);
        } else if (clazz.equals(Long.class)) {
            return Long.parseLong(keyValue);
        } else if (clazz.equals(Float.class)) {
            return Float.parseFloat(keyValue);
        } else if (clazz.equals(Double.class)) {
            return Double.parseDouble(keyValue);
        } else if (clazz.equals(BigDecimal.class)) {
            return new BigDecimal(keyValue);
        }
        return null;
    }

    /**
     * The internal data field.
     */
    protected RowArray rowArray = null;

    /**
     * Checks two row array events for equality, that is the base event
     * state and the internal row arrays are equal.
     *
     * @param other The object to check equality with.
     *
     * @return The equality of the two objects.
     */
    @Override
    public boolean equals(final Object other) {
        // Two events with no row array compare equal on this field; whatever else equality needs
        // comes from super.equals.
        return (
            this == other || (
                other instanceof RowArrayEvent &&
                super.equals(other) &&
                SDOUtils.equals(rowArray, ((RowArrayEvent) other).rowArray)
            )
        );
    }
}
