/*
 * Suggests the column names of one row that start with the prefix, each shown with its type name.
 * A missing row or missing row metadata yields null rather than a completion.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.evtrigger.function.SemanticTypeLookupContext;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TypedParameterSuggestion;

import java.util.List;
import java.util.stream.Collectors;

/**
 * RowColumnCompleter
 * Completes column names for given row
 *
 */
public class RowColumnCompleter implements PrefixCompleter {

    private Row row;
    private SemanticTypeLookupContext context;

    public RowColumnCompleter(Row row, SemanticTypeLookupContext context) {
        this.row = row;
        this.context = context;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        // A null row and null metadata both give null, the same result callers get when nothing
        // can be completed.
        if (row == null) {
            // If no row, return nothing
            return null;
        }

        // Collect columns matching prefix from row meta
        RowMetaData rowMetaData = row.getMeta();
        if (rowMetaData == null) {
            return null;
        }
        List<ColumnDescriptor> matchedColumns = rowMetaData.getColumnDescriptors()
                .stream()
                .filter(c -> c.getName().startsWith(prefix))
                .collect(Collectors.toList());

        // The completion text is derived from all column names of the row, while suggestions are
        // added below only for the columns matching the prefix.
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, rowMetaData.getColumnNames());
        if (completion != null) {
            // Each suggestion carries the column's type name from its descriptor, and its offset
            // is set from the prefix.
            for (ColumnDescriptor column : matchedColumns) {
                completion.addSuggestion(
                        new TypedParameterSuggestion(column.getName(), column.getTypeName(), SuggestionGroup.COLUMN)
                                .setOffset(prefix));
            }

            // Check if only one was found and if so, move it to completion to save an "enter"
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }
        return completion;
    }
}
