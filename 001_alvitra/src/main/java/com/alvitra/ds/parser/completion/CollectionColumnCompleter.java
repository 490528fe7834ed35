/*
 * Completes column names of a table or collection, and can limit them to the columns a grantee may
 * select. The constructors only decide which column list is stored. complete filters that list by
 * prefix, builds a DSLCompletion, and attaches a typed COLUMN suggestion to each match.
 */
package com.alvitra.ds.parser.completion;

import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TypedParameterSuggestion;

import java.util.ArrayList;
import java.util.List;

public class CollectionColumnCompleter implements PrefixCompleter {
    /**
     * Ordered list of ColumnSchema values keyed by name. It is either the table's own list or a
     * filtered copy built by the grantee constructor.
     */
    private HashMappedList columns;

    public CollectionColumnCompleter(Collection collection, Grantee grantee) {
        this(collection.getBaseTable());

        // A null allowed set leaves every column visible. Otherwise only columns whose object name
        // is in the set are kept, in their original order.
        OrderedHashSet allowedColumnSet = grantee.getSelectColumnSet(collection.getBaseTable());
        if (allowedColumnSet != null) {
            HashMappedList allowedColumnList = new HashMappedList();
            for (Iterator iter = columns.values().iterator(); iter.hasNext(); ) {
                ColumnSchema columnSchema = (ColumnSchema) iter.next();
                if (allowedColumnSet.contains(columnSchema.getObjectName())) {
                    allowedColumnList.add(columnSchema.getNameString(), columnSchema);
                }
            }
            columns = allowedColumnList;
        }
    }
    public CollectionColumnCompleter(Collection collection) {
        this(collection.getBaseTable());
    }
    public CollectionColumnCompleter(Table table) {
        this.columns = table.columnList;
    }
    public CollectionColumnCompleter(HashMappedList columns) {
        this.columns = columns;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        List<String> columnNames = new ArrayList<>();
        for(int i = 0; i < columns.size(); i++) {
            String name = ((ColumnSchema)columns.get(i)).getObjectName().name;
            // A null prefix matches every column; the test is a case-sensitive startsWith on the
            // object name.
            if(prefix != null && !name.startsWith(prefix))
                continue;
            columnNames.add(name);
        }
        // When buildPrefixAndCompletion returns null, the method returns null without adding any
        // suggestions.
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, columnNames);

        if(completion != null) {
            for (String columnName : columnNames) {
                // Each match is looked up again by name to read its data type, which is shown
                // through SQLFunctionMetaData.getTypeName.
                ColumnSchema column = (ColumnSchema) columns.get(columnName);
                completion.addSuggestion(
                        new TypedParameterSuggestion(columnName,
                                SQLFunctionsMetaData.SQLFunctionMetaData.getTypeName(column.dataType),
                                SuggestionGroup.COLUMN
                        ).setOffset(prefix)
                );
            }

            // Suggestions are compressed first and then, if only one is left, it is moved into the
            // completion text itself.
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }

        return completion;
    }
}
