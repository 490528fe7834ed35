/*
 * Completes function names taken from the list FunctionCustom provides. Each matching name is
 * mapped to its metadata, and each metadata entry becomes a function suggestion, with a
 * description when the completer was built with that flag.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.ds.schema.procedure.FunctionCustom;
import com.alvitra.ds.schema.procedure.FunctionSQL;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FunctionSQLCompleter implements PrefixCompleter {

    /**
     * Passed to buildFunctionSuggestion for every entry. The no-argument constructor sets it to
     * false.
     */
    private boolean withDescription;

    public FunctionSQLCompleter() {
        this(false);
    }

    public FunctionSQLCompleter(boolean withDescription) {
        this.withDescription = withDescription;
    }

    /**
     * Custom metadata is preferred over SQL metadata for the same name. Names with neither are
     * dropped, as are entries whose visibility condition is not met for null arguments. For
     * example, a listed name with no custom metadata but with SQL metadata is kept using the SQL
     * entry.
     */
    @Override
    public DSLCompletion complete(String prefix) {

        // include both custom and sql functions
        List<SQLFunctionsMetaData.SQLFunctionMetaData> allAllowedFunctions = FunctionCustom.listFunctions()
                .stream()
                // filter functions for prefix
                .filter(f -> prefix == null || f.startsWith(prefix))
                // transform into meta data; meta data for custom functions overwrites meta data of corresponding sql functions
                .map(f ->
                        FunctionCustom.getFunctionMetaData(f) != null ?
                        FunctionCustom.getFunctionMetaData(f) :
                        FunctionSQL.getFunctionMetaData(f)
                )
                // filter unsupported functions
                .filter(Objects::nonNull)
                // filter functions of unsupported visibility scopes
                .filter(m -> m.getOperationVisibleCondition() == null || m.getOperationVisibleCondition().isVisible(null, null))
                .collect(Collectors.toList());

        // The names passed here are the metadata names, not the listed names. They are taken in
        // the same order as the suggestions added below.
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(
                prefix,
                allAllowedFunctions
                        .stream()
                        .map(i -> i.getName())
                        .collect(Collectors.toList())
        );
        if (completion != null) {

            // Each metadata entry builds its own suggestion, offset by the typed prefix.
            allAllowedFunctions.forEach(metaData -> {
                completion.addSuggestion(
                        metaData
                                .buildFunctionSuggestion(withDescription)
                                .setOffset(prefix)
                );
            });
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }
        return completion;
    }
}
