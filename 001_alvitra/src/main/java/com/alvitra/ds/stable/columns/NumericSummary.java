/*
 * Computes the summary of a numeric column in one pass over its current selection, skipping
 * missing rows and reading the rest as doubles for the minimum, maximum and mean. The results go
 * into a new two-column table of measure names and their text values, while Count and Missing come
 * from the column's own methods rather than the loop.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;

/**
 * Builds the summary table of a numeric column: count, missing count, minimum, maximum and mean
 * of its shown rows.
 */
final class NumericSummary {

    private NumericSummary() {
    }

    static SnapshotTable summarize(Column column) {
        int count = 0;
        // NaN is left as the result when no row has a value, so an empty or all-missing selection
        // shows NaN for Min, Max and Mean.
        double min = Double.NaN;
        double max = Double.NaN;
        double sum = 0;
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (!column.isMissing(row)) {
                double value = column.getDouble(row);
                // The first value seeds min and max, since comparing against the NaN start with
                // Math.min would keep NaN.
                min = count == 0 ? value : Math.min(min, value);
                max = count == 0 ? value : Math.max(max, value);
                sum += value;
                count++;
            }
        }

        SnapshotTable table = SnapshotTable.create("Column: " + column.name());
        CategoryColumn measure = CategoryColumn.create("Measure");
        CategoryColumn value = CategoryColumn.create("Value");
        table.addColumn(measure);
        table.addColumn(value);

        measure.append("Count");
        // Count is taken from column.size(), not from the loop counter, which only feeds the mean.
        value.append(String.valueOf(column.size()));
        measure.append("Missing");
        value.append(String.valueOf(column.countMissing()));
        measure.append("Min");
        value.append(String.valueOf(min));
        measure.append("Max");
        value.append(String.valueOf(max));
        measure.append("Mean");
        // The guard avoids dividing by zero when no row has a value; e.g. values 2, 4 and a
        // missing row give a mean of 3.0.
        value.append(String.valueOf(count > 0 ? sum / count : Double.NaN));
        return table;
    }
}
