/*
 * Base for a keyword piece of statement syntax: a token of one or more space-separated words, an
 * optional alias and an optional postfix. The same settings drive three views: onGetSyntax renders
 * a usage string, parse reads the words from a ScriptParser and records a StatementModifierValue,
 * and buildTrie adds the token, alias and postfix as paths in a TrieNode tree. Setters return this
 * cast to T so that subclass calls can be chained. A modifier that is not required rewinds the
 * parser when it is absent, and in the trie it links its end node back to its start node.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementModifierValue;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

abstract public class AbstractModifier<T> extends AbstractSyntaxToken<T> implements SyntaxModifier<T> {

    /**
     * Stored trimmed. An empty token makes parse read nothing and makes buildTrie return its start
     * node untouched.
     */
    private String token;
    private SyntaxHint syntaxHint;
    private String postfix;
    private boolean noSpacesAfter = false;
    private boolean includeToDefinition = false;
    private boolean isLastModifier = false;
    private String alias;
    /**
     * When set, the alias is still accepted by parse and buildTrie but is left out of onGetSyntax.
     */
    private boolean hiddenAlias = false;
    private boolean displayInLowerCase = true;

    /**
     * Transient, so it is null after deserialization and is rebuilt lazily by getTokens.
     */
    transient private List<String> tokens;

    protected AbstractModifier(String token) {
        this(token, token.trim());
    }

    protected AbstractModifier(String token, String name) {
        super(name);
        this.token = token.trim();

        initTokens();
    }

    protected AbstractModifier(String token, String name, boolean required) {
        this(token, name);
        setRequired(required);
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public T setPostfix(String postfix)
    {
        this.postfix = postfix;
        return (T) this;
    }

    @Override
    public String getPostfix()
    {
        return this.postfix;
    }

    public T setAlias(String alias)
    {
        this.alias = alias;
        return (T) this;
    }

    public T setHiddenAlias(String alias)
    {
        setAlias(alias);
        this.hiddenAlias = true;
        return (T) this;
    }

    public String getAlias() {
        return this.alias;
    }

    public boolean isDisplayInLowerCase()
    {
        return this.displayInLowerCase;
    }

    public T setDisplayInLowerCase(boolean displayInLowerCase)
    {
        this.displayInLowerCase = displayInLowerCase;
        return (T) this;
    }

    @Override
    protected String onGetSyntax(boolean isFull) {
        String p;
        if (this.noSpacesAfter) p = postfix;
        else p = " " + postfix;
        String printToken = token;
        if (this.displayInLowerCase) printToken = printToken.toLowerCase();
        if (this.alias != null && !this.hiddenAlias) {
            printToken += " | " + this.alias.toLowerCase();
        }
        if (this.postfix != null) {
            printToken += p;
        }
        if(isRequired()) return printToken;
        return "[" + printToken + "]";
    }

    @Override
    public T setSyntaxHint(SyntaxHint syntaxHint) {
        this.syntaxHint = syntaxHint;
        return (T) this;
    }

    public T setSyntaxHintSpace() {
        return setSyntaxHint(SyntaxHint.SPACE);
    }

    @Override
    public SyntaxHint getSyntaxHint() {
        return syntaxHint;
    }

    @Override
    public T setIncludeToDefinition(boolean includeToDefinition) {
        this.includeToDefinition = includeToDefinition;
        return (T) this;
    }

    @Override
    public boolean getIncludeToDefinition() {
        return includeToDefinition;
    }

    @Override
    public T setNoSpacesAfter() {
        this.noSpacesAfter = true;
        return (T) this;
    }

    @Override
    public boolean isNoSpacesAfter() {
        return this.noSpacesAfter;
    }

    @Override
    public StatementValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
        // With an empty token, a value for the name is returned without reading input or calling
        // statement.addModifier.
        if (getToken() == null || getToken().length() == 0) return new StatementModifierValue(getName());
        int startPosition = parser.getPosition();
        boolean aliased = false;
        // The alias is tried first as one whole token; on a mismatch the parser is rewound so the
        // words are read from the same start.
        if (this.alias != null) {
        	parser.skipSpacesAndComments();
            String readAlias = parser.nextToken();
            if (readAlias != null && readAlias.equalsIgnoreCase(this.alias)) {
                aliased = true;
            } else {
                parser.seek(startPosition);
            }
        }
        if (!aliased) {
            Iterator<String> iter = getTokens().iterator();
            while (iter.hasNext()) {
                int startPosition1 = parser.getPosition();
                String t = iter.next();
                String nextToken;
                // The last word under setNoSpacesAfter, and any word starting with "=", is read by
                // exact length instead of as a parser token, so it still matches when glued to the
                // following characters. Words starting with "=" skip spaces first.
                if (!iter.hasNext() && noSpacesAfter) {
                    nextToken = parser.next(t.length());
                } else if (t.startsWith("=")) {
                	parser.skipSpacesAndComments();
					nextToken = parser.next(t.length());
                } else {
                	nextToken = parser.nextToken();
                }
                if (nextToken != null && nextToken.equalsIgnoreCase(t)) continue;
                // An optional modifier that does not match rewinds to its own start and returns a
                // value flagged false, without adding it to the statement. A required one also
                // rewinds, then throws with the text read before the failing word.
                if (!isRequired()) {
                    parser.seek(startPosition);
                    return new StatementModifierValue(getName(), false);
                }
                String processedScript = parser.getBlock(0, startPosition1);
                parser.seek(startPosition);
                if (nextToken == null)
                    throw new DSLSyntaxValidationException("Unexpected end of statement. Expected token '" + t + "' after '" + processedScript + "'.");
                throw new DSLSyntaxValidationException("Expected token '" + t + "' instead of '" + nextToken + "', after '" + processedScript + "'.");
            }
        }
        // Once the words have matched, the postfix is mandatory even for optional modifiers. A
        // mismatch moves the parser back only to the postfix start and then throws.
        if (postfix != null && postfix.length() > 0) {
            startPosition = parser.getPosition();
            String nextToken;
            if (this.noSpacesAfter) {
                nextToken = parser.next(postfix.length());
            } else {
                nextToken = parser.nextToken();
            }
            if (nextToken == null || !nextToken.equalsIgnoreCase(postfix)) {
                parser.seek(startPosition);
                throw new DSLSyntaxValidationException("Expected '" + postfix + "' instead of '" + nextToken + "', after '" + parser.getProcessedScript() + "'.");
            }
        }
        // Only a full match reaches this point, and it is recorded in the statement together with
        // its postfix.
        StatementModifierValue modifierValue = statement.addModifier(getName(), getToken());
        modifierValue.setPostfix(postfix);
        return modifierValue;
    }

    protected void initTokens() {
        // Split on single spaces, so "GROUP BY" gives two words, each compared against one parser
        // token.
        tokens = Arrays.asList(token.split(" "));
    }

    protected List<String> getTokens() {
        if (tokens == null) initTokens();
        return tokens;
    }

    @Override
    public String toString() {
        return getSyntax();
    }

    public void setIsLastModifier(boolean isLastModifier) {
        this.isLastModifier = isLastModifier;
    }

    public boolean isLastModifier() {
        return this.isLastModifier;
    }

    protected static String makeUniqueName(String name) {
        return name + "_" + UUID.randomUUID().toString();
    }

    @Override
    public TrieNode buildTrie(TrieNode node) {
        TrieNode tokenNode = node;
        if (this.token != null && this.token.length() > 0) {
            String t = this.token;
            if (isDisplayInLowerCase()) t = this.token.toLowerCase();
            tokenNode = node.add(t);
        }
        if (tokenNode == node) return node;
        TrieNode aliasNode = null;
        if (this.alias != null && this.alias.length() > 0) {
            aliasNode = node.add(this.alias);
        }
        if (this.postfix != null && this.postfix.length() > 0) {
            if (this.noSpacesAfter) {
                // With no space after, the postfix's first character becomes the junction shared
                // with the alias branch, and the rest hangs below it; for example, postfix "(x"
                // splits into "(" and "x".
                if (aliasNode != null) {
                    tokenNode = tokenNode.add(this.postfix.substring(0, 1));
                    aliasNode.appendChild(tokenNode);
                    if (this.postfix.length() > 1) tokenNode = tokenNode.add(this.postfix.substring(1));
                } else tokenNode = tokenNode.add(this.postfix);
            } else {
                // With spaces, one space node follows the token and is also attached under the
                // alias, and the postfix follows that node.
                tokenNode = tokenNode.add(" ");
                if (aliasNode != null) aliasNode.appendChild(tokenNode);
                tokenNode = tokenNode.add(this.postfix);
            }
        } else {
            if (noSpacesAfter) {
                if (aliasNode != null) {
                    // With no postfix and no space, a '\0' node is created, and both the token end
                    // and the alias end get backward links to it, so the two spellings share one
                    // end node.
                    TrieNode aggregateNode = new TrieNode(tokenNode, '\0');
                    tokenNode.setBackwardLink(aggregateNode);
                    aliasNode.setBackwardLink(aggregateNode);
                    tokenNode = aggregateNode;
                }
            } else {
                tokenNode = tokenNode.add(" ");
                if (aliasNode != null) aliasNode.appendChild(tokenNode);
            }
        }
        if (tokenNode != node) {
            // The end node carries this modifier as its data; when the modifier is not required,
            // the end node also links back to the start node.
            tokenNode.setData(this);
            if (!isRequired()) tokenNode.setBackwardLink(node);
        }

        return tokenNode;
    }
}
