/*
 * Parses a bracketed, comma-separated list in which each element is read by the same ordered
 * parameters, optionally split by a delimiter modifier, and adds the elements to the statement as
 * one set value. A fresh ScriptParser reads the bracket content and another reads each element, so
 * element parsing works on its own parser rather than the outer one. Parameters must be added
 * before parse runs.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.omf.json.utils.MemoryRefStack;
import com.alvitra.slex.lang.DSLDefinitionException;
import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidator;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.SyntaxToken;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Parameter container class.<br>
 * The SetParameter is used to provide parameter sequence repetition for the parser.<br>
 * The set is enclosed in round brackets and contains comma separated elements, each element is parsed
 * with the same sequence of parameters, optionally separated by a delimiter modifier.<br>
 *  
 */
public class SetParameter extends AbstractParameter<SetParameter> {

	/**
	 * Element parameters in parse order, created lazily by addParameter.
	 */
	private List<AbstractParameter<?>> parameters;
	
	/**
	 * Optional modifier parsed between consecutive parameters of an element, never after the last
	 * one.
	 */
	private Modifier delimiter;
	
	/**
	 * Set ignoreQuotes flag to the parser.
	 */
	private boolean ignoreQuotes;

	/**
	 * Constructor.
	 * 
	 * @param syntaxName - syntax name, used in script.
	 */
	public SetParameter(String syntaxName) {
		super(syntaxName);
	}

	/**
	 * Constructor.
	 * 
	 * @param syntaxName - syntax name, used in script.
	 * @param parameters - list of syntax tokens composing the set.
	 */
	public SetParameter(String syntaxName, AbstractParameter<?> ... parameters) {
		super(syntaxName);
		for (AbstractParameter<?> p : parameters) {
			addParameter(p);
		}
	}
	
	/**
	 * Add a syntax token to the set.
	 * 
	 * @param parameter - parameter to add.
	 * @return the set parameter.
	 */
	public SetParameter addParameter(AbstractParameter<?> parameter) {
		if (parameters == null) {
			parameters = new ArrayList<AbstractParameter<?>>();
		}
		parameters.add(parameter);
		return this;
	}

	/**
	 * Set the delimiter modifier between the parameters of an element.
	 * 
	 * @param delimiter - delimiter modifier.
	 * @return the set parameter.
	 */
	public SetParameter setDelimiter(Modifier delimiter) {
		this.delimiter = delimiter;
		return this;
	}

	/**
	 * Collects the value of elementName from each element of the named set, in element order; when
	 * the set is not present, it returns a new empty list.
	 */
	public static List<String> getValue(StatementValueList list, String setName, String elementName) {
		StatementSetValue set = list.getSet(setName);
		if (set.isPresent()) {
			return IntStream.range(0, set.size())
				.mapToObj(i -> set.getElement(i).getParameter(elementName).getValue())
				.collect(Collectors.toList());
		}
		return new ArrayList<String>();
	}
	
	@Override
	protected String onGetSyntax(boolean isFull) {
		// With parameter syntaxes x and y and delimiter syntax to, the result is "(x to y,... )";
		// with no parameters it is "(,... )".
		StringBuilder syntax = new StringBuilder();
		syntax.append("(");
		if (parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				if (i > 0) {
					if (delimiter != null) {
						syntax.append(" ").append(delimiter.getSyntax(isFull)).append(" ");
					} else {
						syntax.append(" ");
					}
				}
				syntax.append(parameters.get(i).getSyntax(isFull));
			}
		}
		syntax.append(",... )");
		return syntax.toString();
	}
	
	public StatementParameterValue parse(StatementValueList statement, ScriptParser scriptParser) throws DSLSyntaxValidationException {
		// The start position is kept so that a missing set leaves the outer parser where it was,
		// which lets an optional set be skipped.
		int setBeginIndex = scriptParser.getPosition(); 
		String set = scriptParser.nextTokenIn('(', ')', ignoreQuotes, false);
		if (set == null) {
			scriptParser.seek(setBeginIndex);
			if (isRequired()) {
				throwEmptyScriptException(scriptParser);
			}
			return null;
		} else if (set.length() == 0) {
			// Empty brackets are an error even when the set is optional.
			throwEmptyScriptException(scriptParser);
		}
		StatementSetValue result = new StatementSetValue(getName());
		// A trailing comma is appended so the last element ends with the same separator as the
		// others, e.g. "a 1, b 2" is read as "a 1, b 2,".
		ScriptParser setParser = new ScriptParser(set + ",");
		String elementScript;
		while ((elementScript = setParser.nextTokenWithEnd(',', ignoreQuotes)) != null) {
			ScriptParser elementParser = new ScriptParser(elementScript);
			StatementValueList elementValue = new StatementValueList("StatementValueList");
			
			for (int i = 0; i < parameters.size(); i++) {
				try {
					parameters.get(i).parse(elementValue, elementParser);
					// The delimiter is parsed only between parameters, so three parameters take
					// two delimiters.
					if (delimiter != null && i < parameters.size() - 1) {
						delimiter.parse(elementValue, elementParser);
					}
				} catch (DSLParameterValidationException e) {
					// Validation failures inside an element are rethrown with the element text
					// added for context.
					throwSyntaxException("Syntax error in: '" + elementScript + "'. Cause: " + e.getMessage());
				}
			}
			// An element from which no parameter stored a value is rejected.
			if (elementValue.getValuesCount() == 0) {
				throw new DSLParameterValidationException("Error in: '" + elementScript + "', in array (" + set + ")", getSyntax(true), elementParser.getProcessedScript());
			}
			setParser.skipSpacesAndComments();
			elementParser.skipSpacesAndComments();
			if (!elementParser.isAtEnd()) {
				throwSyntaxException("Unexpected end of element: '" + elementParser.getRemainingScript() + "', in '" +
					elementScript + "', syntax: '" + getSyntax(true) +"'.");
		}
			result.addElement(elementValue);
		}
		setParser.skipSpacesAndComments();
		if (!setParser.isAtEnd()) {
			throwSyntaxException("Unexpected end of set: '" + setParser.getRemainingScript() + "', in (" +
					set + "), syntax: '" + getSyntax(true) +"'.");
		}
		return statement.addSet(result);
	}
	
	private void throwSyntaxException(String arg) throws DSLParameterValidationException {
		throw new DSLParameterValidationException(arg);
	}
	
	private void throwEmptyScriptException(ScriptParser scriptParser) throws DSLParameterValidationException {
		throwSyntaxException("Expected parameter with syntax '" +
				getSyntax(true) + "', after '" + scriptParser.getProcessedScript() + "'.");
	}

	/**
	 * Checks every parameter name against one set shared by the whole loop, so duplicate names
	 * among the set's parameters are caught, then validates each parameter's children with a fresh
	 * name set.
	 */
	public void validate(MemoryRefStack<Object> stack) throws DSLDefinitionException {
		Set<String> names = new HashSet<>();
		for (SyntaxToken<?> parameter : parameters) {
			DSLSyntaxValidator.addNameOrThrowException(names, parameter);
			// A parameter already on the stack is being validated further up, so it is skipped to
			// stop endless recursion through self-referencing syntax.
			if (stack.contains(parameter)) {
				continue;
			}
			stack.push(parameter);
			Set<String> childNames = new HashSet<>();
			DSLSyntaxValidator.validate(childNames, stack, parameter);
			stack.pop();
		}
	}

	/**
	 * Used by both the bracket and element tokenizers in parse, so set it before parsing.
	 */
	public SetParameter setIgnoreQuotes(boolean value) {
		this.ignoreQuotes = value;
		return this;
	}

}
