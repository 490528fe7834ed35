/*
 * Offers alternatives among child modifiers: parse accepts the first alternative that matches, the
 * syntax renders them as "{A | B}", and the trie forks into branches joined at a shared aggregate
 * node. Helper methods add literal alternatives from strings or from enum constants through
 * toString, and each becomes a Modifier whose token and default name are the value itself. parse
 * tries the alternatives that have tokens before the tokenless ones and rewinds the parser between
 * attempts. When nothing matches, it decides which error to report.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementModifierValue;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

public class ChoiceModifier extends AbstractModifierList<ChoiceModifier> {

	public ChoiceModifier() {
		super(makeUniqueName("ChoiceModifier"));
	}
	
	public ChoiceModifier(String name) {
		super(name);
	}
	
	public ChoiceModifier(boolean required) {
		super(makeUniqueName("ChoiceModifier"), required);
	}
	
	public ChoiceModifier(String name, boolean required) {
		super(name, required);
	}

	public ChoiceModifier addPossibleValue(String value)
	{
		return addPossibleValue(value, value);
	}

	public ChoiceModifier addPossibleValue(String value, String name)
	{
		return (ChoiceModifier) this.addModifier(new Modifier(value).setName(name));
	}

	/**
	 * Each constant's toString becomes both token and name; a null class adds nothing.
	 */
	public ChoiceModifier addPossibleValues(Class<?> enumClass)
	{
		if(enumClass != null)
			for(Object c : enumClass.getEnumConstants())
				addPossibleValue(c.toString());
		return this;
	}

	/**
	 * Exclusions are compared with equals against the constants themselves, not against their
	 * strings.
	 */
	public ChoiceModifier addPossibleValuesExcept(Class<?> enumClass, Object... excepted)
	{
		if(enumClass != null)
			for(Object c : enumClass.getEnumConstants()){
				boolean except = false;
				for(Object e : excepted)
					if(c.equals(e))
						except = true;
				if(!except)
					addPossibleValue(c.toString());
			}
		return this;
	}

	public ChoiceModifier addPossibleValues(String... values) {
		for(String value : values)
			addPossibleValue(value);
		return this;
	}
	
	
	@Override
	protected String onGetSyntax(boolean isFull) {
		// For example, an optional choice whose children render as A and B gives "[{A | B}]",
		// while a single child gives "[A]" without braces.
		StringBuilder syntax = new StringBuilder();
		if(!isRequired())
			syntax.append("[");
		if(modifiers.size() > 1)
			syntax.append("{");
		for(int i=0; i<modifiers.size(); i++) {
			if(i>0)
				syntax.append(" | ");
			SyntaxHint.appendSyntaxHint(syntax, modifiers.get(i));
			syntax.append(modifiers.get(i).getSyntax(isFull));
		}
		if(modifiers.size() > 1)
			syntax.append("}");			
		if(!isRequired())
			syntax.append("]");
		return syntax.toString();
	}
	
	@SneakyThrows
	@Override
	public StatementValue parse(StatementValueList statement, ScriptParser parser)
			throws DSLSyntaxValidationException {	
		// Tokened alternatives go to the front in their original order and tokenless ones to the
		// back, e.g. [x (no token), Y, Z] becomes [Y, Z, x], so keyword alternatives are tried
		// first.
		List<AbstractModifier<?>> sortedModifiers = new LinkedList<AbstractModifier<?>>();
		int first = 0;
		for(AbstractModifier<?> modifier : this.modifiers)
			if (modifier.getToken() == null || modifier.getToken().length() == 0)
				sortedModifiers.add(modifier);
			else
				sortedModifiers.add(first++, modifier);
		
		// keeps the first exception to throw it
		// if nothing found
		DSLParameterValidationException firstParameterValidationException = null;
		DSLSyntaxValidationException firstSyntaxValidationException =  null;

		for(int i=0; i<sortedModifiers.size(); i++) {
			AbstractModifier<?> modifier = sortedModifiers.get(i);
			// Saved before each attempt so that a failed or rejected alternative can be undone
			// with seek.
			int startPosition = parser.getPosition();
			try {
				//statement must already exist for normalize values
				StatementValueList choiceStatement
						= new StatementValueList("ChoiceStatement");
				// The child parses into its own list, so its values reach the statement only after
				// it succeeds.
				StatementValue value = modifier.parse(choiceStatement, parser);

				// if we must be in last position
				if (this.isLastModifier()) {
					// When this choice is the last element of a block, an alternative that leaves
					// text unconsumed is rewound and the next one is tried. Only the final
					// alternative may leave text behind.
					parser.skipSpacesAndComments();
					if(!parser.isAtEnd() && i < sortedModifiers.size() - 1) {
						parser.seek(startPosition);
						continue;
					}
				}

				if(value != null) {
					// A clone of the child's value, renamed to this choice and marked
					// non-printable, records which alternative was chosen; the child's own values
					// are then appended after it.
					StatementValue value1 = (StatementValue)value.clone();
					value1.setName(getName());
					value1.setPrintable(false);
					statement.addValue(value1);
				}
				for(int j=0; j<choiceStatement.getValuesCount(); j++)
					statement.addValue(choiceStatement.getValue(j));
				
				return  value;
			} catch (DSLParameterValidationException exception) {
				// Rewinds first. If the alternative, or for a compound its first element, has a
				// token, that keyword matched and the parameter error is rethrown at once. A
				// tokenless alternative's error is only remembered, and only if it is the first
				// one.
				parser.seek(startPosition);
				if (modifier instanceof CompoundModifier)
					if(((CompoundModifier) modifier).getElements().size() > 0 &&
							((CompoundModifier) modifier).getElements().get(0) instanceof AbstractModifier)
					modifier = (AbstractModifier<?>) ((CompoundModifier) modifier).getElements().get(0);
				if (modifier.getToken() != null && modifier.getToken().length() != 0)
					throw exception;
				if (firstParameterValidationException == null)
					firstParameterValidationException = exception;
			} catch (DSLSyntaxValidationException exception) {
				// Only the first syntax error raised at level BLOCK_MODIFIER_HEADER_PARSED is
				// remembered; other syntax failures just move on to the next alternative.
				parser.seek(startPosition);
				if(exception.getErrorLevel() ==
						DSLSyntaxValidationException.ErrorLevel.BLOCK_MODIFIER_HEADER_PARSED
						&& firstSyntaxValidationException == null)
					firstSyntaxValidationException = exception;
			}
				
		}
			
			
		// Error order for a required choice: the first remembered parameter error, then the first
		// remembered header-level syntax error, then a generic message quoting the full syntax. An
		// optional choice reports itself as absent instead.
		if (this.isRequired() && firstParameterValidationException != null)
			throw firstParameterValidationException;

		if (this.isRequired() && firstSyntaxValidationException != null)
			throw firstSyntaxValidationException;

		if (this.isRequired())
			throw new DSLSyntaxValidationException("Expected modifier with syntax '"+ this.getSyntax(true)
				+ "' instead of '"+ parser.getRemainingScript()
					+ "'" +", after '" + parser.getProcessedScript() + "'.");
			
		return new StatementModifierValue(getName(), false);	
	}
	
	@Override
	public TrieNode buildTrie(TrieNode node) {			
		// Every alternative's trie is built from the same starting node.
		List<TrieNode> choices = new ArrayList<TrieNode>();
		for(AbstractModifier<?> modifier : this.modifiers)
			choices.add(modifier.buildTrie(node));
		TrieNode aggregateNode = null;
		for(TrieNode choice : choices)
			if(aggregateNode == null){
				// The aggregate node is created on the first branch; later branches append it and
				// are added as parents, so all branches converge on one node tagged with this
				// choice.
				aggregateNode = new TrieNode(choice,' ');
				aggregateNode.setAggregate(true);
				choice.appendChild(aggregateNode);				
			}	
			else{
				choice.appendChild(aggregateNode);
				aggregateNode.addParent(choice);				
			}	
		if(aggregateNode != null){
			aggregateNode.setData(this);
			// An optional choice back-links the aggregate node to the start and returns the start,
			// so what follows can attach before the choice; with no children the node comes back
			// unchanged.
			if(!isRequired())
			{
				aggregateNode.setBackwardLink(node);				
				return node;
			}
			return aggregateNode;
		}
		
		return node;		
	}
}
