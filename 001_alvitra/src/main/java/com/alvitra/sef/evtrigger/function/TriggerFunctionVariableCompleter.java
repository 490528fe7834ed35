/*
 * Builds code-completion proposals from the variables visible through a `VariablePool` hierarchy.
 * It keeps the names that start with the prefix and builds a `DSLCompletion` from them. It then
 * adds one typed suggestion per name, carrying the variable's type name, before compressing the
 * result.
 */
package com.alvitra.sef.evtrigger.function;

import com.alvitra.sef.evtrigger.function.statement.Variable;
import com.alvitra.sef.evtrigger.function.statement.VariablePool;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TypedParameterSuggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link com.alvitra.slex.lang.completion.PrefixCompleter} implementation
 * which proposes {@link VariablePool} variables as parameters
 * matching the given prefix.
 */
public class TriggerFunctionVariableCompleter implements PrefixCompleter {
	private VariablePool variablePool;

	/**
	 * Constructs <code>TriggerFunctionVariableCompleter</code> completer for the given
	 * {@link VariablePool}.
	 *
	 * @param variablePool {@link VariablePool} to search for variables.
	 */
	public TriggerFunctionVariableCompleter(VariablePool variablePool) {
		this.variablePool = variablePool;
	}

	@Override
	public DSLCompletion complete(String prefix) {
		List<String> variableNames = new ArrayList<String>();
		for (Variable variable : this.variablePool.getAllHierarchyVariables()) {
			// A null or empty prefix matches every variable. Otherwise the match is
			// case-sensitive, so "cnt" matches "cntTotal" but not "CntTotal".
			if ((prefix == null) || (prefix.length() == 0) || (variable.getName().startsWith(prefix))) {
				variableNames.add(variable.getName());
			}
		}
		DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, variableNames);
		// When the builder returns null, no suggestions are added and null is returned to the
		// caller.
		if (completion != null) {
			for (String variableName : variableNames) {
				// The variable is looked up again by name to get its type name for display in the
				// suggestion.
				Suggestion suggestion =
					new TypedParameterSuggestion(variableName, this.variablePool.getVariable(variableName).getType().getName(), SuggestionGroup.VARIABLE).setOffset(prefix);
				completion.addSuggestion(suggestion);
			}
			completion.checkAndCompress();
			// Runs after compression, so it works on the reduced suggestion list.
			completion.moveSingleSuggestionToCompletion();
		}
		return completion;
	}
}
