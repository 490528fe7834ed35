/*
 * A character trie that maps command texts to values, one node per character, all hanging from the
 * shared root `top`. add and build collapse whitespace runs to a single space and trim, then walk
 * or create the path. lookupNode walks the same path, skipping spaces and optionally comments
 * through BufferUtils, and either requires a full match or stops at the deepest node reached. Each
 * node keeps a parent link, so its text is rebuilt by walking upward and reversing. Case
 * sensitivity and trimming apply when a path is inserted, so changing them later does not reshape
 * existing paths.
 */
package com.alvitra.slex.lang;

import com.alvitra.tools.lexer.BufferUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrefixTree<T> {

  /**
   * Only the root, built with the no-arg constructor, has a null character. Children sit in a
   * TreeMap created on first insert, so every traversal visits them in character order.
   */
  public static class Node<T> {

    private Node<T> parent = null;
    private Character character = null;
    private Map<Character, Node<T>> childs = null;

    /**
     * A non-null value marks this node as the end of a definition; setting null unmarks it.
     */
    private T data = null;


    public Node() {
      this(null, null);
    }

    public Node(Node<T> parent, Character c) {
      this.parent = parent;
      this.character = c;
      childs = null; // lazy create
      data = null;
    }


    // Accessor methods

    public Node<T> getParent() {
      return parent;
    }

    public void setData(T data) {
      this.data = data;
    }

    public T getData() {
      return data;
    }


    // Query methods

    public boolean isLeaf() {
      return ((this.childs == null) || (this.childs.size() == 0));
    }

    public boolean isDataNode() {
      return this.data != null;
    }

    /**
     * Post-order: all children, in key order, are visited before the node itself.
     */
    public void accept(Visitor<T> visitor) {
      if (this.childs != null) {
        for (Map.Entry<Character, Node<T>> entry: this.childs.entrySet()) {
          entry.getValue().accept(visitor);
        }
      }

      visitor.visit(this);
    }

    public List<Node<T>> getLeafs() {

      List<Node<T>> leafs = new ArrayList<>();
      this.getLeafs(leafs);
      return leafs;
    }

    public List<Node<T>> getDataNodes() {

      List<Node<T>> dataNodes = new ArrayList<>();
      this.getDataNodes(dataNodes);

      return dataNodes;
    }

    /**
     * Follows a chain of single children down while the current node carries no data. It stops at
     * a branch, a data node or a leaf. Example: with "list nodes" and "list notes", starting at
     * "l" it walks down to "list no", which has two children, and returns that node.
     */
    public Node<T> getCompletion() {
      if (this.childs != null && this.childs.size() == 1 && !this.isDataNode()) {
        return this.childs.entrySet().iterator().next().getValue().getCompletion();
      }
      return this;
    }

    /**
     * print appends characters from this node up to the root, so for "list" it builds "tsil", and
     * reversing gives "list".
     */
    public String getDefinition() {
      StringBuilder builder = new StringBuilder();
      this.print(builder);
      return builder.reverse().toString();
    }

    /**
     * Stops before appending node's own character, so the result is the text below node. If node
     * is not an ancestor, the walk runs to the root, just like getDefinition.
     */
    public String getDefinitionUpTo(Node<T> node) {
      StringBuilder builder = new StringBuilder();
      this.print(builder, node);
      return builder.reverse().toString();
    }

    public Character getCharacter() {
      return this.character;
    }

    public void print(StringBuilder builder) {
      if (this.character != null) {
        builder.append(this.character);
      }

      if (this.parent != null) {
        this.parent.print(builder);
      }
    }

    public void print(StringBuilder builder, Node<T> node) {
      if (this == node) {
        return;
      }

      if (this.character != null) {
        builder.append(this.character);
      }

      if (this.parent != null) {
        this.parent.print(builder, node);
      }
    }

    /**
     * Replaces any existing child for c; addToNode only calls this after lookupChild found
     * nothing.
     */
    protected Node<T> createChild(char c) {
      if (this.childs == null) {
        this.childs = new TreeMap<>();
      }

      Node<T> child = new Node<>(this, c);
      this.childs.put(c, child);

      return child;
    }

    public Map<Character, Node<T>> getChilds() {
      return this.childs;
    }

    /**
     * The case-insensitive search returns the first key equal after lower-casing, in character
     * order. With children 'A' and 'a', searching 'a' returns the 'A' node, because 'A' sorts
     * first.
     */
    public Node<T> lookupChild(char c, boolean caseSensitive) {
      if (childs == null) {
        return null;
      }

      if (caseSensitive) {
        return this.childs.get(c);
      }
      else {
        char cc = Character.toLowerCase(c);
        for (Map.Entry<Character, Node<T>> entry: this.childs.entrySet()) {
          if (Character.toLowerCase(entry.getKey()) == cc) {
            return entry.getValue();
          }
        }

        return null;
      }
    }

    protected void getLeafs(List<Node<T>> leafs) {
      if (this.childs != null) {
        for (Map.Entry<Character, Node<T>> entry: this.childs.entrySet()) {
          entry.getValue().getLeafs(leafs);
        }
      }

      if (this.isLeaf()) {
        leafs.add(this);
      }
    }

    protected void getDataNodes(List<Node<T>> dataNodes) {
      if (this.childs != null) {
        for (Map.Entry<Character, Node<T>> entry: this.childs.entrySet()) {
          entry.getValue().getDataNodes(dataNodes);
        }
      }

      if (this.isDataNode()) {
        dataNodes.add(this);
      }
    }

    @Override
    public String toString() {
      return this.getDefinition();
    }

  }

  public interface Visitor<T> {
    void visit(Node<T> node);
  }

  /**
   * Filters a post-order traversal down to nodes that carry data.
   */
  public static abstract class DataNodesVisitor<T> implements Visitor<T> {
    @Override
    public void visit(Node<T> node) {
      if (node.isDataNode()) {
        this.onDataNode(node);
      }
    }

    public abstract void onDataNode(Node<T> node);
  }

  /**
   * Filters a post-order traversal down to nodes without children.
   */
  public static abstract class LeafsVisitor<T> implements Visitor<T> {
    @Override
    public void visit(Node<T> node) {
      if (node.isLeaf()) {
        onLeaf(node);
      }
    }

    public abstract void onLeaf(Node<T> node);
  }

  private Node<T> top;

  /**
   * Defaults: case-insensitive matching, both comment kinds skipped during lookup, and trailing
   * whitespace trimmed on insert.
   */
  private boolean caseSensitive = false;

  private boolean ignoreMultilineComments = true;
  private boolean ignoreOneLineComments = true;
  private boolean trimDefinitions = true;


  public PrefixTree() {
    this.caseSensitive = false;
  }

  public PrefixTree(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }


  public void setIgnoreMultilineComments(boolean ignoreMultilineComments) {
    this.ignoreMultilineComments = ignoreMultilineComments;
  }

  public void setIgnoreOneLineComments(boolean ignoreOneLineComments) {
    this.ignoreOneLineComments = ignoreOneLineComments;
  }

  public void setTrimDefinitions(boolean trimDefinitions) {
    this.trimDefinitions = trimDefinitions;
  }

  /**
   * Starts from a fresh root, dropping earlier contents. A later key that maps to the same path
   * overwrites the earlier value.
   */
  public void build(Map<String, T> definitions) {
    this.top = new Node<>();

    for (Map.Entry<String, T> entry: definitions.entrySet()) {
      this.add(entry.getKey(), entry.getValue());
    }
  }

  public Node<T> lookupNode(String definition) {
    return lookupNode(top, definition, false);
  }

  /**
   * Returns the deepest node matched before the first mismatch. With "list nodes" stored, "list
   * nx" returns the node for "list n".
   */
  public Node<T> lookupMoreSuitableNode(String operation) {
    return lookupNode(top, operation, true);
  }

  public Node<T> lookupDataNode(String definition) {
    Node<T> node = this.lookupNode(top, definition, false);
    if ((node != null) && node.isDataNode()) {
      return node;
    }

    return null;
  }

  /**
   * Climbs from the deepest match to the nearest data node. The normalized input must then equal
   * that node's text, or start with it followed by a space, unless that operation's action allows
   * no space after it. Example: with "list" and "list nodes" stored, "list foo" stops at the "list
   * " node, climbs to "list" and is accepted. "listx" stops at "list", starts with "list" but not
   * "list ", and gives null.
   */
  public Node<T> lookupMoreSuitableDataNode(String operation) {
    Node<T> node = lookupNode(top, operation, true);

    while ((node != null) && !node.isDataNode()) {
      node = node.getParent();
    }

    if (node != null) {
      operation = BufferUtils.normalizeCommandWithLowerCase(BufferUtils.removeComments(operation)).trim();
      if (operation.equals(node.getDefinition().toLowerCase())) {
        // Case like "list sub" and "list sub " (with whitespace) - used for
        // proper suggestion - is operation with parameter or with sub-operations.
        return node;
      }

      if (!operation.startsWith(node.getDefinition().toLowerCase())) {
        return null;
      }

      if ((node.getData() instanceof AbstractDSLOperation) &&
        ((AbstractDSLOperation<?>)node.getData()).getDSLSyntax().getAction().isNoSpacesAfter()) {

        return node;
      }

      if (!operation.startsWith((node.getDefinition().toLowerCase() + " "))) {
        return null;
      }
    }

    return node;
  }

  public void accept(Visitor<T> visitor) {
    if (this.top != null) {
      this.top.accept(visitor);
    }
  }

  public List<Node<T>> getLeafs() {
    return this.top.getLeafs();
  }

  public List<Node<T>> getDataNodes() {
    return this.top.getDataNodes();
  }

  private static boolean isSpace(char c) {
    return Character.isWhitespace(c);
  }

  /**
   * Each pass either consumes one character or skips a run of spaces and comments. A skip counts
   * as one ' ' step unless the previous pass was also a skip, or it is the first pass, since
   * wasSpace starts true. This matches the single spaces stored by addToNode, and a trailing skip
   * can still match a stored space child. Without a tree it returns null.
   */
  protected Node<T> lookupNode(Node<T> node, String definition, boolean moreSuitable) {
    if (node == null) {
      return null;
    }

    int position = 0;
    boolean wasSpace = true;
    while (position < definition.length()) {
      int oldPosition = position;

      position = BufferUtils.skipSpaces(definition, position);

      if (ignoreMultilineComments) {
        position = BufferUtils.skipMultilineComments(definition, position);
      }

      // One-line comment skipping is not tried when the character just before is ':'.
      if (ignoreOneLineComments && (position == 0 || (definition.charAt(position - 1) != ':'))) {
        position = BufferUtils.skipOneLineComments(definition, position);
      }

      char c = ' ';
      if (oldPosition != position) {
        if (wasSpace) {
          continue;
        }
        wasSpace = true;
      }
      else {
        wasSpace = false;

        c = definition.charAt(position);
        position++;
      }

      Node<T> lastSuitableNode = node;

      node = lastSuitableNode.lookupChild(c, this.caseSensitive);
      if (node == null) {
        if (moreSuitable) {
          return lastSuitableNode;
        }
        return null;
      }
    }

    return node;
  }

  public Node<T> add(String definition, T data) {
    if (this.top == null) {
      this.top = new Node<>();
    }

    return addToNode(this.top, definition, data);
  }

  public void addAll(Collection<String> definitions, T data) {
    for (String d : definitions) {
      this.add(d, data);
    }
  }

  /**
   * Leading whitespace is always removed, trailing whitespace only when trimDefinitions is set.
   * Every whitespace character becomes ' ' and runs collapse, so "  list \t nodes" is stored as
   * the path "list nodes". Existing children are reused through lookupChild, so under
   * case-insensitive matching "List" and "list" share the nodes of whichever was added first. The
   * value lands on the last node, overwriting any earlier one; an empty definition puts it on the
   * node passed in.
   */
  protected Node<T> addToNode(Node<T> node, String definition, T data) {
    boolean space = false;

    StringBuilder builder = new StringBuilder(definition);

    while ((builder.length() > 0) && isSpace(builder.charAt(0))) {
      builder.delete(0, 1);
    }

    if (trimDefinitions) {
      while ((builder.length() > 0) && isSpace(builder.charAt(builder.length() - 1))) {
        builder.delete(builder.length() - 1, builder.length());
      }
    }

    definition = builder.toString();

    for (char c : definition.toCharArray()) {
      if (isSpace(c)) {
        c = ' ';

        if (space) {
          continue;
        }
        space = true;
      }
      else {
        space = false;
      }

      Node<T> child = node.lookupChild(c, this.caseSensitive);
      if (child == null) {
        node = node.createChild(c);
      }
      else {
        node = child;
      }
    }

    node.setData(data);
    return node;
  }

}
