/*
 * Holds the cursor state for one parse of a script over the trie: a position into the script, a
 * line number kept in step with it, and the callable, session and operation passed through to
 * nodes. Nodes move the cursor with next, skip and the skip* helpers, and each of these counts the
 * newlines it crosses. Processed nodes, processed modifiers and condition-node parents are
 * recorded as parsing goes. While a block modifier is open, touched nodes are also collected, so
 * ending or restarting the block clears their parents and drops repeatable ones from the processed
 * list.
 */
package com.alvitra.slex.lang.trie;

import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrieParseContext<T extends SLCallable> {

    /**
     * One-based, and adjusted by applyLineNumbers whenever the position moves.
     */
    private int lineNumber = 1;

    private String script;
    private int position;
    private T callable;
    private MFSession session;
    private AbstractDSLOperation<T> operation;

    private List<TrieNode> processedNodes = new ArrayList<TrieNode>();
    private List<AbstractModifier<?>> processedModifiers = new ArrayList<AbstractModifier<?>>();
    /**
     * Keyed by condition node, mapping to the node given to setParentFor.
     */
    private Map<TrieNode, TrieNode> parents = new HashMap<TrieNode, TrieNode>();
    /**
     * Null while no block modifier is open, which turns addToBlockNodes into a no-op.
     */
    private List<TrieNode> blockNodes;

    private DSLCompletion parameterCompletion;
    private DSLCompletion partialParameterCompletion;

    TrieParseContext(String script, T callable, MFSession session, AbstractDSLOperation<T> operation) {
        this.script=script;
        this.position=0;
        this.callable = callable;
        this.session = session;
        this.operation = operation;
    }

    boolean hasNext() {
        return position < script.length();
    }

    boolean isAtEnd() {
        return position>=script.length();
    }

    /**
     * Throws IndexOutOfBoundsException at the end of the script. Newlines are counted before
     * position is advanced.
     */
    char next() {
        checkPosition();
        increaseLineNumbers(position, position+1);
        return script.charAt(position++);
    }

    /**
     * Returns the last consumed character, or the first one before anything is consumed. For "ab",
     * positions 0 and 1 both give 'a' and position 2 gives 'b'. Throws only once position is past
     * length.
     */
    char current() {
        if (position-1>=script.length()) {
            throw new IndexOutOfBoundsException();
        }
        return position==0?script.charAt(position):script.charAt(position-1);
    }

    /**
     * Starts at the last consumed character, so that character is included: for "abc" at position
     * 2 this gives "bc".
     */
    String getRemainingScript() {
        if (position-1>=script.length()) {
            throw new IndexOutOfBoundsException();
        }
        return position==0?script.substring(position):script.substring(position-1);
    }

    /**
     * Returns the text before the last consumed character: for "abc", position 2 gives "a", and
     * positions 0 or 1 give "".
     */
    public String getProcessedScript() {
        return position<=1?"":script.substring(0, position>script.length()?script.length()-1:position-1);
    }

    int position() {
        return position;
    }

    int length() {
        return script.length();
    }

    /**
     * A negative offset moves back and subtracts the newlines between the new and old positions;
     * zero changes nothing.
     */
    void skip(int offset) {
        if (offset>0) {
            increaseLineNumbers(position, position+offset);
        } else {
            decreaseLineNumbers(position+offset, position);
        }

        position+=offset;
    }

    String getScript() {
        return script;
    }

    int getPosition() {
        return position;
    }

    int getLineNumber() {
        return lineNumber;
    }

    void checkPosition() {
        if (position>=script.length()) {
            throw new IndexOutOfBoundsException();
        }
    }

    boolean skipMultilineComments() {
        int oldPosition = position;
        // BufferUtils returns the new position, and the returned flag tells whether anything was
        // skipped.
        position = BufferUtils.skipMultilineComments(script, position);

        increaseLineNumbers(oldPosition, position);

        return oldPosition!=position;
    }

    boolean skipOneLineComments() {
        int oldPosition = position;
        position = BufferUtils.skipOneLineComments(script, position);

        increaseLineNumbers(oldPosition, position);
        
        return oldPosition!=position;
    }

    public boolean skipSpaces() {
        int oldPosition = position;
        position = BufferUtils.skipSpaces(script, position);

        increaseLineNumbers(oldPosition, position);

        return oldPosition!=position;
    }

    private void increaseLineNumbers(int start, int end) {
        applyLineNumbers(start, end, 1);
    }

    private void decreaseLineNumbers(int start, int end) {
        // Clamps a start that a large negative skip would push below zero.
        applyLineNumbers(start>0?start:0, end, -1);
    }

    private void applyLineNumbers(int start, int end, int factor) {
        // Stops at the end of the script, so ranges past the end count nothing.
        while(start<end && start<script.length()) {
            if (BufferUtils.isNewLine(script.charAt(start++))) {
                lineNumber+=factor;
            }
        }
    }

    T getCallable() {
        return callable;
    }

    MFSession getSession() {
        return session;
    }

    AbstractDSLOperation<T> getOperation() {
        return operation;
    }

    /**
     * The node also goes through addProcessedNode, so its rule for repeatable nodes applies.
     */
    public void addModifier(AbstractModifier<?> modifier, TrieNode node) {
        processedModifiers.add(modifier);

        addProcessedNode(node);
    }

    public List<AbstractModifier<?>> getProcessedModifiers() {
        return processedModifiers;
    }

    public void addProcessedNode(TrieNode node) {
        // Repeatable nodes are never marked processed, so they can match again; they also skip
        // block tracking.
        if (node.isRepeatable()) {
            return;
        }

        // Keeps processedNodes free of duplicates.
        if (!processedNodes.contains(node)) {
            processedNodes.add(node);
        }

        addToBlockNodes(node);
    }

    public boolean isNodeProcessed(TrieNode node) {
        return processedNodes.contains(node);
    }

    /**
     * Walks up through the first parent to the nearest node carrying data and reports whether that
     * node was processed; returns false if there is none.
     */
    public boolean isClosestDataNodeProcessed(TrieNode node) {
        if (processedNodes.contains(node)) {
            return true;
        }

        while(node!=null && node.getData()==null) {
            node = node.getParent()!=null?node.getParent()[0]:null;
        }

        return node!=null && isNodeProcessed(node);
    }

    /**
     * Returns true when no nodes are processed, and false as soon as node.isLeftThen(this, n)
     * holds for one of them.
     */
    public boolean isAllProcessedNodesLeftThan(TrieNode node) {
        for(TrieNode n : processedNodes) {
            if (node.isLeftThen(this, n)) {
                return false;
            }
        }

        return true;
    }

    public void setParentFor(TrieNode node, TrieNode conditionNode) {
        // A later call for the same condition node replaces the earlier parent.
        parents.put(conditionNode, node);
        addToBlockNodes(conditionNode);
    }

    public TrieNode getParentFor(TrieNode conditionNode) {
        return parents.get(conditionNode);
    }

    public void addToBlockNodes(TrieNode node) {
        if (blockNodes!=null && !blockNodes.contains(node)) {
            blockNodes.add(node);
        }
    }

    /**
     * Clears what an unfinished earlier block collected before starting a fresh list.
     */
    public void startBlockModifier() {
        removeBlockNodes();
        blockNodes = new ArrayList<TrieNode>();
    }

    public void endBlockModifier() {
        removeBlockNodes();
        blockNodes = null;
    }

    private void removeBlockNodes() {
        if (blockNodes==null) {
            return;
        }

        for(TrieNode n : blockNodes) {
            if (n.isRepeatable()) {
                processedNodes.remove(n);
            }

            // Every collected node loses its parent entry, whether repeatable or not.
            parents.remove(n);
        }
    }

    /**
     * When set, Trie.complete returns this completion at once.
     */
    public void setParameterCompletion(DSLCompletion completion) {
        this.parameterCompletion = completion;
    }

    public DSLCompletion getParameterCompletion() {
        return parameterCompletion;
    }

    /**
     * Trie.complete uses this when parsing finds no node, and otherwise merges it into its result.
     */
    public void setPartialParameterCompletion(DSLCompletion completion) {
        this.partialParameterCompletion = completion;
    }

    public DSLCompletion getPartialParameterCompletion() {
        return partialParameterCompletion;
    }

}
