package com.alvitra.ds.schema.sequence;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.store.ValuePool;

import java.math.BigDecimal;

/**
 * A sequence of numbers: a SEQUENCE of a dataspace or the generator of an identity column.
 * Each value is the previous one plus the increment; past the limit the sequence starts again
 * at the other end when it cycles, and fails otherwise.
 */
public class NumberSequence implements SchemaObject {

    public static final NumberSequence[] emptyArray = new NumberSequence[]{};

    private NameManager.ObjectName name;
    private Type                   dataType;
    private long                   startValue;
    private long                   increment;
    private long                   minValue;
    private long                   maxValue;
    private boolean                isCycle;
    private long                   currValue;
    private boolean                limitReached;
    private long                   changeTimestamp;

    /**
     * Creates a sequence of the given integral type, which starts with the given value and
     * runs between the limits of the type.
     */
    public NumberSequence(NameManager.ObjectName name, long startValue, long increment,
                          Type type) {

        this.name     = name;
        this.dataType = type;

        setDefaults();

        this.startValue = startValue;
        this.increment  = increment;
        this.currValue  = startValue;
    }

    private void setDefaults() {

        long min;
        long max;

        // the JDBC codes of TINYINT, SMALLINT, INTEGER and BIGINT; any other type, such as a
        // NUMERIC of scale 0, takes the limits of BIGINT
        switch (dataType.typeCode) {

            case -6 :
                min = Byte.MIN_VALUE;
                max = Byte.MAX_VALUE;
                break;

            case 5 :
                min = Short.MIN_VALUE;
                max = Short.MAX_VALUE;
                break;

            case 4 :
                min = Integer.MIN_VALUE;
                max = Integer.MAX_VALUE;
                break;

            default :
                min = Long.MIN_VALUE;
                max = Long.MAX_VALUE;
                break;
        }

        minValue = min;
        maxValue = max;
    }

    public int getObjectType() {
        return SchemaObject.SEQUENCE;
    }

    public NameManager.ObjectName getObjectName() {
        return name;
    }

    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    public NameManager.ObjectName getCatalogName() {
        return null;
    }

    public Grantee getOwner() {
        return name.schema.owner;
    }

    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    /**
     * A sequence refers to no other object, so there is nothing to resolve.
     */
    public void compile(Session session, SchemaObject parentObject) {}

    public String getSQL() {
        return getSQL(name.getSchemaQualifiedStatementName());
    }

    /**
     * Returns CREATE SEQUENCE with the type, the start, the increment, the limits that differ
     * from the limits of the type and the cycle option.
     */
    public String getSQL(String statementName) {

        StringBuilder sb = new StringBuilder(128);

        sb.append("CREATE").append(' ').append("SEQUENCE").append(' ');
        sb.append(statementName).append(' ');
        sb.append("AS").append(' ').append(dataType.getNameString()).append(' ');
        sb.append("START").append(' ').append("WITH").append(' ').append(startValue);

        if (increment != 1) {
            sb.append(' ').append("INCREMENT").append(' ').append("BY").append(' ');
            sb.append(increment);
        }

        appendLimits(sb);

        return sb.toString();
    }

    /**
     * Returns the identity clause of a column that this sequence generates.
     */
    public String getSQLColumnDefinition() {

        StringBuilder sb = new StringBuilder(128);

        sb.append("GENERATED").append(' ');
        sb.append("BY DEFAULT");
        sb.append(' ').append("AS").append(' ').append("IDENTITY").append(' ');
        sb.append('(').append("START").append(' ').append("WITH").append(' ');
        sb.append(startValue);

        if (increment != 1) {
            sb.append(' ').append("INCREMENT").append(' ').append("BY").append(' ');
            sb.append(increment);
        }

        appendLimits(sb);
        sb.append(')');

        return sb.toString();
    }

    private void appendLimits(StringBuilder sb) {

        NumberSequence defaults = new NumberSequence(null, 0, 1, dataType);

        if (minValue != defaults.minValue) {
            sb.append(' ').append("MINVALUE").append(' ').append(minValue);
        }

        if (maxValue != defaults.maxValue) {
            sb.append(' ').append("MAXVALUE").append(' ').append(maxValue);
        }

        if (isCycle) {
            sb.append(' ').append("CYCLE");
        }
    }

    /**
     * Returns the statement that sets the sequence to the value it gives next.
     */
    public String getRestartSQL() {

        StringBuilder sb = new StringBuilder(128);

        sb.append("ALTER").append(' ').append("SEQUENCE").append(' ');
        sb.append(name.getSchemaQualifiedStatementName()).append(' ');
        sb.append("RESTART").append(' ').append("WITH").append(' ').append(peek());

        return sb.toString();
    }

    public long getChangeTimestamp() {
        return changeTimestamp;
    }

    public String getComment() {
        return name == null ? null
                            : name.comment;
    }

    public Type getDataType() {
        return dataType;
    }

    public synchronized long getStartValue() {
        return startValue;
    }

    public synchronized long getIncrement() {
        return increment;
    }

    public synchronized long getMinValue() {
        return minValue;
    }

    public synchronized long getMaxValue() {
        return maxValue;
    }

    public synchronized boolean isCycle() {
        return isCycle;
    }

    public synchronized boolean isLimitReached() {
        return limitReached;
    }

    /**
     * Returns the value that the sequence gives next, without using it.
     */
    public synchronized long peek() {
        return currValue;
    }

    /**
     * Returns the next value of the sequence as a value of its type.
     */
    public synchronized Object getValueObject() {
        return toValue(getValue());
    }

    /**
     * Returns the next value of the sequence and moves it on by the increment.
     */
    public synchronized long getValue() {

        if (limitReached) {
            throw com.alvitra.ds.error.Error.error(3403);
        }

        long value = currValue;
        long next  = value + increment;
        boolean overflow = increment > 0 ? next < value || next > maxValue
                                         : next > value || next < minValue;

        if (overflow) {
            if (isCycle) {
                next = increment > 0 ? minValue
                                     : maxValue;
            } else {
                limitReached = true;
            }
        }

        currValue = next;

        return value;
    }

    /**
     * Moves the sequence past a value that a user gave for its identity column, so that the
     * sequence does not give it again.
     */
    public synchronized void userUpdate(long value) {

        if (value == currValue) {
            getValue();

            return;
        }

        if (increment > 0 ? value > currValue
                          : value < currValue) {
            currValue = value;

            getValue();
        }
    }

    /**
     * Sets the value the sequence gives next, as a restart or the log does.
     */
    public synchronized void reset(long value) {

        if (value < minValue || value > maxValue) {
            throw com.alvitra.ds.error.Error.error(5597);
        }

        currValue    = value;
        limitReached = false;
    }

    /**
     * Starts the sequence again at its start value.
     */
    public synchronized void reset() {
        reset(startValue);
    }

    /**
     * Returns the given number as a value of the type of the sequence.
     */
    public Object toValue(long value) {

        switch (dataType.typeCode) {

            case -6 :
            case 5 :
            case 4 :
                return ValuePool.getInt((int) value);

            case -5 :
                return ValuePool.getLong(value);

            default :
                return ValuePool.getBigDecimal(BigDecimal.valueOf(value));
        }
    }

    public void setName(NameManager.ObjectName name) {
        this.name = name;
    }

}
