/*
 * Matches a fixed sequence of modifiers and parameters as one unit, with an empty token, and
 * renders it as their syntaxes separated by spaces. parse runs each element on the shared parser
 * into a temporary list and copies the values to the statement only when the whole sequence
 * succeeds. How many parameter-bearing elements were already parsed decides whether a failure is
 * escalated. The element list is created by add or addAt, and lookupModifier searches nested lists
 * and compounds recursively.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class CompoundModifier extends AbstractModifier<CompoundModifier> {

	/**
	 * Null until the first add or addAt.
	 */
	java.util.List<SyntaxToken<?>> elements;

	public CompoundModifier() {
		super("", makeUniqueName("CompoundModifier"));
	}

	public CompoundModifier(boolean required) {
		this();
		setRequired(required);
	}

	public CompoundModifier(String name) {
		super("", name);
	}

	public CompoundModifier(String name, boolean required) {
		this(name);
		setRequired(required);
	}

	public CompoundModifier addModifier(AbstractModifier<?> modifier) {
		return (CompoundModifier) this.add(modifier);
	}

	public CompoundModifier addModifierAt(int index, AbstractModifier<?> modifier) {
		return (CompoundModifier) this.addAt(index, modifier);
	}

	public CompoundModifier addParameter(AbstractParameter<?> parameter) {
		return (CompoundModifier) this.add(parameter);
	}

	public java.util.List<SyntaxToken<?>> getElements() {
		return elements;
	}

	/**
	 * Returns the first element whose name equals the given one; elements with null names are
	 * skipped, and null is returned when nothing matches.
	 */
	public SyntaxToken<?> getElement(String name) {

		for(SyntaxToken<?> element : elements) {
			if(element.getName() != null && element.getName().equals(name))
				return element;
		}
		return null;
	}

	/**
	 * Depth-first: a nested AbstractModifierList or CompoundModifier is searched fully before
	 * later siblings are checked, and the first match by name wins.
	 */
	public AbstractModifier<?> lookupModifier(String modifierName) {

		for(SyntaxToken<?> element : elements) {
			if(element instanceof AbstractModifierList) {
				AbstractModifier<?> result = ((AbstractModifierList)element).lookupModifier(modifierName);
				if(result != null) return result;
			}
			else if(element instanceof CompoundModifier) {
				AbstractModifier<?> result = ((CompoundModifier)element).lookupModifier(modifierName);
				if(result != null) return result;
			}
			else if((element instanceof AbstractModifier) && ((AbstractModifier<?>)element).getName().equals(modifierName))
				return (AbstractModifier<?>)element;
		}
		return null;
	}

	protected CompoundModifier addAt(int index, SyntaxToken<?> element) {
		if(elements == null)
			elements = new java.util.ArrayList<SyntaxToken<?>>();

		elements.add(index, element);
		return this;
	}

	protected CompoundModifier add(SyntaxToken<?> element) {
		if(elements == null)
			elements = new java.util.ArrayList<SyntaxToken<?>>();

		elements.add(element);
		return this;
	}


	@Override
	protected String onGetSyntax(boolean isFull) {
		StringBuilder syntax = new StringBuilder();
		if(!isRequired())
			syntax.append("[");
		for(SyntaxToken<?> element : elements) {
			// A space separates elements unless a syntax hint was appended, e.g. elements
			// rendering FROM and <table> give "FROM <table>", or "[FROM <table>]" when optional.
			if(!(element instanceof SyntaxModifier && SyntaxHint.appendSyntaxHint(syntax, (SyntaxModifier)element))
				&& elements.get(0) != element)
				syntax.append(" ");

			syntax.append(element.getSyntax(isFull));
		}
		if(!isRequired())
			syntax.append("]");
		return syntax.toString();
	}

	@Override
	public StatementValue parse(StatementValueList statement, ScriptParser parser)
			throws DSLSyntaxValidationException {
		int startPosition = parser.getPosition();
		parser.skipSpacesAndComments();
		// An optional compound at the end of input adds nothing and reports success.
		if(parser.isAtEnd() && !isRequired())
			return null;
		StatementValueList parsedStatementList = new StatementValueList("templist");
		//at least one parameter and not only one token not isRequired
		int elementsProcessed = 0;
		try {
			for(SyntaxToken<?> element : elements) {
				element.parse(parsedStatementList, parser);
				if (element instanceof AbstractParameter || ((element instanceof Modifier
				&& ((((Modifier)element).getParameters() != null
				&& ((Modifier)element).getParameters().size() > 0)))))
					elementsProcessed++;
			}
		}
		catch (DSLParameterValidationException exception)
		{
			// Parameter errors propagate unchanged and without rewinding the parser.
			throw exception;
		}
		catch (DSLSyntaxValidationException exception){
			// Rewinds so that the caller sees no input consumed by a failed sequence.
			parser.seek(startPosition);
			if(elementsProcessed > 0){
				// Raising the level marks the failure as past the header, so ChoiceModifier and
				// enclosing compounds report it instead of trying other shapes.
				exception.setErrorLevel(DSLSyntaxValidationException.ErrorLevel.BLOCK_MODIFIER_HEADER_PARSED);
				throw exception;
			}

			if(!isRequired()) {
				// An optional compound discards its partial values and returns normally.
				parsedStatementList.clear();
			} else {
				// A required compound passes header-level errors through and wraps the others in a
				// message quoting its full syntax.
				if(exception.getErrorLevel() == DSLSyntaxValidationException.ErrorLevel.BLOCK_MODIFIER_HEADER_PARSED){
					throw exception;
				}
				throw new DSLSyntaxValidationException("Expected syntax '" + this.getSyntax(true)
					+ "' , after '" + parser.getProcessedScript()+"'.", exception);
			}
		}
		//copy values
		statement.addAll(parsedStatementList);
		// Results reach the caller only through the statement list; the return value is null in
		// every case.
		return null;
	}

	@Override
	public TrieNode buildTrie(TrieNode node) {
		TrieNode childNode = node;
		TrieNode lastRequired = null;
		for(SyntaxToken<?> element : this.elements) {
			//node is a backward link changing
			childNode = element.buildTrie(childNode);
			// When an optional element follows a required one, the last required element's end
			// node is back-linked to the compound's start node.
			if(element.isRequired())
				lastRequired = childNode;
			else if(!element.isRequired() && lastRequired != null)
					lastRequired.setBackwardLink(node);
		}

		// An empty or required compound returns the end of its chain. An optional compound
		// back-links that end to the start and returns the start, so following tokens can attach
		// either with or without it.
		if(childNode == node || isRequired())
			return childNode;

		childNode.setBackwardLink(node);
		return node;
	}

}
