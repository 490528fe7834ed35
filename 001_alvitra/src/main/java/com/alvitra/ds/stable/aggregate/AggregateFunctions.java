/*
 * Holds the named summary functions as public static constants, each an anonymous subclass that
 * reduces a column's shown rows to one number. The numeric functions gather their input through
 * values, which walks the column's selection and keeps only the non-missing rows as doubles. The
 * time functions use longValues instead. sum, min and max also have a decimal form that works on
 * raw unscaled longs taken from unscaledValues with an explicit selection. listAggregateFunctions
 * finds the constants by reflection, so a new public static field of an AggregateFunction type is
 * listed with no other change, and its field name becomes the listed name.
 */
package com.alvitra.ds.stable.aggregate;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnType;
import com.alvitra.ds.stable.columns.DecimalColumn;
import com.alvitra.ds.stable.columns.DecimalColumnImpl;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.utils.Selection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The aggregate functions of summarize. Each is a public static field, and the field name is the
 * function name used in RPL. Missing values are skipped; a function over no values gives NaN,
 * except count and sum, which give 0.
 */
public class AggregateFunctions {

    public static final AggregateFunction count = new AggregateFunction("count") {

        @Override
        public double summarize(Column column) {
            // Subtracts the missing count from the row count without walking the selection, so 10
            // rows with 3 missing give 7.
            return column.size() - column.countMissing();
        }

        @Override
        public String syntax() {
            return "<Column>";
        }

        @Override
        public boolean isCompatibleWith(ColumnType columnType) {
            // Accepts every column type, because counting needs no numeric reading of the values.
            return true;
        }
    };

    public static final NumericDecimalAggregateFunction sum = new NumericDecimalAggregateFunction("sum") {

        @Override
        public double summarize(Column column) {
            // Starts at 0, so a column with no usable values sums to 0 rather than NaN.
            double result = 0;
            for (double value : values(column)) {
                result += value;
            }
            return result;
        }

        @Override
        public long summarize(DecimalColumn column, Selection selection) {
            // Adds raw unscaled longs, so no precision is lost. At scale 2, the values 1.25 and
            // 2.50 are stored as 125 and 250 and sum to 375, which reads back as 3.75.
            long result = 0;
            for (long value : unscaledValues(column, selection)) {
                result += value;
            }
            return result;
        }
    };

    public static final NumericDecimalAggregateFunction min = new NumericDecimalAggregateFunction("min") {

        @Override
        public double summarize(Column column) {
            return Arrays.stream(values(column)).min().orElse(Double.NaN);
        }

        @Override
        public long summarize(DecimalColumn column, Selection selection) {
            // With no non-missing rows a long result cannot be NaN, so the decimal column's
            // missing marker is returned instead.
            return Arrays.stream(unscaledValues(column, selection)).min().orElse(DecimalColumnImpl.MISSING_VALUE);
        }
    };

    public static final NumericDecimalAggregateFunction max = new NumericDecimalAggregateFunction("max") {

        @Override
        public double summarize(Column column) {
            return Arrays.stream(values(column)).max().orElse(Double.NaN);
        }

        @Override
        public long summarize(DecimalColumn column, Selection selection) {
            // Falls back to the same missing marker as min when no row is present.
            return Arrays.stream(unscaledValues(column, selection)).max().orElse(DecimalColumnImpl.MISSING_VALUE);
        }
    };

    public static final NumericAggregateFunction mean = new NumericAggregateFunction("mean") {

        @Override
        public double summarize(Column column) {
            // Divides by the number of non-missing values only, so missing rows do not pull the
            // mean towards zero.
            return Arrays.stream(values(column)).average().orElse(Double.NaN);
        }
    };

    public static final NumericAggregateFunction median = new NumericAggregateFunction("median") {

        @Override
        public double summarize(Column column) {
            // values returns a new array from copyOf, so sorting it in place leaves the column
            // untouched.
            double[] values = values(column);
            if (values.length == 0) {
                return Double.NaN;
            }
            Arrays.sort(values);
            // An odd count takes the middle element and an even count averages the two central
            // ones. [5, 1, 3] sorts to [1, 3, 5] and gives 3, while [3, 1, 2, 4] sorts to [1, 2,
            // 3, 4] and gives (2 + 3) / 2 = 2.5.
            int middle = values.length / 2;
            return values.length % 2 == 1 ? values[middle] : (values[middle - 1] + values[middle]) / 2;
        }
    };

    /**
     * The sample variance, which needs at least two values.
     */
    public static final NumericAggregateFunction variance = new NumericAggregateFunction("variance") {

        @Override
        public double summarize(Column column) {
            return sampleVariance(values(column));
        }
    };

    /**
     * The sample standard deviation, which needs at least two values.
     */
    public static final NumericAggregateFunction stdDev = new NumericAggregateFunction("stdDev") {

        @Override
        public double summarize(Column column) {
            return Math.sqrt(sampleVariance(values(column)));
        }
    };

    public static final StringAggregateFunction countUnique = new StringAggregateFunction("countUnique") {

        @Override
        public double summarize(Column column) {
            // Values are compared by their string form, so repeats count once, and missing rows
            // are left out rather than counted as one more value.
            Set<String> values = new HashSet<>();
            IntIterator iterator = column.getSelection().iterator();
            while (iterator.hasNext()) {
                int row = iterator.nextInt();
                if (!column.isMissing(row)) {
                    values.add(column.getString(row));
                }
            }
            return values.size();
        }
    };

    /**
     * The earliest time, in milliseconds of the day.
     */
    public static final TimeAggregateFunction earliest = new TimeAggregateFunction("earliest") {

        @Override
        public double summarize(Column column) {
            // longValues widens each stored long to double, so an empty stream can fall back to
            // NaN like the numeric functions.
            return Arrays.stream(longValues(column)).min().orElse(Double.NaN);
        }
    };

    /**
     * The latest time, in milliseconds of the day.
     */
    public static final TimeAggregateFunction latest = new TimeAggregateFunction("latest") {

        @Override
        public double summarize(Column column) {
            return Arrays.stream(longValues(column)).max().orElse(Double.NaN);
        }
    };

    private AggregateFunctions() {
    }

    /**
     * The values of the shown rows that are not missing.
     */
    private static double[] values(Column column) {
        // The buffer is sized by column.size() and then cut by copyOf to the number of kept
        // values. The result length therefore equals the non-missing count among the selected
        // rows.
        double[] values = new double[column.size()];
        int count = 0;
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (!column.isMissing(row)) {
                values[count++] = column.getDouble(row);
            }
        }
        return Arrays.copyOf(values, count);
    }

    private static double[] longValues(Column column) {
        double[] values = new double[column.size()];
        int count = 0;
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (!column.isMissing(row)) {
                // Reads getLong rather than getDouble, then widens the long to double for the time
                // functions.
                values[count++] = column.getLong(row);
            }
        }
        return Arrays.copyOf(values, count);
    }

    /**
     * Unlike values, this walks the given selection rather than the column's own, and it reads the
     * raw unscaled long from the backing data instead of a scaled double.
     */
    private static long[] unscaledValues(DecimalColumn column, Selection selection) {
        long[] values = new long[selection.size()];
        int count = 0;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (!column.isMissing(row)) {
                values[count++] = column.data().getLong(row);
            }
        }
        return Arrays.copyOf(values, count);
    }

    private static double sampleVariance(double[] values) {
        // Fewer than two values give NaN, because the sample formula divides by n - 1.
        if (values.length < 2) {
            return Double.NaN;
        }
        double mean = Arrays.stream(values).average().orElse(Double.NaN);
        double squares = 0;
        for (double value : values) {
            squares += (value - mean) * (value - mean);
        }
        // For [2, 4, 6] the mean is 4 and the squared deviations sum to 8, so the variance is 8 /
        // 2 = 4 and stdDev gives 2.
        return squares / (values.length - 1);
    }

    /**
     * Lists the functions in declaration order.
     */
    public static List<AggregateFunctionInfo> listAggregateFunctions() {
        List<AggregateFunctionInfo> result = new ArrayList<>();
        for (Field field : AggregateFunctions.class.getDeclaredFields()) {
            // Keeps only public static fields whose declared type is AggregateFunction or a
            // subtype, so any other field is skipped. field.get(null) needs no instance because
            // these fields are static.
            if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers())
                    && AggregateFunction.class.isAssignableFrom(field.getType())) {
                try {
                    result.add(new AggregateFunctionInfo(field.getName(), (AggregateFunction) field.get(null)));
                } catch (IllegalAccessException exception) {
                    // Wraps the checked reflection exception so the method needs no throws clause.
                    throw new IllegalStateException(exception);
                }
            }
        }
        return result;
    }

    /**
     * The name and argument syntax of a function, for completion.
     */
    public static class AggregateFunctionInfo {

        private final String name;
        private final AggregateFunction function;

        public AggregateFunctionInfo(String name, AggregateFunction function) {
            this.name = name;
            this.function = function;
        }

        public String name() {
            return name;
        }

        public String syntax() {
            // Delegates to the wrapped function, so the listing shows that function's own syntax
            // text, such as "<Column>" for count.
            return function.syntax();
        }

        public AggregateFunction function() {
            return function;
        }
    }
}
