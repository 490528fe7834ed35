/*
 * Completes the names of variables visible in a session and pairs each one with an SQL type name
 * for display. complete reads the compound statement's range variables when one is active and the
 * session-level ones otherwise. It collects the names that match the prefix, builds a completion
 * from them, then attaches one typed suggestion for each name.
 */
package com.alvitra.ds.parser.completion;

import org.hsqldb.lib.HashMappedList;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData;
import com.alvitra.ds.session.Session;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TypedParameterSuggestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableCompleter implements PrefixCompleter {
    public static enum VariableScope {
        ALL, PARAMETERS
    }

    private Session session;
    /**
     * ALL lists every range, while PARAMETERS keeps only ranges of type 3.
     */
    private VariableScope scope;

    public VariableCompleter(Session session) {
        this(session, VariableScope.ALL);
    }

    public VariableCompleter(Session session, VariableScope scope) {
        this.session = session;
        this.scope = scope;
    }

    /**
     * Gets a suggestion list of session variables starting with the specified prefix.
     *
     * @param prefix the prefix.
     * @return the {@link DSLCompletion} instance.
     */
    @Override
    public DSLCompletion complete(String prefix) {

        RangeVariable[] vars = null;
        // An active compound statement context takes precedence, so session-level variables are
        // not offered inside it.
        if (session.sessionContext.compoundStatementContext != null) {
            vars = session.sessionContext.compoundStatementContext.getRangeVariables();
        } else {
            vars = session.sessionContext.sessionVariablesRange;
        }

        if (vars != null) {

            List<String> variableNames = new ArrayList<>();

            // The map keeps one entry per name, with the last type seen winning, while the name
            // list keeps every occurrence.
            Map<String, String> variableTypes = new HashMap<>();

            /*
             * For each range in the range variable
             */
            for (int i = 0; i < vars.length; i++) {
                // Null ranges and ranges without a variable list are skipped.
                if (vars[i] == null || vars[i].getVariables() == null) {
                    continue;
                }

                // range type 3 holds parameters
                if (this.scope == VariableScope.PARAMETERS && vars[i].rangeType != 3) {
                    continue;
                }

                // range type 2 represents a row variable
                if (vars[i].rangeType == 2 && vars[i].getTableAlias() != null) {
                    // A row variable is offered by its table alias with type ROW; its individual
                    // columns are not listed, and no prefix test is applied here.
                    String variableName = vars[i].getTableAlias().getNameString();
                    variableNames.add(variableName);
                    variableTypes.put(variableName, "ROW");
                    continue;
                }


                HashMappedList variables = vars[i].getVariables();

                /*
                 * Get variables for each range
                 */
                for (int j = 0; j < variables.size(); j++) {
                    // Each entry of the variable list is treated as a column schema.
                    ColumnSchema variable = (ColumnSchema) variables.get(j);
                    String variableName = variable.getNameString();

                    if (prefix == null || variableName.startsWith(prefix)) {
                        variableNames.add(variableName);
                        // The type shown is the name that SQLFunctionsMetaData gives for the
                        // variable's data type.
                        variableTypes.put(variableName, SQLFunctionsMetaData.SQLFunctionMetaData.getTypeName(variable.getDataType()));
                    }

                }
            }

            // A null completion skips the suggestion step and is returned as is.
            DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, variableNames);

            if (completion != null) {
                for (Map.Entry<String, String> pair : variableTypes.entrySet()) {
                    // The prefix is tested again here because row aliases were added without a
                    // test.
                    if (prefix == null || pair.getKey().startsWith(prefix)) {
                        Suggestion suggestion = new TypedParameterSuggestion(pair.getKey(), pair.getValue(), SuggestionGroup.VARIABLE)
                                .setOffset(prefix);

                        completion.addSuggestion(suggestion);
                    }
                }

                // Runs only after every typed suggestion has been added.
                completion.checkAndCompress();

                completion.moveSingleSuggestionToCompletion();
            }
            return completion;
        }

        // Reached only when no range variable array is present.
        return null;
    }
}
