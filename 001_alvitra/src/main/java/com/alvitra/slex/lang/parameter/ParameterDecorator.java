/*
 * Wraps one SyntaxParameter and forwards the calls it declares to it, so a subclass can override
 * chosen methods and inherit the rest. Reads go straight to the wrapped parameter, which holds all
 * the state. Setters change the wrapped parameter and return a value typed as T for call chaining.
 * Methods not overridden here, such as isAlwaysComplete, keep the interface default instead of
 * being forwarded.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

/**
 * Decorator pattern implementation for <code>SyntaxParameter</code> interface.<br>
 */
public class ParameterDecorator<T> implements SyntaxParameter<T> {

	/**
	 * The wrapped parameter that every method here reads or changes; the decorator keeps no state
	 * of its own.
	 */
	SyntaxParameter<?> parameter;
	
	/**
	 * Package-private, so decorators are built only inside this package or by subclasses; a null
	 * argument is stored and fails with a NullPointerException on the first forwarded call.
	 */
	ParameterDecorator(SyntaxParameter<?> parameter) {
		this.parameter = parameter;
	}

	public String getSyntax() {
		return parameter.getSyntax();
	}

	public String getSyntaxName() {
		return parameter.getSyntaxName();
	}

	/**
	 * The cast to T is unchecked because of erasure, so a wrong T surfaces as a ClassCastException
	 * at the caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public T setName(String name) {
		parameter.setName(name);
		return (T) this;
	}

	public String getName() {
		return parameter.getName();
	}

	@SuppressWarnings("unchecked")
	public T  setDescription(String description) {
		parameter.setDescription(description);
		return (T) this;
	}

	public String getDescription() {
		return parameter.getDescription();
	}

	@SuppressWarnings("unchecked")
	public T setSyntaxDescription(String syntaxDescription) {
		parameter.setSyntaxDescription(syntaxDescription);
		return (T) this;
	}

	public String getSyntaxDescription() {
		return parameter.getSyntaxDescription();
	}


	@SuppressWarnings("unchecked")
	public T setValueValidator(ParameterValueValidator valueValidator) {
		parameter.setValueValidator(valueValidator);
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setValueValidator(ParameterValueValidator valueValidator, boolean throwOnValidationFailed) {
		parameter.setValueValidator(valueValidator, throwOnValidationFailed);
		return (T) this;
	}

	public ParameterValueValidator getValueValidator() {
		return parameter.getValueValidator();
	}

	public StatementValue parse(StatementValueList statement, ScriptParser scriptParser) throws DSLSyntaxValidationException {
		return parameter.parse(statement, scriptParser);
	}

	@SuppressWarnings("unchecked")
	public T setPrefix(String name) {
		parameter.setPrefix(name);
		return (T) this;
	}

	public String getPrefix() {
		return parameter.getPrefix();
	}

	@Override
	public boolean isRequired() {
		return parameter.isRequired();
	}
	
	/**
	 * Unlike setName, this returns the wrapped parameter's own setter result cast to T, not this
	 * decorator, so calls chained after it act on whatever that setter returned.
	 */
	@SuppressWarnings("unchecked")
	public T setRequired(boolean required) {
		return (T) parameter.setRequired(required);
	}
	
	public Character getStartDelimiter() {
		return parameter.getStartDelimiter();
	}

	public Character getEndDelimiter() {
		return parameter.getEndDelimiter();
	}

	@SuppressWarnings("unchecked")
	public T setEndDelimiterToCommandEnd() {
		return (T) parameter.setEndDelimiterToCommandEnd();
	}

	public boolean isEndDelimiterToCommandEnd() {
		return parameter.isEndDelimiterToCommandEnd();
	}

	public String getSyntax(boolean isFull) {
		return parameter.getSyntax(isFull);
	}
	
	public String getFullSyntax() {
		return parameter.getFullSyntax();
	}
	
	@SuppressWarnings("unchecked")
	public T setCompactSyntax(String compactSyntax) {
		return (T) parameter.setCompactSyntax(compactSyntax);
	}
	
	public TrieNode buildTrie(TrieNode trieNo) {
		return parameter.buildTrie(trieNo);
	}
	
	/**
	 * Set completion adviser for this parameter.
	 * 
	 * @param completionAdviser - completion advice
	 */
	@SuppressWarnings("unchecked")
	public T setCompletionAdviser(CompletionAdviser<?> completionAdviser) {
		return (T) parameter.setCompletionAdviser(completionAdviser);
	}

	/**
	 * Follows the same return rule as setRequired, as do setEndDelimiterToCommandEnd,
	 * setCompactSyntax and setCompletionAdviser.
	 */
	@SuppressWarnings("unchecked")
	public T setCompleter(ScriptCompleter<?> completer) {
		return (T) parameter.setCompleter(completer);
	}
	@Override
	public boolean isCompletionable() {
		return parameter.isCompletionable();
	}
	
	/**
	 * Completion is fully delegated; the executor and session are passed on unchanged.
	 */
	public DSLCompletion complete(String script, String stringBefore, Object executor, MFSession session) {
		return parameter.complete(script, stringBefore, executor, session);
	}
	
}
