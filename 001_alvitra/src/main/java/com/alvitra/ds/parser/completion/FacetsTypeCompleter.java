package com.alvitra.ds.parser.completion;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.types.FacetsSchemaObject;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TypedParameterSuggestion;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Completes column names of a FACETS schema, with each column's type definition.
 */
public class FacetsTypeCompleter implements PrefixCompleter {

    private FacetsSchemaObject facetsSchemaObject;

    public FacetsTypeCompleter(FacetsSchemaObject facetsSchemaObject) {
        this.facetsSchemaObject = facetsSchemaObject;
    }

    /**
     * Checks for a match with column names and the prefix in the FACETS schema.
     *
     * @param prefix the prefix with which the column is relied upon
     * @return return found column names while preparing a complete DSL
     */
    @Override
    public DSLCompletion complete(String prefix) {
        // Getting column names through the prefix and adding them into "keysMap".
        // Else, just adding everything.
        Map<String, ColumnSchema> keysMap = facetsSchemaObject.getColumnsMap()
                .entrySet()
                .stream()
                .filter(v -> prefix == null || v.getKey().startsWith(prefix))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        // prepare a complete DSL based on the prefix and completion values
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, new ArrayList<>(keysMap.keySet()));

        if (completion != null) {
            // For every column a suggestion with its quoted name and type is added
            for (ColumnSchema column : keysMap.values()) {
                // The suggested text is the quoted name if quoting is needed, while matching used
                // the raw map key.
                completion.addSuggestion(new TypedParameterSuggestion(
                        NameManager.quoteNameIfNeeded(column.getObjectName().getNameString()),
                        column.dataType.getTypeDefinition(),
                        SuggestionGroup.ELEMENT).setOffset(prefix));
            }
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }
        return completion;
    }

}
