package com.alvitra.slex.lang.modifier;

import com.alvitra.omf.json.utils.MemoryRefStack;
import com.alvitra.slex.lang.DSLDefinitionException;
import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidator;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * It is modifier set = list of modifiers.
 * 
 */
public class SetModifier extends AbstractModifier<SetModifier> {

    /** The list of modifiers. */
	private List<AbstractModifier<?>> modifiers = new ArrayList<AbstractModifier<?>>();
	
	public SetModifier(String name) {
		// A set has an empty token. It is found by its brackets, not by a keyword.
		super("", name);
	}
	
	public SetModifier(String name, AbstractModifier<?> ... modifiers) {
		super("", name);
		for (AbstractModifier<?> modifier: modifiers) {
			addModifier(modifier);
		}
	}
	
	/**
	 * Adds a modifier to a set.
	 * 
	 * @param modifier the modifier to add
	 * @return this modifier set
	 */
	public SetModifier addModifier(AbstractModifier<?> modifier) {
        if (modifiers == null) {
        	modifiers = new ArrayList<AbstractModifier<?>>();
        }
        modifiers.add(modifier);
        return this;
	}
	
    /**
     * Returns a syntax for optional of definition.
     * 
     * @param isFull the generate full syntax, when is true the full expanded syntax is generated.
     * 
     * @return the syntax for optional of definition
     */
    protected String onGetSyntax(boolean isFull) {
        StringBuilder builder = new StringBuilder();
        if (!isRequired()) {
        	builder.append("[");
        }
        builder.append("(");
        if (modifiers != null) {
	        for(int i = 0; i < modifiers.size(); i++) {
	            if (i > 0) {
	            	builder.append(", ");
	            }
	            builder.append(modifiers.get(i).getSyntax(isFull));
	        }
        }
        builder.append(")");
        if (!isRequired()) {
        	builder.append("]");
        }
        return builder.toString();
    }
    
    public StatementValue parse(final StatementValueList statement, final ScriptParser parser) throws DSLSyntaxValidationException {
        int startPosition = parser.getPosition();
        // Extract set script
        String setScript = parser.nextTokenIn('(', ')');
        // No bracketed block at this position: the parser is rewound. An optional set returns
        // null; a required one fails.
        if (setScript == null) {
        	parser.seek(startPosition);
            if (isRequired()) {
            	throw new DSLParameterValidationException("Expected set modifier with syntax '" +  getSyntax(true) + "', " + "after '" + parser.getBlock(0, startPosition) + "'.");
            } else {
            	return null;
            }
        }
        // "()" is rejected even when the set is optional.
        if (setScript.length() == 0) {
        	parser.seek(startPosition);
            throw new DSLParameterValidationException("Expected set modifier with syntax '" +  getSyntax(true) + "', " + "after '" + parser.getBlock(0, startPosition) + "'.");
        }
        // Parse script in brackets
        StatementSetValue valueSet = new StatementSetValue(getName());
        // The trailing comma lets every item, including the last, be read with
        // nextTokenWithEnd(',').
        ScriptParser setParser = new ScriptParser(setScript + ","); // ADD ',' for simplicity of processing.
        for (AbstractModifier<?> modifier: modifiers) {
        	StatementValueList valueList = new StatementValueList(modifier.getName());
        	// Parse next modifier
            int startPositionSetParser = setParser.getPosition();
            // Items are matched to modifiers in declaration order, one comma-separated item per
            // modifier.
            String modifierScript = setParser.nextTokenWithEnd(',');
        	if (modifierScript == null) {
        		if (modifier.isRequired()) {
        			parser.seek(startPosition);
        			throw new DSLSyntaxValidationException("Expected modifier with syntax '" + modifier.getSyntax(true) + "', after '" + parser.getBlock(0, startPosition) + "'.");
        		} else {
        			continue;
        		}
        	}
        	// Parse single modifier
        	ScriptParser modifierParser = new ScriptParser(modifierScript);
        	try {
        		modifier.parse(valueList, modifierParser);
        		// If nothing was parsed, the set parser is rewound, so the same item is offered to
        		// the next modifier.
        		if (valueList.size() > 0) {
        			valueSet.addElement(valueList);
        		} else {
        			// Return to the beginning of the modifier
        			setParser.seek(startPositionSetParser);
        			continue;
        		}
        	} catch (DSLParameterValidationException e) {
        		parser.seek(startPosition);
        		throw new DSLParameterValidationException("Syntax error in modifier set '(" + setScript + ")'" + 
        				" in modifier '" + modifierScript + "'" +
        				", cause: " + e.getMessage());
        	} catch (DSLSyntaxValidationException e) {
        		// An optional modifier that fails to parse is skipped and its item is retried with
        		// the next modifier. A failing required modifier rejects the whole set.
        		if (modifier.isRequired()) {
        			parser.seek(startPosition);
        			throw new DSLSyntaxValidationException("Syntax error in modifier set '(" + setScript + ")'" + 
            				" in modifier '" + modifierScript + "'" +
            				", cause: " + e.getMessage());
        		} else {
        			// Return to the beginning of the modifier
        			setParser.seek(startPositionSetParser);
        			continue;
        		}
        	}
        	// Every modifier must use up its whole item. Leftover text, such as two words where
        	// one value is expected, is an error.
        	if (modifierParser.getRemainingScript().trim().length() > 0) {
    			parser.seek(startPosition);
    			throw new DSLSyntaxValidationException("Syntax error in modifier set '(" + setScript + ")'" + 
        				" in modifier '" + modifierScript + "'" +
        				", unexpected symbols at the end: '" + modifierParser.getRemainingScript() + "'.");
        	}
        }
        // Items left over after every modifier has been tried mean the set holds more than its
        // syntax allows.
        if (!setParser.isAtEnd()) {
        	parser.seek(startPosition);
        	throw new DSLParameterValidationException(
        			"Unexpected end of set: '" + setParser.getRemainingScript() + "'" + 
        			", in modifier set (" + setScript + ")" +
        			", set syntax: '" + getSyntax(true) + "'.");
        }
        return statement.addSet(valueSet);
    }

	public void validate(MemoryRefStack<Object> stack) throws DSLDefinitionException {
		Set<String> names = new HashSet<String>();
		for (SyntaxToken<?> modifier: modifiers) {
			// Names must be unique among the set's direct modifiers, checked before the cycle
			// guard.
			DSLSyntaxValidator.addNameOrThrowException(names, modifier);
	        // the modifier is already on the stack when it is entered by another path,
			// go only once inside each modifier.
			if (stack.contains(modifier)) {
				// Skipping modifiers already on the stack stops endless recursion through
				// modifiers that refer back to each other.
				continue;
			}
			stack.push(modifier);
			// Create set where modifier's names will be stored,
			// to make each name unique inside the set.
			Set<String> names1 = new HashSet<String>();
			// A fresh name set is used, so names inside a nested modifier are only required to be
			// unique within that modifier.
			DSLSyntaxValidator.validate(names1, stack, modifier);
			stack.pop();
		}
	}

    /**
     * Add this set of modifiers to the Trie tree.
     * 
     * @param node the root of the Trie tree
     * @return the end of the path in the Trie tree for this list of modifiers
     */
	public TrieNode buildTrie(TrieNode node) {
		// 0. Save super modifier bacward link
    	node = super.buildTrie(node);
    	// The outer back link is held aside while the inner nodes are built, so none of the inner
    	// modifiers can jump out of the set. It is put back on the ')' node.
    	TrieNode superModifierBackwardLink = node.getBackwardLink();
    	node.setBackwardLink(null);
        // 1. OBRACKET
        node = node.add("(");
        node.setData(this);
        // 2. Modifier
        // 3. Continue until all modifier are processed
        for (int i = 0; i < modifiers.size(); i++) {
    		AbstractModifier<?> modifier = modifiers.get(i);
            node = modifier.buildTrie(node);
            if (i < modifiers.size() - 1) {
            	TrieNode comma = node.add(","); // comma separator
            	// The comma takes over the previous modifier's back link, so an optional modifier
            	// can still be skipped. The link can't point back past this comma.
            	comma.setBackwardLink(node.getBackwardLink()); // Reset backlnik. We don't want to jump below this point.
            	node.setBackwardLink(null); // clear to return to clear state
            	node = comma; // go up level to add second modifier
            }
        }
        // 6. CBRACKET
        node = node.add(")");
        node.setData(this);
        // 7. Restore super modifier backward link
        node.setBackwardLink(superModifierBackwardLink);
        return node;
	}

}
