/*
 * Recursively checks a statement's syntax tokens while it is being defined. Each token's name is
 * registered in a shared set, and a repeated name fails at once. The walk then descends into
 * parameters, list modifiers or compound elements, and it hands block, set-parameter and
 * set-modifier tokens their own check with the current path stack.
 */
package com.alvitra.slex.lang;

import com.alvitra.omf.json.utils.MemoryRefStack;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.AbstractModifierList;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.ModifierWithParameters;
import com.alvitra.slex.lang.modifier.SetModifier;
import com.alvitra.slex.lang.modifier.SyntaxModifier;
import com.alvitra.slex.lang.modifier.SyntaxToken;
import com.alvitra.slex.lang.parameter.SetParameter;

import java.util.List;
import java.util.Set;

public class DSLSyntaxValidator {

	public static void validate(Set<String> names, MemoryRefStack<Object> objectsStack, List<? extends SyntaxToken<?>> elements) throws DSLDefinitionException {

		// A null list counts as empty, so optional parts can be passed straight in.
		if (elements==null)
			return;
		for (SyntaxToken<?> element: elements)
			validate(names, objectsStack, element);
	}

	public static void validate(Set<String> names, MemoryRefStack<Object> objectsStack, SyntaxToken<?> element) throws DSLDefinitionException {

		// The name is registered before the stack check, so a token reached a second time fails
		// with a duplicate-name error.
		addNameOrThrowException(names, element);
		if (objectsStack.contains(element))
			return;

		// The push and pop around the descent keep the stack equal to the path from the root to
		// the current token.
		objectsStack.push(element);

		// Only the first matching branch runs, so a token that fits several types is checked by
		// the earliest branch.
		if (element instanceof ModifierWithParameters)
			validate(names, objectsStack, ((ModifierWithParameters) element).getParameters());
		else if (element instanceof AbstractModifierList)
			for (AbstractModifier<?> modifier: (List<AbstractModifier<?>>) ((AbstractModifierList) element).getModifiers())
				validate(names, objectsStack, modifier);
		else if (element instanceof CompoundModifier)
			validate(names, objectsStack, ((CompoundModifier) element).getElements());
		else if (element instanceof BlockModifier)
			((BlockModifier) element).validate(objectsStack);
		else if (element instanceof SetParameter)
			((SetParameter) element).validate(objectsStack);
		else if (element instanceof SetModifier)
			((SetModifier) element).validate(objectsStack);

		objectsStack.pop();
	}

	public static void addNameOrThrowException(Set<String> names, SyntaxToken<?> element) throws DSLDefinitionException {

		// The message calls the token a modifier when it is a SyntaxModifier and a parameter
		// otherwise.
		if (!names.add(element.getName()))
			throw new DSLDefinitionException((element instanceof SyntaxModifier ? "Modifier" : "Parameter") + " name '" + element.getName() + "' already in use.");
	}
}
