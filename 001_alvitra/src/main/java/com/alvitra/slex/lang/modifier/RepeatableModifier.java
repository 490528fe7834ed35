package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

/**
 * A list of modifiers that could go in any order and should not have any spaces before ','.
 */
public class RepeatableModifier extends AbstractModifierList<RepeatableModifier> {
	
	public RepeatableModifier() {
		// With no name given, a unique name is generated from the class name.
		super(makeUniqueName(RepeatableModifier.class.getSimpleName()));
	}

	public RepeatableModifier(String name) {
		super(name);
	}
	
    /**
     * Returns a syntax for parameters of definition.
     * 
     * @param isFull the generate full syntax, when is true the full expanded syntax is generated.
     * 
     * @return the syntax for parameters of definition
     */
    protected String onGetSyntax(boolean isFull) {
        StringBuilder builder = new StringBuilder();
        if (!isRequired()) {
        	builder.append("[");
        }
        for (AbstractModifier<?> modifier: modifiers) {
            builder.append(modifier.getSyntax(isFull));
        }
        // ",..." marks that the listed modifiers may repeat, separated by commas.
        builder.append(",...");
        if (!isRequired()) {
        	builder.append("]");
        }
        return builder.toString();
    }

	public StatementValue parse(final StatementValueList statement, final ScriptParser parser) throws DSLSyntaxValidationException {
	    try {
            for (AbstractModifier<?> modifier: modifiers) {
                modifier.parse(statement, parser);
            }
        } catch (DSLParameterValidationException e) {
            throw e;
        } catch (DSLSyntaxValidationException e) {
            statement.clear(); // Cleanup a lists of already parsed modifier elements.
            throw e;
        }
        // we expect that we come here because we cannot parse next item without spaces.
        parser.skipSpacesAndComments();
        if (!parser.isAtEnd()) {
        	throw new DSLSyntaxValidationException("Unexpected end of line: '" + parser.getRemainingScript() + "', possible missing ','.");
        }
	    return statement;
	}
	
    /**
     * Add this list of modifiers to the Trie tree.
     * 
     * @param node the root of the Trie tree
     * @return the end of the path in the Trie tree for this list of modifiers
     */
    public TrieNode buildTrie(TrieNode node) {
    	TrieNode startNode = node;
        for (AbstractModifier<?> modifier: modifiers) {
            node = modifier.buildTrie(node);
        }
        // mark that parsing of the any modifier from the list could be repeated.
    	startNode.accept(new TrieNode.Visitor() {
			@Override
			public boolean visit(TrieNode child) {
				if (child.getData() != null) {
					child.setRepeatable(true);
				}
				return true;
			}
		}, null);
    	TrieNode lastNode = node;
    	// Walks back from the end node, following the first parent each time, and marks the nodes
    	// there too. The walk stops at the start node or at a node with no parent.
    	while (lastNode != startNode && lastNode != null) {
			if (lastNode.getData() != null) {
				lastNode.setRepeatable(true);
			}
    		lastNode = lastNode.getParent() != null ? lastNode.getParent()[0] : null;
    	}
        return node;
    }

}
