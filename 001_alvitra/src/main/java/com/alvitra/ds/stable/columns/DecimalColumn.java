package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.Selection;

import java.math.BigDecimal;

/**
 * Column of decimal values with a fixed precision and scale, each stored as a long unscaled value
 * (12.34 at scale 2 is stored as 1234). The comparison filters skip missing rows.
 */
public interface DecimalColumn extends Column {

    /**
     * Creates a column of the largest allowed precision.
     */
    static DecimalColumn create(String name, int scale) {
        return new DecimalColumnImpl(name, DecimalColumnUtils.MAX_ALLOWED_PRECISION, scale);
    }

    static DecimalColumn create(String name, int precision, int scale) {
        return new DecimalColumnImpl(name, precision, scale);
    }

    static DecimalColumn create(ColumnMetadata metadata) {
        return new DecimalColumnImpl(metadata);
    }

    /**
     * Appends an unscaled value given in valueScale, rescaled to this column's scale.
     */
    void append(long value, int valueScale);

    void append(BigDecimal value);

    void set(int row, BigDecimal value);

    /**
     * Returns the value, or null for a missing row.
     */
    BigDecimal get(int row);

    /**
     * Returns the live unscaled storage, so writes to it bypass the change notifications.
     */
    LongArrayList data();

    @Override
    DecimalColumn emptyCopy();

    @Override
    DecimalColumn emptyCopy(int rowSize);

    @Override
    DecimalColumn copy();

    /**
     * The predicates see unscaled values.
     */
    default Selection select(LongPredicate predicate) {
        return select(predicate, getSelection());
    }

    Selection select(LongPredicate predicate, Selection selection);

    default Selection select(LongBiPredicate predicate, long unscaledValue) {
        return select(predicate, unscaledValue, getSelection());
    }

    Selection select(LongBiPredicate predicate, long unscaledValue, Selection selection);

    @RPLMethod(description = "Filters rows equal to the value.")
    @IsMethod
    default Selection isEqualTo(BigDecimal value) {
        return select(LongColumnImpl.isEqualTo, DecimalColumnUtils.convertToLongInScale(value, getScale()));
    }

    @RPLMethod(description = "Filters rows not equal to the value.")
    @IsMethod
    default Selection isNotEqualTo(BigDecimal value) {
        return select(LongColumnImpl.isNotEqualTo, DecimalColumnUtils.convertToLongInScale(value, getScale()));
    }

    @RPLMethod(description = "Filters rows greater than the value.")
    @IsMethod
    default Selection isGreaterThan(BigDecimal value) {
        return select(LongColumnImpl.isGreaterThan, DecimalColumnUtils.convertToLongInScale(value, getScale()));
    }

    @RPLMethod(description = "Filters rows greater than or equal to the value.")
    @IsMethod
    default Selection isGreaterThanOrEqualTo(BigDecimal value) {
        return select(LongColumnImpl.isGreaterThanOrEqualTo, DecimalColumnUtils.convertToLongInScale(value, getScale()));
    }

    @RPLMethod(description = "Filters rows less than the value.")
    @IsMethod
    default Selection isLessThan(BigDecimal value) {
        return select(LongColumnImpl.isLessThan, DecimalColumnUtils.convertToLongInScale(value, getScale()));
    }

    @RPLMethod(description = "Filters rows less than or equal to the value.")
    @IsMethod
    default Selection isLessThanOrEqualTo(BigDecimal value) {
        return select(LongColumnImpl.isLessThanOrEqualTo, DecimalColumnUtils.convertToLongInScale(value, getScale()));
    }
}
