package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;

/**
 * It is a modifier which has parameters.
 *
 */
public abstract class ModifierWithParameters<T>  extends AbstractModifier<T>{

    /** List of modifier parameters. */
    protected List<SyntaxParameter<?>> parameters = null;

    public ModifierWithParameters(String token) {
        super(token);
    }

    public ModifierWithParameters(String token, String name) {
        super(token, name);
    }

    public ModifierWithParameters(String token, String name, boolean required) {
        super(token, name, required);
    }

    /**
     * Returns parameter by it name.
     *
     * @param name the name of parameter to return
     * @return the parameter with given name
     */
    public SyntaxParameter<?> getParameter(String name) {
        // A modifier with no parameters keeps the list null, so every reader has to check for null
        // before using it.
        if (parameters == null) {
            return null;
        }
        for (SyntaxParameter<?> parameter : parameters) {
            // Matches by exact, case-sensitive name and returns the first match, so a duplicate
            // name added later is never returned.
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Returns all parameters of this modifier.
     *
     * @return the list of the parameters
     */
    public List<SyntaxParameter<?>> getParameters() {
        return parameters;
    }

    /**
     * Appends new parameter to the end of the list of parameters.
     *
     * @param parameter the parameter to append to the list
     * @return this instance of the modifier
     */
    public T addParameter(SyntaxParameter<?> parameter) {
        // The list is created on the first add. getParameters() therefore returns null, not an
        // empty list, until a parameter has been added.
        if (this.parameters == null) {
            this.parameters = new ArrayList<SyntaxParameter<?>>();
        }
        parameters.add(parameter);
        // Unchecked cast: T must be the concrete subclass type, as in Subject, for chained calls
        // to return the right type.
        return (T) this;
    }

    /**
     * Checks if this parameter contains necessary parameter.
     *
     * @param name the name of parameter to find
     * @return true if this modifier has parameter with given name
     */
    public boolean hasParameter(String name) {
        if (parameters == null) {
            return false;
        }
        for (SyntaxParameter<?> parameter: parameters) {
            if (parameter.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    protected String onGetSyntax(boolean isFull) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(super.onGetSyntax(isFull));
        if (parameters != null) {
            StringBuilder pbuilder = new StringBuilder();
            for (int i = 0; i < parameters.size(); i++) {
                if (i > 0) {
                    pbuilder.append(" ");
                }
                pbuilder.append(parameters.get(i).getSyntax(isFull));
            }
            // Add parameter to buffer
            if (!isRequired()) {
                // Insert parameter to the right position in buffer
                // we have it already closed by ']'
                if (buffer.length() > 0 && !isNoSpacesAfter()) {
                    // An optional modifier's syntax already ends with ']', so the text is inserted
                    // just before that last character. For example "[TOKEN]" becomes "[TOKEN p1
                    // p2]".
                    buffer.insert(buffer.length() - 1, " ");
                }
                buffer.insert(buffer.length() - 1, pbuilder);
            } else {
                // A required modifier has no closing bracket, so the parameters are simply
                // appended, separated by one space unless no-spaces-after is set.
                if (buffer.length() > 0 && !isNoSpacesAfter()) {
                    buffer.append(" ");
                }
                buffer.append(pbuilder);
            }
        }
        return buffer.toString();
    }

    public StatementValue parse(final StatementValueList statement, final ScriptParser parser) throws DSLSyntaxValidationException {
        // parse the modifier, then its parameters
        StatementValue value = super.parse(statement, parser);
        // Parameters are parsed only when the modifier itself was found. An absent optional
        // modifier consumes none of its parameters' text.
        if (value.isPresent() && parameters != null) {
            for(SyntaxParameter<?> parameter: parameters) {
                parameter.parse(statement, parser);
            }
        }
        return value;
    }

    /**
     * Parse statement but does not parse parameters of the modifier.
     *
     * @param statement the statement that should receive parsed values
     * @param parser the parser to use for parsing
     * @return the value instance in the statement that represents this modifier
     * @throws DSLSyntaxValidationException if parsing failed
     */
    public StatementValue parseWithoutParameters(StatementValueList statement, final ScriptParser parser) throws DSLSyntaxValidationException {
        // Parse modifier name, don't parse parameters.
        return super.parse(statement, parser);
    }

    /**
     * Add this modifier to the Trie tree.
     *
     * @param node the root of the Trie tree.
     * @return the end of the path in the Trie tree for this modifier.
     */
    public TrieNode buildTrie(TrieNode node) {
        TrieNode modifierNode = super.buildTrie(node);
        if (parameters != null) {
            TrieNode parentNode = modifierNode;
            TrieNode lastRequiredParameterNode = null;
            for (int i = 0; i < parameters.size(); i++) {
                SyntaxParameter<?> parameter = parameters.get(i);
                // Each parameter hangs from a silent '\0' node that carries the parameter as its
                // data. The node is then followed by a mandatory space.
                TrieNode parameterNode = parentNode.createChild('\0'); // create silent node
                parameterNode.setData(parameter);
                // add space
                parameterNode = parameterNode.add(" ");
                // link parameter to the modifier
                if (parameter.isRequired()) {
                    // last required parameter is used as a end node
                    parentNode = parameterNode;
                    // Only required parameters move the chain forward. Optional ones branch off
                    // the same parent and link back to it, so they can be skipped.
                    lastRequiredParameterNode = parameterNode;
                } else {
                    // back link between optional parameters
                    parameterNode.setBackwardLink(parentNode);
                }
            }
            // Once the chain ends at the last required parameter, that node takes over the
            // modifier's back link. An optional modifier can then still be skipped as a whole.
            if (lastRequiredParameterNode != null) {
                // process end of the chain
                // back link after optional node should be linked with this node
                lastRequiredParameterNode.setBackwardLink(modifierNode.getBackwardLink());
                modifierNode = lastRequiredParameterNode;
            }
        }
        // When the end node has a back link, the point before this optional modifier is returned
        // instead. Whatever follows is then reachable both with and without this modifier.
        if (modifierNode.getBackwardLink() != null) {
            // include optional modifier into the chain
            // so it will be accessable
            modifierNode = modifierNode.getBackwardLink();
        }
        return modifierNode;
    }
}
