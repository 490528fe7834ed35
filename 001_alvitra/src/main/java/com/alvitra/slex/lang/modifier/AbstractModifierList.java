/*
 * Groups child modifiers into one composite with an empty token that runs them in list order. The
 * syntax view joins each child's syntax behind its hint, defaulting to a newline plus indent.
 * Parse marks the last child and then parses every child into the same statement. BuildTrie chains
 * the children, so each one starts from the node the previous one returned. The lower-case display
 * setting is copied to children added through addModifier and again whenever it is changed on the
 * list.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;

public class AbstractModifierList<T> extends AbstractModifier<T>
{
	protected List<AbstractModifier<?>> modifiers = new ArrayList<>();

	public AbstractModifierList()
	{
		super("", "AbstractModifierList");
	}

	public AbstractModifierList(String name)
	{
		super("", name);
	}

	public AbstractModifierList(String name, boolean required)
	{
		super("", name, required);
	}

	@Override
	public T setDisplayInLowerCase(boolean displayInLowerCase)
	{
		super.setDisplayInLowerCase(displayInLowerCase);
		for(AbstractModifier<?> modifier : this.modifiers) {
			modifier.setDisplayInLowerCase(displayInLowerCase);
		}
		return (T) this;
	}

	public T addModifier(AbstractModifier<?> modifier)
	{
		modifier.setDisplayInLowerCase(isDisplayInLowerCase());
		this.modifiers.add(modifier);
		return (T) this;
	}

	public T addParameter(AbstractParameter<?> parameter)
	{
		// The parameter is wrapped in a new Modifier, and unlike addModifier, the list's
		// lower-case setting is not copied to it.
		this.modifiers.add(new Modifier().addParameter(parameter));
		return (T) this;
	}

	public T removeModifier(AbstractModifier<?> modifier)
	{
		this.modifiers.remove(modifier);
		return (T) this;
	}

	public AbstractModifier<?> getModifier(String name) {
		for (AbstractModifier<?> modifier : this.modifiers) {
			if (modifier.getName().equals(name)) return modifier;
		}
		return null;
	}

	/**
	 * Returns a copy, so changing it does not alter this list.
	 */
	public List<AbstractModifier<?>> getModifiers()
	{
		List<AbstractModifier<?>> result = new ArrayList<>();
		result.addAll(this.modifiers);
		return result;
	}

	public boolean existsModifier(String modifierName)
	{
		for (AbstractModifier<?> modifier : this.modifiers) {
			if (modifier.getName().equals(modifierName)) return true;
		}
		return false;
	}

	/**
	 * Searches depth first into nested lists and CompoundModifier children, which are never
	 * matched by their own name. The first hit wins, and null is returned if there is none.
	 */
	public AbstractModifier<?> lookupModifier(String modifierName)
	{
		for (AbstractModifier<?> modifier : this.modifiers) {
			if(modifier instanceof AbstractModifierList) {
				AbstractModifier<?> result = ((AbstractModifierList<?>)modifier).lookupModifier(modifierName);
				if(result != null) return result;
			} else if(modifier instanceof CompoundModifier) {
				AbstractModifier<?> result = ((CompoundModifier)modifier).lookupModifier(modifierName);
				if(result != null) return result;
			} else if (modifier.getName().equals(modifierName)) return modifier;
		}
		return null;
	}

	public boolean hasModifiers()
	{
		return !this.modifiers.isEmpty();
	}

	@Override
	protected String onGetSyntax(boolean isFull)
	{
		if(this.modifiers == null) return "";
		StringBuilder syntaxBuff = new StringBuilder();
		for (AbstractModifier<?> modifier : this.modifiers) {
			String hint = SyntaxHint.getSyntaxHintForToken(modifier);
			if (hint == null) hint = "\n   ";
			syntaxBuff.append(hint);
			StringBuilder modifierSyntaxBuilder = new StringBuilder(modifier.getSyntax(isFull));
			int position = 0;
			// Line breaks inside a child's syntax are replaced by the same hint, so the default
			// hint indents continuation lines; for example, "a\nb" becomes "a\n   b".
			while ((position = modifierSyntaxBuilder.indexOf("\n", position)) > 0) {
				modifierSyntaxBuilder.replace(position, position + 1, hint);
				position++;
			}
			syntaxBuff.append(modifierSyntaxBuilder);
		}
		return syntaxBuff.toString();
	}

	@Override
	public StatementValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException
	{
		// The last-child flag is set before parsing. Child results are discarded, and the first
		// exception from a child stops the loop and propagates.
		if(this.modifiers.size() > 0) this.modifiers.get(this.modifiers.size() - 1).setIsLastModifier(true);
		for(AbstractModifier<?> modifier : this.modifiers) {
			modifier.parse(statement, parser);
		}

		return statement;
	}

	@Override
	public TrieNode buildTrie(TrieNode node)
	{
		for (AbstractModifier<?> modifier : this.modifiers) {
			node = modifier.buildTrie(node);
		}
		return node;
	}

}
