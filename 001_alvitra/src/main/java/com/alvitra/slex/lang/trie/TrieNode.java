/*
 * Builds and walks a character trie that encodes DSL statement syntax, where ordinary nodes hold
 * literal characters and data nodes carry modifiers or parameters, a character of 0 meaning the
 * node matches input only through its data. Grammar construction uses add, createChild, addParent
 * and setBackwardLink, so paths can merge at nodes with several parents and loop back through
 * backward links. parse feeds script characters from a TrieParseContext through lookupChild and
 * processDataAndBackwardLink, which hands parameter text to SyntaxParameter parsing and records in
 * the context the processed nodes, modifiers, block depth and the parent taken at each merge.
 * complete and buildSuggestions start from the node parse stopped at and read that shared context
 * state to turn the remaining trie paths into Suggestion sequences. Every upward walk depends on
 * the parent choices the context recorded during parse or accept.
 */
package com.alvitra.slex.lang.trie;

import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.SuggestionSequence;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.SyntaxToken;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.value.StatementValueList;
import com.alvitra.tools.lexer.BufferUtils;
import com.alvitra.tools.parser.ParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Node of trie
 *
 */
public class TrieNode
{
    /**
     * Every parent of this node; parent[0] is the one it was created with and is the default when
     * walking upward, while extra entries come from addParent and the context picks among them at
     * merge points. Null only on a root.
     */
    private TrieNode[] parent;
    /**
     * Literal character matched by this node; 0 means no literal, as on parameter nodes that match
     * input through their data.
     */
    private char character = (char) 0;
    /**
     * Fixed at creation; decides how equalsCharacter compares.
     */
    private boolean caseSensitive;
    /**
     * Children in insertion order; lookupChild returns the first match, so earlier children win
     * ties, and the order also drives isLeftThen. Null until the first child is added.
     */
    private ArrayList<TrieNode> childs = null;
    /**
     * Modifier or parameter carried by the node; null on plain characters.
     */
    private SyntaxToken<?> data = null;
    /**
     * Earlier node that parsing and completion jump to once this branch is finished, which lets a
     * grammar repeat.
     */
    private TrieNode backwardLink = null;
    /**
     * Creation order number handed out by the root's counter, used to sort suggestions.
     */
    private int index;
    /**
     * Lets buildSuggestions and buildAllCompletionsUpToNode offer the node again after it was
     * processed.
     */
    private boolean isRepeatable;
    /**
     * Aggregate nodes are never collected as suggestion leaves and do not count as being inside a
     * modifier word.
     */
    private boolean isAggregate;

    /**
     * Constructor
     *
     * @param parent    Parent node
     * @param character Character of node
     */
    public TrieNode(TrieNode parent, char character)
    {
        this(parent, character, false);
    }

    /**
     * Constructor
     *
     * @param parent        Parent node
     * @param character     Character of node
     * @param caseSensitive Case sensitive for node.
     */
    TrieNode(TrieNode parent, char character, boolean caseSensitive)
    {
        // A root keeps a null parent array; a child starts with exactly one parent.
        this.parent = (parent != null) ? new TrieNode[]{parent} : null;
        this.character = character;
        this.caseSensitive = caseSensitive;
        this.isRepeatable = false;
        this.isAggregate = false;
        // The root's own index field serves as the counter: a root starts at 0 and each child
        // takes the current counter value through nextIndex, so the first three children created
        // anywhere in one tree get 0, 1 and 2.
        if (this.parent == null)
            index = 0;
        else
            index = this.parent[0].nextIndex();
    }

    /**
     * Returns the parent node
     *
     * @return the parent node
     */
    public TrieNode[] getParent()
    {
        // Returns the live array; addParent replaces it with a larger copy, so an array fetched
        // earlier does not see later parents.
        return parent;
    }

    /**
     * Adds another parent after the existing ones, turning the trie into a graph where paths
     * merge; parent[0] and the index stay unchanged. Expects the node to already have a parent
     * array.
     */
    public void addParent(TrieNode parent)
    {
        TrieNode[] old = this.parent;
        this.parent = new TrieNode[this.parent.length + 1];
        System.arraycopy(old, 0, this.parent, 0, old.length);
        this.parent[this.parent.length - 1] = parent;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Climbs through first parents to the root and post-increments its counter, so numbering is
     * global to the tree no matter which branch creates the node.
     */
    private int nextIndex()
    {
        if (parent == null)
            return index++;
        else
            return parent[0].nextIndex();
    }

    /**
     * Sets the node as repeatable node.
     *
     * @param value
     */
    public void setRepeatable(boolean value)
    {
        this.isRepeatable = value;
    }

    /**
     * Returns true if node is repeatable.
     *
     * @return true if node is repeatable
     */
    public boolean isRepeatable()
    {
        return isRepeatable;
    }

    /**
     * Sets the node as aggregate node.
     *
     * @param value
     */
    public void setAggregate(boolean value)
    {
        this.isAggregate = value;
    }

    /**
     * Returns true if node is aggregate.
     *
     * @return true if node is aggregate
     */
    public boolean isAggregate()
    {
        return isAggregate;
    }

    /**
     * Returns the data of node
     *
     * @return the data of node
     */
    public SyntaxToken<?> getData()
    {
        return data;
    }

    /**
     * Sets the data of node
     *
     * @param data Data
     */
    public void setData(SyntaxToken<?> data)
    {
        this.data = data;
    }

    /**
     * Sets backward link.
     *
     * @param backwardLink Backward link node.
     */
    public void setBackwardLink(TrieNode backwardLink)
    {
        this.backwardLink = backwardLink;
    }

    /**
     * Returns the backward link.
     *
     * @return The backward link.
     */
    public TrieNode getBackwardLink()
    {
        return backwardLink;
    }

    /**
     * Compares character
     *
     * @param character Character
     * @return comparation result
     */
    public boolean equalsCharacter(char character)
    {
        // Ignores case by lowering both sides unless this node was created case sensitive; a node
        // 'A' matches 'a' only when it is not case sensitive.
        return caseSensitive ? this.character == character : Character.toLowerCase(this.character) == Character.toLowerCase(character);
    }

    /**
     * Compares character
     *
     * @param character Character
     * @return comparation result
     */
    public boolean equalsCharacter(char character, boolean caseSensitive)
    {
        // Also requires the node's case mode to equal the requested one, so add keeps
        // case-sensitive and case-insensitive spellings of the same letter on separate children.
        return this.caseSensitive == caseSensitive && (this.caseSensitive ? this.character == character : Character.toLowerCase(this.character) == Character.toLowerCase(character));
    }

    public boolean hasChilds()
    {
        return childs != null && childs.size() > 0;
    }

    public boolean hasOneAggregateChildWithoutChilds()
    {
        // True for a node whose only child is an aggregate leaf; buildSuggestions treats such a
        // node as an end point rather than descending.
        return childs != null && childs.size() == 1 && childs.get(0).isAggregate() && !childs.get(0).hasChilds();
    }

    /**
     * Find child node with specified character.
     *
     * @param character Character to find node.
     * @return Founded node or null.
     */
    TrieNode lookupChild(char character)
    {
        return lookupChild(character, false);
    }

    /**
     * Find child node with specified character.
     *
     * @param character Character to find node.
     * @return Founded node or null.
     */
    TrieNode lookupChild(char character, TrieParseContext<?> context)
    {
        return lookupChild(character, false, context);
    }

    /**
     * Find child node with specified character.
     *
     * @param character     Character to find node.
     * @param caseSensitive Case sensitive flag.
     * @return Founded node or null.
     */
    TrieNode lookupChild(char character, boolean caseSensitive)
    {
        return lookupChild(character, caseSensitive, null);
    }

    /**
     * Find child node with specified character.
     *
     * @param character     Character to find node.
     * @param caseSensitive Case sensitive flag.
     * @return Founded node or null.
     */
    TrieNode lookupChild(char character, boolean caseSensitive, TrieParseContext<?> context)
    {
        // A node without children never matches; otherwise the first child in list order that
        // matches wins.
        if (!hasChilds())
            return null;
        // a not yet processed data node without character matches any character when a context is given
        for (TrieNode node : childs)
            if (node.equalsCharacter(character, caseSensitive) || (context != null && node.character == 0 && !context.isNodeProcessed(node)))
            {
                return node;
            }

        return null;
    }

    /**
     * Appends child node. This node will be last in the list of childs
     *
     * @param child Child node
     */
    public void appendChild(TrieNode child)
    {
        // Unlike createChild, the appended node keeps its own parent array and index; only this
        // node's child list changes.
        if (childs == null)
            childs = new ArrayList<TrieNode>();
        childs.add(child);
    }

    /**
     * Creates child node with specified character and appends in child's list.
     * Resulted child will be last in the list
     *
     * @param character Character of child node.
     * @return Created node
     */
    public TrieNode createChild(char character)
    {
        return createChild(character, false);
    }

    /**
     * Creates child node with specified character and appends in child's list.
     * Resulted child will be last in the list
     *
     * @param character Character of child node.
     * @return Created node
     */
    TrieNode createChild(char character, boolean caseSensitive)
    {
        if (childs == null)
            childs = new ArrayList<TrieNode>();
        // The new node takes its index from the root counter at this moment, so creation order
        // decides suggestion order.
        TrieNode child = new TrieNode(this, character, caseSensitive);
        childs.add(child);
        return child;
    }

    /**
     * Removes child
     *
     * @param child Child node to remove.
     */
    public void removeChild(TrieNode child)
    {
        // A null child is ignored; the list is searched by identity and at most the first
        // occurrence is removed.
        if (child == null)
            return;
        childs.remove(child);
    }

    /**
     * Adds string in trie and join tree at this node.
     *
     * @param str String for addition.
     * @return trie node with last character of added string
     */
    public TrieNode add(String str)
    {
        return add(str, false);
    }

    /**
     * Adds string in trie and join tree at this node.
     *
     * @param str String for addition.
     * @return trie node with last character of added string
     */
    public TrieNode add(String str, boolean caseSensitive)
    {
        // Null or empty input adds nothing and returns null.
        if (str == null || str.length() == 0)
            return null;
        TrieNode parent = this;
        boolean space = false;
        for (char c : str.toCharArray())
        {
            // Any run of spaces, tabs, CR or LF becomes a single ' ' node, so "a \t b" is stored
            // as the chain 'a', ' ', 'b'; existing children are reused, so shared prefixes share
            // nodes.
            if (isSpace(c))
            {
                c = ' ';
                if (space)
                    continue;
                else
                    space = true;
            } else
                space = false;
            TrieNode child = parent.lookupChild(c, caseSensitive);
            if (child == null)
            {
                child = parent.createChild(c, caseSensitive);
            }
            parent = child;
        }
        return parent;
    }

    /**
     * Parse the script to find last suited node in trie for script. Reads one character per time, compares.
     *
     * @param context TrieParseContext
     * @return Founded node or null if node has not been found.
     */
    public TrieNode parse(TrieParseContext<?> context)
    {
        // Leading whitespace and comments are dropped before anything is matched, and the start
        // node gets a chance to process its own data or follow its backward link.
        while (context.skipSpaces() || context.skipMultilineComments() || context.skipOneLineComments())
            ;
        TrieNode node = processDataAndBackwardLink(context);
        if (node == null)
            return null;
        boolean wasSpace = false;
        while (context.hasNext())
        {
            char c = ' ';
            // A run of whitespace and comments yields one ' ' step; further skips while the flag
            // is set are absorbed, so a space followed by a comment still counts as one space.
            if (context.skipSpaces() || context.skipMultilineComments() || context.skipOneLineComments())
            {
                if (wasSpace)
                    continue;
                c = ' ';
                wasSpace = true;
            } else
            {
                c = context.next();
                wasSpace = false;
            }
            // Node can be null after the modifier fallback below found no ' ' child; parsing then
            // fails on the next character.
            if (node == null)
                return null;
            // After a delimiter node an input space is ignored unless the trie spells out a ' '
            // child, so input "( x" matches a trie path "(x".
            if (isDelimiter(node.character) && c == ' ')
            {
                TrieNode childNode = node.lookupChild(c, context);
                if (childNode == null || childNode.character != ' ')
                    continue;
            }
            TrieNode childNode = node.lookupChild(c, context);
            // A space before a delimiter is optional in input: when the delimiter has no direct
            // child it is looked up under a ' ' child, so input "a," matches the path 'a', ' ',
            // ','.
            if (childNode == null && isDelimiter(c))
            {
                childNode = node.lookupChild(' ', context);
                if (childNode != null)
                    childNode = childNode.lookupChild(c, context);
            }
            // On a mismatch, a backward link or a modifier node lets the same character be read
            // again: skip(-1) rewinds one position and the loop retries from the link target or
            // from the modifier's ' ' child. Anything else fails the parse with null.
            if (childNode == null)
            {
                if (node.getBackwardLink() != null)
                {
                    node = node.getBackwardLink();
                    context.skip(-1);
                    continue;
                } else if (node.getData() instanceof Modifier)
                {
                    node = node.lookupChild(' ', context);
                    context.skip(-1);
                    continue;
                }
                return null;
            } else if (childNode.getParent() != null && childNode.getParent().length > 1)
                context.setParentFor(node, childNode);
            node = childNode;

            // Entering the child can hand parameter text to the parameter parser, advance the
            // position past it, or redirect to a backward link; null means a completion was
            // produced or a required parameter failed.
            node = node.processDataAndBackwardLink(context);
            if (node == null)
                return null;

            // Consecutive ' ' nodes after an input space are passed through in one step, since the
            // input's whitespace run was already collapsed to one character.
            while (c == ' ' && node.character == ' ' && node.childs != null && node.childs.size() == 1 && node.childs.get(0).character == ' ')
            {
                childNode = node.childs.get(0);
                if (childNode.getParent() != null && childNode.getParent().length > 1)
                    context.setParentFor(node, childNode);
                node = childNode;
            }
        }
        // The node reached when input runs out; a complete prefix of a statement therefore gives
        // an inner node, not necessarily a leaf.
        return node;
    }

    /**
     * Handles arriving at this node: modifiers are registered, parameters are parsed from the
     * remaining script, and a finished node with a backward link is replaced by the link target.
     * Returns this, the link target, parent[0] when an optional parameter is bypassed, or null
     * when parsing must stop because a completion was set or a required parameter failed.
     */
    TrieNode processDataAndBackwardLink(TrieParseContext<?> context)
    {
        if (data != null)
        {
            if (data instanceof BlockModifier)
            {
                // Block modifiers on '(' and ')' adjust the context's block depth before being
                // registered like any other modifier.
                if (character == '(')
                    context.startBlockModifier();
                else if (character == ')')
                    context.endBlockModifier();
                context.addProcessedNode(this);
                context.addModifier((AbstractModifier) data, this);
            } else if (data instanceof AbstractModifier)
            {
                context.addProcessedNode(this);
                context.addModifier((AbstractModifier) data, this);
            } else if (data instanceof SyntaxParameter && context.getRemainingScript().trim().length() > 0)
            {
                // A parameter is only tried when non-blank script remains; otherwise the node
                // stays unprocessed and falls through to the backward link check.
                context.addProcessedNode(this);
                SyntaxParameter<?> parameter = (SyntaxParameter<?>) data;
                StatementValueList statement = new StatementValueList("templist");
                String script = context.getRemainingScript();
                String processedScript = context.getProcessedScript();
                ScriptParser parser = new ScriptParser(script);
                // Offset where the parameter text starts in the whole script, used to move
                // exception positions from the parameter text into whole-script terms; clamped at
                // 0.
                int position = context.getPosition() - 1;
                if (position < 0)
                    position = 0;
                try
                {
                    // Parameters that run to the end of the command are not parsed here; their
                    // completion is computed at once and a non-null result stops the parse.
                    if (parameter.isEndDelimiterToCommandEnd() && parameter.isCompletionable())
                    {
                        context.setParameterCompletion(parameter.complete(script, processedScript, context.getCallable(), context.getSession()));
                        setLineNumberAndPositionsForCompletionException(context.getParameterCompletion(), context, script, position);
                        if (context.getParameterCompletion() != null)
                            return null;
                    } else if (parameter.parse(statement, parser) == null)
                    {
                        // A failed optional parameter is bypassed: the position moves past the
                        // remaining text only to test whether this is the script's end, and the
                        // finally block rewinds by one more than it skipped, so with n = 4 it
                        // moves 4 forward and 5 back, ending one position before and letting the
                        // caller reread that character from parent[0].
                        if (!data.isRequired())
                        {
                            int toSkipCount = script.length() - 1;
                            context.skip(toSkipCount);
                            try
                            {
                                if (context.isAtEnd() && parameter.isCompletionable())
                                {
                                    DSLCompletion completion = parameter.complete(script, processedScript, context.getCallable(), context.getSession());
                                    // With nothing to complete the optional parameter is simply
                                    // bypassed.
                                    if (completion == null)
                                        return parent[0];
                                    setLineNumberAndPositionsForCompletionException(context.getParameterCompletion(), context, script, position);
                                    context.setPartialParameterCompletion(completion);
                                    return parent[0];

                                }
                                return parent[0];
                            } finally
                            {
                                context.skip(-1 - toSkipCount);
                            }
                        }
                    } else
                    {
                        // On success the context advances by the parser's position minus one,
                        // moving past the consumed parameter text.
                        int toSkipCount = parser.getPosition() - 1;
                        context.skip(toSkipCount);
                        // Completion runs at the script's end for completionable parameters, or
                        // always for parameters that ask for it; in the middle of the script it
                        // sees only the consumed text.
                        if ((context.isAtEnd() && parameter.isCompletionable()) || parameter.isAlwaysComplete())
                        {
                            if (!context.isAtEnd())
                                script = script.substring(0, toSkipCount);
                            DSLCompletion completion = parameter.complete(script, processedScript, context.getCallable(), context.getSession());
                            // The result is used at the end of the script or when it carries an
                            // exception: a required parameter stops the parse with it, while an
                            // optional one keeps it as a partial completion, rewinds and is
                            // bypassed through parent[0].
                            if (context.isAtEnd() || (completion != null && completion.getException() != null))
                            {
                                if (completion != null)
                                {
                                    setLineNumberAndPositionsForCompletionException(completion, context, script, position);
                                    if (data.isRequired())
                                    {
                                        context.setParameterCompletion(completion);
                                        return null;
                                    } else
                                    {
                                        context.setPartialParameterCompletion(completion);
                                        context.skip(-1 - toSkipCount);
                                        return parent[0];
                                    }
                                } else if (!data.isRequired())
                                {
                                    context.skip(-1 - toSkipCount);
                                    return parent[0];
                                }
                            }
                        }
                    }
                } catch (DSLSyntaxValidationException ex)
                {
                    // A validation failure becomes a completion for completionable parameters and
                    // stops a required one; an optional non-completionable parameter falls through
                    // to the backward link check.
                    if (parameter.isCompletionable())
                    {
                        context.setParameterCompletion(parameter.complete(script, processedScript, context.getCallable(), context.getSession()));
                        setLineNumberAndPositionsForCompletionException(context.getParameterCompletion(), context, script, position);
                        return null;
                    }
                    if (parameter.isRequired())
                        return null;
                }
            }
        }
        // A backward link is followed only when every leaf below this node has its closest data
        // node processed, so the branch is exhausted; a block paren on the target updates block
        // depth as if it were entered.
        if (backwardLink != null && isAllChildsProcessed(context))
        {
            if (backwardLink.data instanceof BlockModifier)
            {
                if (backwardLink.character == '(')
                    context.startBlockModifier();
                else if (backwardLink.character == ')')
                    context.endBlockModifier();
            }
            return backwardLink;
        } else
            return this;
    }

    private void setLineNumberAndPositionsForCompletionException(DSLCompletion completion, TrieParseContext<?> context, String script, int scriptPosition)
    {
        if (completion == null || completion.getException() == null || !(completion.getException() instanceof ParserException))
            return;
        ParserException exception = (ParserException) completion.getException();
        // Exceptions without a usable line or position are left untouched.
        if (exception.getLineNumber() <= 0 || exception.getPositionInLine() < 0)
            return;
        // The exception's position is taken as one based: it is turned into an offset within the
        // parameter text, shifted by that text's start in the whole script, and written back as
        // line and position in the whole script.
        int position = BufferUtils.getAbsolutePosition(script, exception.getLineNumber(), exception.getPositionInLine() - 1);
        position += scriptPosition;
        BufferUtils.setLineAndPositions(exception, context.getScript(), position);
    }

    /**
     * Variant for completions of empty text: the exception is placed one character before the
     * current position, or at 0.
     */
    private void setLineNumberAndPositionsForCompletionException(DSLCompletion completion, TrieParseContext<?> context)
    {
        if (completion == null || completion.getException() == null || !(completion.getException() instanceof ParserException))
            return;
        ParserException exception = (ParserException) completion.getException();
        if (exception.getLineNumber() <= 0 || exception.getPositionInLine() < 0)
            return;
        BufferUtils.setLineAndPositions(exception, context.getScript(), context.getPosition() > 0 ? context.getPosition() - 1 : 0);
    }

    /**
     * Perfome script parsing and find node for complete.
     *
     * @param context TrieParseContext.
     * @return         Last node. This is node for completion.
     */
    public TrieNode complete(TrieParseContext<?> context, DSLCompletion completion)
    {
        TrieNode node = this;
        // Exhausted nodes with backward links are left first, so completion starts where the
        // grammar continues.
        while (node.getBackwardLink() != null && node.isAllChildsProcessed(context))
            node = node.getBackwardLink();
        // The partial word at the end of the script; a parameter that cannot complete drops it,
        // since its value is not offered as completion.
        String prefix = buildPrefix(context);
        boolean isPrefixExists = prefix.length() > 0;
        if (node.getData() instanceof SyntaxParameter && !((SyntaxParameter<?>) node.getData()).isCompletionable())
            prefix = "";
        while (true)
        {
            TrieNode child = null;
            // The walk descends only while the next step is forced: a single child that is a
            // space, or a single child while a prefix is pending, while inside a literal modifier
            // word, or while required data lies ahead.
            if (node.childs != null && node.childs.size() == 1 && (node.childs.get(0).character == ' ' || isPrefixExists || node.isInTheMiddleOfModifier(context) || node.existsNotProcessedRequiredChild(context)))
                child = node.childs.get(0);
            // More than one unprocessed data node ahead makes the continuation ambiguous, so the
            // walk stops and leaves the choice to suggestions.
            if (child == null && node.countOfNotProcessedDataChilds(context, false) > 1)
                break;
            // Otherwise the first child whose subtree holds an unprocessed required data node is
            // taken.
            if (child == null)
                child = node.getFirstNotProcessedRequiredChild(context);
            if (child == null)
                break;
            // Reaching a data node ends the pending prefix, so further single-child steps need one
            // of the other reasons.
            if (child.data != null)
                isPrefixExists = false;
            if (child.getParent() != null && child.getParent().length > 1)
                context.setParentFor(node, child);
            node = child;
            // At the script's end, stepping into an unprocessed completionable parameter that is
            // the first child of the start node asks the parameter to complete empty text; a
            // non-null answer replaces the whole completion and the method ends with null.
            if (context.isAtEnd() && childs != null && childs.get(0) == node && node.getData() instanceof SyntaxParameter && ((SyntaxParameter<?>) node.getData()).isCompletionable() && !context.isNodeProcessed(node))
            {
                DSLCompletion c = ((SyntaxParameter<?>) node.getData()).complete("", context.getProcessedScript(), context.getCallable(), context.getSession());
                if (c != null)
                {
                    completion.setCompletion(c.getCompletion());
                    completion.setSuggestions(c.getSuggestions());
                    completion.setException(c.getException());
                    setLineNumberAndPositionsForCompletionException(completion, context);
                    return null;
                }
            }
            if (node.data != null)
                context.addProcessedNode(node);
            // Without any processed modifier the walk stops at the first space, completing only
            // the current word.
            if (context.getProcessedModifiers().size() == 0 && node.character == ' ')
                break;
        }
        context.addProcessedNode(node);
        // The path back to the start node is scanned from the end node upward; when the end node
        // is neither a space nor data, the completion is cut back to the data node on that path
        // nearest the start node, if any.
        List<TrieNode> nodes = node.buildNodesUpTo(context, this);
        if (nodes != null)
        {
            boolean needToCheck = false;
            TrieNode lastDataNode = null;
            for (TrieNode n : nodes)
            {
                if (!needToCheck && (n.character == ' ' || n.getData() != null))
                    break;
                needToCheck = true;
                if (n.getData() != null)
                    lastDataNode = n;
            }
            if (lastDataNode != null)
                node = lastDataNode;
        }
        // Literal text and parameter syntax along the path become a sequence prefixed by the typed
        // word; with no path, the typed word alone is offered with its length as offset.
        Suggestion suggestion = node.buildCompletionUpToNode(context, this);
        if (suggestion != null)
        {
            suggestion = suggestion.asSequence().prependPrefix(prefix).compress();
            completion.setCompletion(suggestion);
        } else if (prefix != null && prefix.length() > 0)
            completion.setCompletion(new TokenSuggestion(prefix).setOffset(prefix.length()));
        return node;
    }

    /**
     * Build all possible completions and set them in {@link DSLCompletion}
     *
     * @param context       Context.
     * @param completion    Completion for set suggestions.
     */
    public void buildSuggestions(final TrieParseContext<?> context, final DSLCompletion completion)
    {
        TrieNode node = this;
        // A finished node without children continues from its backward link.
        if (!hasChilds() && getBackwardLink() != null)
            node = getBackwardLink();
        final List<TrieNode> leafs = new ArrayList<TrieNode>();
        final TrieNode topNode = node;
        topNode.accept(new Visitor()
        {
            public boolean visit(TrieNode node)
            {
                // Block openings already entered are not descended again.
                if (topNode != node && node.getData() instanceof BlockModifier && node.equalsCharacter('(') && context.isNodeProcessed(node))
                    return false;
                // At a fork below the top, the path to the top picks a candidate: if the fork
                // itself is a space or data node and some node on the path holds data, the fork is
                // the candidate; otherwise the data node on the path nearest the top is. When a
                // candidate exists the subtree below the fork is not visited.
                if (node != topNode && node.childs != null && node.childs.size() > 1)
                {
                    List<TrieNode> nodes = node.buildNodesUpTo(context, topNode);
                    if (nodes != null && nodes.size() > 0)
                    {
                        boolean weAreAtTheGoodEnd = true;
                        TrieNode lastDataNode = null;
                        for (TrieNode n : nodes)
                        {
                            if (weAreAtTheGoodEnd && (n.character == ' ' || n.getData() != null))
                                break;
                            weAreAtTheGoodEnd = false;
                            if (n.getData() != null)
                                lastDataNode = n;
                        }
                        if (lastDataNode == null && weAreAtTheGoodEnd)
                        {
                            weAreAtTheGoodEnd = false;
                            for (TrieNode n : nodes)
                                if (n.getData() != null)
                                {
                                    weAreAtTheGoodEnd = true;
                                    break;
                                }
                            if (weAreAtTheGoodEnd)
                                lastDataNode = node;
                        }
                        if (lastDataNode != null)
                        {
                            // The candidate is collected if it is new, its closest data node is
                            // unprocessed and it or its first parent is repeatable, or in any case
                            // when every processed node lies to its left.
                            if (!leafs.contains(lastDataNode) && (!context.isClosestDataNodeProcessed(lastDataNode) && (lastDataNode.isRepeatable() || lastDataNode.parent != null && lastDataNode.parent[0].isRepeatable())) || context.isAllProcessedNodesLeftThan(lastDataNode))
                                leafs.add(lastDataNode);
                            return false;
                        }
                    }
                }
                // Inner nodes are descended, except one whose only child is a childless aggregate,
                // which counts as a leaf.
                if (node.hasChilds() && !node.hasOneAggregateChildWithoutChilds())
                    return true;
                // A leaf is collected when it is new, not aggregate, its closest data node is
                // unprocessed and every processed node lies to its left.
                if (!(!leafs.contains(node) && !node.isAggregate() && (!context.isClosestDataNodeProcessed(node) && context.isAllProcessedNodesLeftThan(node))))
                    return true;
                leafs.add(node);
                return true;
            }
        }, context);
        // Suggestions follow the order in which the nodes were created.
        Collections.sort(leafs, new Comparator<TrieNode>()
        {
            public int compare(TrieNode node1, TrieNode node2)
            {
                return node1.getIndex() - node2.getIndex();
            }
        });
        for (TrieNode leaf : leafs)
        {
            // A leaf below merge nodes can yield several paths; each is appended to the completion
            // already set and compressed.
            List<Suggestion> suggestions = leaf.buildAllCompletionsUpToNode(context, node);
            if (suggestions != null)
                for (Suggestion suggestion : suggestions)
                {
                    suggestion = suggestion.asSequence().prepend(completion.getCompletion()).compress();
                    completion.addSuggestion(suggestion);
                }
        }
    }

    /**
     * Collects the path from this node up to top, top excluded and this node first, following the
     * parent the context recorded at merge nodes and parent[0] elsewhere; for root, 'a', 'b',
     * calling it on 'b' with root gives ['b', 'a']. Empty when this is top or when the root is
     * passed without meeting top.
     */
    public List<TrieNode> buildNodesUpTo(TrieParseContext<?> context, TrieNode top)
    {
        List<TrieNode> nodes = new ArrayList<TrieNode>();
        if (this == top)
            return nodes;
        TrieNode node = this;
        do
        {
            nodes.add(node);
            if (node.parent != null)
            {
                TrieNode p = null;
                if (node.parent.length > 1)
                    p = context.getParentFor(node);
                node = p != null ? p : node.parent[0];
            } else
                node = null;
        }
        while (node != null && node != top);
        if (node != top)
            nodes.clear();
        return nodes;
    }

    /**
     * Turns the path from top down to this node into a suggestion sequence: literal characters
     * accumulate into one token that is flushed at a character-less node, at a parameter node or
     * at this node, and each parameter adds its syntax. A path 'g', 'o', ' ' then a parameter node
     * gives token "go " followed by the parameter's syntax.
     */
    private Suggestion buildCompletionUpToNode(TrieParseContext<?> context, TrieNode top)
    {
        if (this == top)
            return null;
        TrieNode node = this;
        List<TrieNode> nodes = node.buildNodesUpTo(context, top);
        if (nodes == null || nodes.size() == 0)
            return null;

        SuggestionSequence sequence = new SuggestionSequence();
        StringBuilder builder = null;
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            node = nodes.get(i);
            if (node.character != 0)
            {
                if (builder == null)
                    builder = new StringBuilder();
                // A whitespace before a delimiter is dropped, so a path "f (" yields the token
                // "f(".
                if (isDelimiter(node.character) && builder.length() > 0 && isSpace(builder.charAt(builder.length() - 1)))
                    builder.setLength(builder.length() - 1);
                builder.append(node.character);
            }
            if (node.character == 0 || node.data instanceof SyntaxParameter || i == 0)
            {
                if (builder != null)
                {
                    sequence.add(new TokenSuggestion(builder.toString()));
                    builder = null;
                }
                if (node.data instanceof SyntaxParameter)
                    sequence.add(new SyntaxSuggestion(null, node.data.getSyntax()));
            }
        }

        return sequence;
    }

    /**
     * Like buildNodesUpTo but branching at merges: at the first node with several parents the walk
     * stops and each parent that is unprocessed or repeatable contributes its own completions
     * recursively. Single-parent nodes still ask the context first.
     */
    private List<Suggestion> buildAllCompletionsUpToNode(TrieParseContext<?> context, TrieNode top)
    {
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        if (this == top)
            return suggestions;
        TrieNode node = this;
        List<TrieNode> nodes = new ArrayList<TrieNode>();
        do
        {
            nodes.add(node);
            if (node.parent != null)
                if (node.parent.length > 1)
                {
                    for (TrieNode p : node.parent)
                    {
                        if (!context.isNodeProcessed(p) || p.isRepeatable())
                            suggestions.addAll(p.buildAllCompletionsUpToNode(context, top));
                    }
                    break;
                } else
                {
                    TrieNode p = context.getParentFor(node);
                    if (p == null)
                        p = node.parent[0];
                    node = p;
                }
            else
                node = null;
        }
        while (node != null && node != top);
        // Node is null only when the walk passed the root without meeting top, and then the list
        // stays empty.
        if (node != null)
        {
            SuggestionSequence sequence = buildSuggestionFromNodesSequence(nodes);
            // The part from the merge node down to this node is appended to each parent's
            // suggestion; with no eligible parent it stands alone, covering only the part below
            // the merge.
            if (suggestions.size() > 0)
            {
                for (int i = 0; i < suggestions.size(); i++)
                {
                    // Joining "x " with " y" drops the second space so the result reads "x y".
                    if (suggestions.get(i).getDisplayString().endsWith(" ") && sequence.getDisplayString().startsWith(" ") && sequence.size() > 0 && sequence.get(0).getToken() != null && sequence.get(0).getToken().startsWith(" "))
                        sequence.get(0).setToken(sequence.get(0).getToken().substring(1));
                    suggestions.set(i, suggestions.get(i).asSequence().add(sequence));
                }
            } else
                suggestions.add(sequence);
        }
        return suggestions;
    }

    /**
     * Same assembly as in buildCompletionUpToNode for a list ordered from the deepest node upward,
     * so it is read from the end.
     */
    private SuggestionSequence buildSuggestionFromNodesSequence(List<TrieNode> nodes)
    {
        SuggestionSequence sequence = new SuggestionSequence();
        StringBuilder builder = null;
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            TrieNode node = nodes.get(i);
            if (node.character != 0)
            {
                if (builder == null)
                    builder = new StringBuilder();
                if (isDelimiter(node.character) && builder.length() > 0 && isSpace(builder.charAt(builder.length() - 1)))
                    builder.setLength(builder.length() - 1);
                builder.append(node.character);
            }
            if (node.character == 0 || node.data instanceof SyntaxParameter || i == 0)
            {
                if (builder != null)
                {
                    sequence.add(new TokenSuggestion(builder.toString()));
                    builder = null;
                }
                if (node.data instanceof SyntaxParameter)
                    sequence.add(new SyntaxSuggestion(null, node.data.getSyntax()));
            }
        }
        return sequence;
    }

    private String buildPrefix(TrieParseContext<?> context)
    {
        int n = 0;
        String result = "";
        // Outside the end of the script no prefix exists.
        if (context.isAtEnd())
        {
            // Steps back to the last delimiter and one forward, reads the rest as the typed word,
            // then steps forward again; n steps back are matched by 1 + (n - 1) forward, so the
            // position ends where it started.
            while (context.position() > 0 && !isDelimiter(context.current()))
            {
                context.skip(-1);
                n++;
            }
            if (n > 0)
            {
                context.skip(1);
                n--;
            }
            result = context.getRemainingScript();
            // A lone delimiter is not a word.
            if (result.length() == 1 && isDelimiter(result.charAt(0)))
                result = "";
            context.skip(n);
        }
        return result;
    }

    /**
     * Pre-order traversal in child order; a visitor returning false skips the node's subtree.
     * Backward links are not followed.
     */
    public void accept(Visitor visitor, TrieParseContext<?> context)
    {
        if (!visitor.visit(this))
            return;
        if (childs != null)
            for (TrieNode child : childs)
            {
                TrieNode oldParent = null;
                // While a merge child is visited the context records this node as its parent, and
                // the previous record is restored afterwards, so upward walks inside the visitor
                // follow the visiting path.
                if (context != null)
                {
                    oldParent = context.getParentFor(child);
                    if (child.getParent() != null && child.getParent().length > 1)
                        context.setParentFor(this, child);
                }
                child.accept(visitor, context);
                if (context != null)
                    context.setParentFor(oldParent, child);
            }
    }

    public static interface Visitor
    {
        /**
         * Return true to descend into the node's children, false to skip them.
         */
        boolean visit(TrieNode node);
    }

    public static abstract class LeafNodesVisitor implements Visitor
    {
        @Override
        public boolean visit(TrieNode node)
        {
            // Inner nodes always descend; onLeafNode sees only nodes without children.
            return node.hasChilds() || onLeafNode(node);
        }

        public abstract boolean onLeafNode(TrieNode node);
    }

    /**
     * True when there are no children, otherwise only when every leaf below has its closest data
     * node processed.
     */
    private boolean isAllChildsProcessed(final TrieParseContext<?> context)
    {
        if (childs == null)
            return true;
        // The one-element array lets the anonymous visitor update the result; once false,
        // remaining children are skipped and later leaves keep it false.
        final boolean[] result = new boolean[]{true};
        for (TrieNode child : childs)
        {
            if (!result[0])
                break;

            child.accept(new LeafNodesVisitor()
            {
                @Override
                public boolean onLeafNode(TrieNode node)
                {
                    result[0] &= context.isClosestDataNodeProcessed(node);
                    return result[0];
                }
            }, context);
        }

        return result[0];
    }

    /**
     * Looks below this node down to the first data node on each branch, not past it, and reports
     * whether any of those is required and still unprocessed.
     */
    public boolean existsNotProcessedRequiredChild(final TrieParseContext<?> context)
    {
        final boolean[] result = new boolean[]{false};
        final TrieNode startNode = this;
        accept(new Visitor()
        {
            @Override
            public boolean visit(TrieNode node)
            {
                if (node == startNode)
                    return true;
                if (node.getData() != null)
                {
                    if (node.getData().isRequired() && !context.isNodeProcessed(node))
                        result[0] = true;
                    return false;
                }
                return true;
            }
        }, context);
        return result[0];
    }

    /**
     * Counts, below this node, the nearest unprocessed data nodes on each branch; with required
     * set, optional data nodes are passed through and only required ones count and stop the
     * descent. For an optional P above a required Q, both unprocessed, the count is 1 either way:
     * P without the flag, Q with it.
     */
    private int countOfNotProcessedDataChilds(final TrieParseContext<?> context, final boolean required)
    {
        final int[] result = new int[]{0};
        final TrieNode startNode = this;
        accept(new Visitor()
        {
            @Override
            public boolean visit(TrieNode node)
            {
                if (node == startNode)
                    return true;
                if (node.getData() != null && (!required || node.getData().isRequired()))
                {
                    if (!context.isNodeProcessed(node))
                        result[0]++;
                    return false;
                }
                return true;
            }
        }, context);
        return result[0];
    }

    /**
     * The first child in list order whose own subtree holds an unprocessed required data node; the
     * child's own data is not counted, since the count starts below it.
     */
    private TrieNode getFirstNotProcessedRequiredChild(final TrieParseContext<?> context)
    {
        if (childs == null || childs.size() == 0)
            return null;
        for (TrieNode child : childs)
            if (child.countOfNotProcessedDataChilds(context, true) > 0)
                return child;
        return null;
    }

    /**
     * Climbs while the parent has a single child, using the context's parent choice at merges, and
     * returns the topmost node reached. With root children {a, e} and a -> b -> {c, d}, it returns
     * c from c and a from b.
     */
    public TrieNode findLastNodeBeforeFork(TrieParseContext<?> context)
    {
        TrieNode node = this;
        while (node.parent != null)
        {
            TrieNode p = context.getParentFor(node);
            if (p == null)
                p = node.parent[0];
            if (p == null || p.childs.size() > 1)
                break;
            node = p;
        }
        return node;
    }

    private boolean isInTheMiddleOfModifier(TrieParseContext<?> context)
    {
        // The context is not consulted: any node without data that is not aggregate counts as part
        // of a literal word.
        return getData() == null && !isAggregate();
    }

    /**
     * Decides order at the nearest fork shared by both paths: the first loop maps each fork
     * ancestor of this node to the branch leading here, the second climbs from right until it
     * meets one of those forks and compares branch positions. With fork F having children [A, B],
     * this under A and right under B give true; no shared fork gives false.
     */
    public boolean isLeftThen(TrieParseContext<?> context, TrieNode right)
    {
        TrieNode left = this;
        Map<TrieNode, TrieNode> leftParents = new HashMap<TrieNode, TrieNode>();
        while (left != null)
        {
            left = left.findLastNodeBeforeFork(context);
            if (left.parent != null)
            {
                TrieNode p = context.getParentFor(left);
                if (p == null)
                    p = left.parent[0];
                leftParents.put(p, left);
                left = p;
            } else
                left = null;
        }
        while (right != null)
        {
            right = right.findLastNodeBeforeFork(context);
            if (right.parent != null)
            {
                TrieNode p = context.getParentFor(right);
                if (p == null)
                    p = right.parent[0];
                left = leftParents.get(p);
                if (left != null)
                    return p.childs.indexOf(left) < p.childs.indexOf(right);
                else
                    right = p;
            } else
                right = null;
        }
        return false;
    }

    /**
     * Prints content of trie starting from this node.
     *
     * @param builder Resulted content will be appened to the end of builder.
     */
    public void print(StringBuilder builder)
    {
        printUpToNode(builder, null);
    }

    /**
     * Appends characters from this node up through first parents, stopping before node, so the
     * text comes out reversed; parameter syntax is appended reversed so that a final reversal
     * restores it.
     */
    public void printUpToNode(StringBuilder builder, TrieNode node)
    {
        if (this == node)
            return;
        if (character != 0)
            builder.append(character);
        else if (data instanceof SyntaxParameter)
            builder.append(new StringBuilder(data.getSyntax()).reverse().toString());
        if (parent != null)
            parent[0].printUpToNode(builder, node);
    }

    @Override
    public String toString()
    {
        // A path 'a', 'b' then a parameter with syntax "<x>" is printed as ">x<ba" and returned as
        // "ab<x>".
        StringBuilder builder = new StringBuilder();
        print(builder);
        return builder.reverse().toString();
    }

    private static boolean isSpace(char c)
    {
        // Whitespace here means space, tab, LF and CR only.
        return " \t\n\r".indexOf(c) != -1;
    }

    private static boolean isDelimiter(char c)
    {
        // Delimiters end the typed word in buildPrefix and make surrounding spaces optional during
        // parse.
        return isSpace(c) || ",()'\"{}".indexOf(c) >= 0;
    }
}
