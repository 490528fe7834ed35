/*
 * Stores URI templates in a tree with one node per path fragment, and resolves request URIs
 * against them to return the template's data and captured parameter values. add splits a template
 * with UriUtils.nextFragment and turns each fragment into a fixed, regexp, parameter or star value
 * through UriNodeValueFactory. It reuses or creates child nodes and rejects duplicate or
 * overlapping templates before storing the data. parse and lookup first strip one configured
 * prefix, then walk the children in their kept order with backtracking. Matched text is stored in
 * the node values themselves and read back while the recursion unwinds.
 */
package com.alvitra.sef.network.http.server.uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UriTree<T> {

  /**
   * Root node with an empty fixed value, created by the first add; while it is null every lookup
   * returns null. A template of just / stores its data on this node.
   */
  private UriNode<T> top = null;

  /**
   * A node may be shared by several templates that start alike, and it is an endpoint only when it
   * holds non-null data.
   */
  public static class UriNode<T> {

    private UriNode<T> parent;
    /**
     * Null until the first child is added; lookup and printing treat null and empty alike.
     */
    private List<UriNode<T>> childs = null;
    private T data = null;
    private UriNodeValue value = null;

    UriNode() {
      this(null, new UriNodeValueFixed(""));
    }

    private UriNode(UriNode<T> parent, UriNodeValue value) {
      this.parent = parent;
      this.value = value;
    }

    public UriNode<T> getParent() {
      return parent;
    }

    void setData(T data) {
      this.data = data;
    }

    public T getData() {
      return data;
    }

    public boolean isLeaf() {
      return childs == null || childs.size() == 0;
    }

    public boolean isDataNode() {
      return data != null;
    }

    /**
     * Counts ancestors, so the root is 0 and the node for /a/b is 2; checkUriIsUnique compares
     * only nodes of equal height.
     */
    public int getHeight() {
      int height = 0;
      for (UriNode<T> p = parent; p != null; p = p.getParent()) {
        height++;
      }
      return height;
    }

    /**
     * Returns an existing equal child (same fixed token, parameter name, regexp template text, or
     * any star), so templates with a common start share nodes.
     */
    UriNode<T> createChild(UriNodeValue value) throws UriException {
      if (childs == null) {
        childs = new ArrayList<UriNode<T>>();
      }
      for (UriNode<T> child : childs) {
        if (child.getValue() != null && child.getValue().equals(value)) {
          return child;
        }
      }
      // children are kept ordered: fixed, regexp, parameter, star
      final List<Class<?>> order = Arrays.asList(UriNodeValueFixed.class,
          UriNodeRegexpParameter.class, UriNodeValueParameter.class,
          UriNodeValueStar.class);
      UriNode<T> childNode = new UriNode<>(this, value);
      childs.add(childNode);
      // List.sort is stable, so children of one kind keep insertion order; value classes missing
      // from the list sort after the star.
      childs.sort((n1, n2) -> {
        int i1 = order.indexOf(n1.getValue().getClass());
        int i2 = order.indexOf(n2.getValue().getClass());
        if (i1 == -1) {
          i1 = order.size();
        }
        if (i2 == -1) {
          i2 = order.size();
        }
        return Integer.compare(i1, i2);
      });
      return childNode;
    }

    /**
     * Returns the first child in kind order that accepts the fragment; accepting may store the
     * fragment in that child's value.
     */
    UriNode<T> lookupChild(String fragment) {
      if (childs == null) {
        return null;
      }
      for (UriNode<T> child : childs) {
        if (child.getValue() != null && child.getValue().accept(fragment)) {
          return child;
        }
      }
      return null;
    }

    UriNodeValue getValue() {
      return value;
    }

    /**
     * Post-order: every descendant is visited before the node itself.
     */
    public void accept(Visitor visitor) {
      if (childs != null) {
        for (UriNode<T> child : childs) {
          child.accept(visitor);
        }
      }
      visitor.visit(this);
    }

    /**
     * Ancestors print first and the root's empty value yields the leading slash, so a node
     * users/{id} prints /users/{id}.
     */
    public void print(StringBuilder builder) {
      if (parent != null) {
        parent.print(builder);
      }
      if (value != null) {
        if (builder.length() == 0 || builder.charAt(builder.length() - 1) != '/') {
          builder.append("/");
        }
        builder.append(value.toString());
      } else if (parent == null && data != null) {
        builder.append("/");
      }
    }

    public String getUri() {
      StringBuilder builder = new StringBuilder();
      print(builder);
      return builder.toString();
    }

    @Override
    public String toString() {
      return getUri();
    }
  }

  /**
   * Tried in list order by lookup; the first one that matches wins.
   */
  private List<UriPrefix> prefixes = new ArrayList<>();

  /**
   * A prefix split into lowercased fragments; the prefix / yields no fragments and passes every
   * URI through unchanged.
   */
  private static class UriPrefix {

    private String prefix;
    private List<String> prefixes = new ArrayList<>();

    UriPrefix(String prefix) throws UriException {
      this.prefix = prefix;
      init();
    }

    private void init() throws UriException {
      if (prefix == null) {
        throw new UriException("Uri prefix is null.");
      }
      prefix = prefix.trim();
      if (prefix.length() == 0) {
        throw new UriException("Uri prefix is empty.");
      }
      if (prefix.charAt(0) != '/') {
        throw new UriException("Invalid uri prefix'" + prefix + "' should start with '/'.");
      }
      int index = 0;
      String[] fragment = new String[1];
      while (index < prefix.length()) {
        index = UriUtils.nextFragment(prefix, index, fragment);
        if (fragment[0].length() == 0) {
          break;
        }
        prefixes.add(fragment[0].toLowerCase());
      }
    }

    /**
     * Fragments are compared whole and case-insensitively: with prefix /api/v1, /API/v1/users
     * gives /users, /api/v1 gives an empty string, and /api/v1x or /api give null.
     */
    public String submit(String uri) throws UriException {
      if (prefixes.size() == 0) {
        return uri;
      }
      if (uri == null) {
        return null;
      }
      uri = uri.trim();
      int index = 0;
      int prefixNumber = 0;
      String[] fragment = new String[1];
      while (index < uri.length() && prefixNumber < prefixes.size()) {
        index = UriUtils.nextFragment(uri, index, fragment);
        if (fragment[0].length() == 0 || !prefixes.get(prefixNumber).equals(fragment[0].toLowerCase())) {
          break;
        }
        prefixNumber++;
      }
      if (prefixNumber == prefixes.size()) {
        return UriUtils.getRemainingUri(uri, index);
      }
      return null;
    }
  }

  /**
   * Static, so it is shared by every UriTree; it is set whenever a lookup on this thread strips a
   * prefix, even if no template then matches.
   */
  private static ThreadLocal<UriPrefix> lastSubmittedPrefix = new ThreadLocal<>();

  /**
   * / is always a valid prefix, so the empty catch is never reached.
   */
  public UriTree() {
    try {
      setPrefix("/");
    } catch (UriException e) {
    }
  }

  public void setPrefix(String prefix) throws UriException {
    setPrefixes(prefix);
  }

  /**
   * A rejected prefix throws after the earlier ones were added, leaving only those.
   */
  public void setPrefixes(String... prefixes) throws UriException {
    this.prefixes.clear();
    for (String prefix : prefixes) {
      this.prefixes.add(new UriPrefix(prefix));
    }
  }

  public String getPrefix() {
    UriPrefix p = lastSubmittedPrefix.get();
    if (p == null) {
      p = prefixes.get(0);
    }
    return p.prefix;
  }

  public UriNode<T> add(String uri, T data) throws UriException {
    return add(uri, data, true);
  }

  /**
   * With checkUnique false only the overlap check is skipped; duplicate endpoints and repeated
   * parameter names are still rejected.
   */
  public UriNode<T> add(String uri, T data, boolean checkUnique) throws UriException {
    if (top == null) {
      top = new UriNode<>();
    }
    if (uri == null) {
      throw new UriException("Uri is null.");
    }
    uri = uri.trim();
    if (uri.length() == 0) {
      throw new UriException("Uri is empty.");
    }
    UriNode<T> child = top;
    // nextFragment returns the position of the slash ending the fragment, and the loop increment
    // steps over it.
    for (int index = 0; index < uri.length(); index++) {
      String[] fragment = new String[1];
      index = UriUtils.nextFragment(uri, index, fragment);
      if (fragment[0].length() == 0) {
        continue;
      }
      // A star must be the last fragment because during lookup its node takes the whole rest of
      // the URI.
      if ((fragment[0].trim().equals("*") || fragment[0].trim().equals("{*}")) && UriUtils.getRemainingUri(uri, index).length() > 0) {
        throw new UriException("Invalid uri template. '" + fragment[0].trim() + "' can be placed at the end of template only.");
      }
      UriNodeValue value = UriNodeValueFactory.create(fragment[0]);
      child = child.createChild(value);
    }
    // The path already ends at an endpoint, for example the same template added twice or differing
    // only in the case of fixed fragments.
    if (child.getData() != null) {
      throw new UriException("Duplicate uri: " + uri + ".");
    }
    checkUriFormat(child);
    if (checkUnique) {
      checkUriIsUnique(child);
    }
    child.setData(data);
    return child;
  }

  /**
   * Result of parse: the input URI, the endpoint data and the parameter values captured on the
   * way.
   */
  public static class ParsedUri<T> {

    private String uri;
    private Map<String, String> parameters;
    private T data;

    public ParsedUri(String uri) {
      this.uri = uri;
    }

    public String getUri() {
      return uri;
    }

    /**
     * Null rather than an empty map when no parameter was captured.
     */
    public Map<String, String> getParameters() {
      return parameters;
    }

    void setParameter(String name, String value) {
      if (parameters == null) {
        parameters = new HashMap<>();
      }
      parameters.put(name, value);
    }

    public String getParameter(String name) {
      if (parameters == null) {
        return null;
      }
      return parameters.get(name);
    }

    void setData(T data) {
      this.data = data;
    }

    public T getData() {
      return data;
    }
  }

  public ParsedUri<T> parse(String uri) throws UriException {
    ParsedUri<T> parsedUri = new ParsedUri<>(uri);
    UriNode<T> node = lookup(uri, parsedUri);
    if (node == null) {
      return null;
    }
    parsedUri.setData(node.getData());
    return parsedUri;
  }

  public UriNode<T> lookup(String uri) throws UriException {
    return lookup(uri, null);
  }

  private UriNode<T> lookup(String uri, ParsedUri<T> parsedUri) throws UriException {
    if (uri == null) {
      throw new UriException("Uri is null.");
    }
    uri = uri.trim();
    if (uri.length() == 0) {
      throw new UriException("Uri is empty.");
    }
    if (uri.charAt(0) != '/') {
      throw new UriException("Invalid uri '" + uri + "' should start with '/'.");
    }

    String prefixUri = null;
    // The first matching prefix is recorded for getPrefix; with only the default / prefix the URI
    // passes through whole.
    for (UriPrefix prefix : prefixes) {
      prefixUri = prefix.submit(uri);
      if (prefixUri != null) {
        lastSubmittedPrefix.set(prefix);
        break;
      }
    }
    if (prefixUri == null) {
      return null;
    }

    if (top == null) {
      return null;
    }
    return lookup(top, prefixUri, parsedUri);
  }

  /**
   * Matches uri, the text left after the parent's fragment (starting with a slash or empty),
   * against node's children. Children are tried in kind order and a failed subtree falls back to
   * the next sibling, so /users/me prefers a fixed me endpoint but still reaches {id} if me leads
   * nowhere.
   */
  private UriNode<T> lookup(UriNode<T> node, String uri, ParsedUri<T> parsedUri) throws UriException {
    String[] fragment = new String[1];
    int index = UriUtils.nextFragment(uri, 0, fragment);
    if (fragment[0].length() == 0) {
      if (node.isDataNode()) {
        return node;
      } else {
        for (UriNode<T> child : node.childs) {
          if (child.getValue() instanceof UriNodeValueStar) {
            return child;
          }
        }
        return null;
      }
    }

    if (node == null || node.childs == null || node.childs.size() == 0) {
      return null;
    }
    XX:
    for (UriNode<T> child : node.childs) {

      String fragmentCopy = fragment[0];
      int indexCopy = index;
      while (true) {
        // A child that rejects the fragment, or its extension, is skipped for the next sibling.
        if (child.getValue() == null || !child.getValue().accept(fragmentCopy)) {
          continue XX;
        }
        // A star ends the match and takes the rest of the URI; no parameter is recorded for it.
        if (child.getValue() instanceof UriNodeValueStar) {
          return child;
        }
        String remainingUri = UriUtils.getRemainingUri(uri, indexCopy);
        UriNode<T> result = lookup(child, remainingUri, parsedUri);
        if (result != null && result.isDataNode()) {
          // Parameters are recorded while unwinding, innermost first, from the text this child
          // accepted just before recursing.
          if (parsedUri != null && child.getValue() instanceof AbstractUriNodeValueParameter) {
            parsedUri.setParameter(((AbstractUriNodeValueParameter) child.getValue()).getParameterName(), child.getValue().getValue());
          }
          return result;
        }
        // Only a regexp parameter retries with a longer fragment; any other child moves on to the
        // next sibling.
        if (remainingUri == null || remainingUri.length() <= 0 || !(child.getValue() instanceof UriNodeRegexpParameter)) {
          break;
        }
        // a regexp parameter may span several fragments: extend it by the next one and retry
        String[] nextFragemnt = new String[1];
        int nextIndex =  UriUtils.nextFragment(remainingUri, 0, nextFragemnt);
        // Only slashes or spaces remain, so this child answers only if it is an endpoint.
        if (nextFragemnt[0].length() == 0) {
          if (child.isDataNode()) {
            return child;
          }
          break;
        }
        // With template /{p:.+} and URI /a/b, p first takes a and the deeper search fails;
        // fragmentCopy then becomes a/b and indexCopy reaches the end, so the retry matches and
        // records p=a/b.
        fragmentCopy += remainingUri.substring(0, nextIndex);
        indexCopy += nextIndex;
      }
    }
    return null;
  }

  /**
   * Walks from the new endpoint to the root and rejects a template using one parameter name twice,
   * such as /{id}/x/{id}; regexp parameters count by their name.
   */
  private void checkUriFormat(UriNode<T> node) throws UriException {
    Set<String> parameterNames = new TreeSet<>();
    List<String> duplicates = new ArrayList<>();
    UriNode<T> originalNode = node;
    while (node != null) {
     if (node.getValue() != null && node.getValue() instanceof AbstractUriNodeValueParameter) {
      String parameterName = ((AbstractUriNodeValueParameter)node.getValue()).getParameterName();
      if (parameterNames.contains(parameterName)) {
      duplicates.add(parameterName);
     } else {
      parameterNames.add(parameterName);
      }
     }
    node = node.getParent();
    }
    if (duplicates.size() > 0) {
    throw new UriException("Invalid uri: " + originalNode.getUri() + ". Duplicates parameter names: " + duplicates.toString() + ".");
    }
  }

  /**
   * Rejects the new endpoint if any other node at the same depth, endpoint or not, has a path
   * whose values the new path accepts level by level. Parameters and stars accept anything, a
   * fixed token accepts any value that accepts its text, and a regexp accepts only fixed tokens it
   * matches. So /users/{id} and /users/me collide in either order, /users/{id}/posts blocks
   * /users/me, and /a/x with /b/{id} is allowed.
   */
  private void checkUriIsUnique(final UriNode<T> uriNode) throws UriException {
    final int nodeHeight = uriNode.getHeight();
    final List<UriNode<?>> notUnique = new ArrayList<>();
    class NodeUniqueCheckerVisitor implements Visitor {

      @Override
      public void visit(UriNode<?> node) {
        if (node.getHeight() == nodeHeight) {
          onNode(node);
        }
      }

      public void onNode(UriNode<?> node) {
        if (uriNode == node) {
          return;
        }
        UriNode<T> n1 = uriNode;
        UriNode<?> n2 = node;
        // Equal heights make n2 reach the root together with n1; n1 becoming null means every
        // level, including the shared root, was accepted.
        while (n1 != null && n1.getValue().accept(n2.getValue())) {
          n1 = n1.getParent();
          n2 = n2.getParent();
        }
        if (n1 == null) {
          notUnique.add(node);
        }
      }

    };

    top.accept(new NodeUniqueCheckerVisitor());
    if (notUnique.size() > 0) {
      throw new UriException("Uri '" + uriNode.getUri() + "' and uri[s] " + notUnique + " are not unique.");
    }
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  /**
   * Indented dump, two spaces per level, with each node's data after a dash; the root prints as a
   * lone slash.
   */
  public StringBuilder toString(StringBuilder builder) {
    if (top != null) {
      print(builder, top, 0);
    } else {
      builder.append("empty");
    }
    return builder;
  }

  private void print(StringBuilder builder, UriNode<T> node, int level) {
    ident(builder, level);
    builder.append("/").append(node.getValue());
    if (node.getData() != null) {
      builder.append(" - ").append(node.getData());
    }
    builder.append("\n");
    if (node.childs != null) {
      for (UriNode<T> child : node.childs) {
        print(builder, child, level + 1);
      }
    }
  }

  private void ident(StringBuilder builder, int level) {
    for (int i = 0; i < level * 2; i++) {
      builder.append(" ");
    }
  }

  public interface Visitor {

    void visit(UriNode<?> node);

  }

  /**
   * Matching rule for one fragment. accept(String) may store the matched text for getValue, and
   * accept(UriNodeValue) compares two template values for the overlap check.
   */
  public interface UriNodeValue {

    public boolean accept(UriNodeValue value);

    public boolean accept(String value);

    @Override
    public String toString();

    @Override
    public boolean equals(Object object);

    public String getValue();
  }

  /**
   * Accepts any fragment and any value; getValue is * until text is accepted, then the last
   * accepted text. All stars are equal, so createChild gives a parent at most one star child.
   */
  public static class UriNodeValueStar implements UriNodeValue {

    private String value = "*";

    @Override
    public boolean accept(UriNodeValue value) {
      return true;
    }

    @Override
    public boolean accept(String value) {
      this.value = value;
      return true;
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public boolean equals(Object object) {
      return object == this || object instanceof UriNodeValueStar;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * Lowercases both the token and the input, so matching ignores case.
   */
  public static class UriNodeValueFixed implements UriNodeValue {

    private String token;

    public UriNodeValueFixed(String token) {
      this.token = token.toLowerCase();
    }

    public boolean accept(UriNodeValue value) {
      return value.accept(token);
    }

    public boolean accept(String value) {
      return token.equals(value.toLowerCase());
    }

    public String getValue() {
      return token;
    }

    @Override
    public boolean equals(Object object) {
      return object == this || object instanceof UriNodeValueFixed && ((UriNodeValueFixed) object).token.equals(token);
    }

    @Override
    public String toString() {
      return token;
    }
  }

  public static abstract class AbstractUriNodeValueParameter implements UriNodeValue {

    protected String parameterName;
    protected String value;

    public String getParameterName() {
      return parameterName;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Accepts any single fragment as its value. Parameters are equal by name, so {id} and {name} at
   * one place become separate siblings, which the overlap check rejects when it runs.
   */
  public static class UriNodeValueParameter extends AbstractUriNodeValueParameter {

    public UriNodeValueParameter(String parameterName) {
      this.parameterName = parameterName;
    }

    public boolean accept(UriNodeValue value) {
      return true;
    }

    public boolean accept(String value) {
      this.value = value;
      return true;
    }

    @Override
    public boolean equals(Object object) {
      return object == this || object instanceof UriNodeValueParameter && ((UriNodeValueParameter) object).parameterName.equals(parameterName);
    }

    @Override
    public String toString() {
      return "{" + parameterName + "}";
    }
  }

  /**
   * The whole fragment must match the pattern, and capture group index becomes the value; two are
   * equal only for identical template text. The pattern has no flags, so unlike fixed tokens it
   * matches case as written.
   */
  public static class UriNodeRegexpParameter extends AbstractUriNodeValueParameter {

    private String fragment;
    private Pattern pattern;
    private int index;
    private String regexp;

    public UriNodeRegexpParameter(String parameterName, String fragment, String regexp, int index) {
      this.parameterName = parameterName;
      this.fragment = fragment;
      this.regexp = regexp;
      this.index = index;
      this.pattern = Pattern.compile(regexp);
    }

    /**
     * Only a fixed token that this pattern matches counts as accepted.
     */
    public boolean accept(UriNodeValue value) {
      if (value instanceof UriNodeValueFixed) {
        return accept(((UriNodeValueFixed) value).token);
      }
      return false;
    }

    public boolean accept(String value) {
      Matcher matcher = pattern.matcher(value);
      if (matcher.matches()) {
        this.value = matcher.group(index);
        return true;
      }
      return false;
    }

    @Override
    public boolean equals(Object object) {
      return object == this || object instanceof UriNodeRegexpParameter && ((UriNodeRegexpParameter) object).fragment.equals(this.fragment);
    }

    @Override
    public String toString() {
      return fragment;
    }
  }

  public static class UriNodeValueFactory {

    /**
     * * becomes a star, text without braces a fixed token, a lone {name} a plain parameter, and
     * anything else with braces a regexp parameter whose name and optional :expression end at the
     * first }. For file{name:[a-z]+}.txt the pattern is quoted file, ([a-z]+), quoted .txt, and
     * group 1 is the value.
     */
    public static UriNodeValue create(String fragment) throws UriException {
      if (fragment == null) {
        throw new UriException("Fragment is null.");
      }
      fragment = fragment.trim();
      if (fragment.length() == 0) {
        throw new UriException("Fragment is empty.");
      }
      if (fragment.equals("*")) {
        return new UriNodeValueStar();
      }
      int start = fragment.indexOf("{");
      int end = fragment.indexOf("}");
      if (start == -1 && end == -1) {
        return new UriNodeValueFixed(fragment);
      } else if (start != -1 && end != -1) {
        String begin = start > 0 ? fragment.substring(0, start) : "";
        String tail = end < fragment.length() - 1 ? fragment.substring(end + 1) : "";
        String parameterName = fragment.substring(start + 1, end).trim();
        if (parameterName.length() == 0) {
          throw new UriException("Parameter name is empty in fragment " + fragment + ".");
        }
        int colon = parameterName.indexOf(":");
        if (colon == -1 && begin.length() == 0 && tail.length() == 0) {
          return new UriNodeValueParameter(parameterName);
        }
        String regexp = null;
        // Literal text around a name with no expression still needs a pattern, so .* captures the
        // name's part.
        if (colon == -1) {
          regexp = ".*";
        } else {
          regexp = parameterName.substring(colon + 1).trim();
          parameterName = parameterName.substring(0, colon).trim();
        }
        regexp = Pattern.quote(begin) + "(" + regexp + ")" + Pattern.quote(tail);
        return new UriNodeRegexpParameter(parameterName, fragment, regexp, 1);
      } else {
        // Only one of the braces is present, as in {id.
        throw new UriException("Invalid fragment " + fragment + ".");
      }
    }

  }

  @SuppressWarnings("serial")
  public static class UriException extends Exception {

    public UriException(String message) {
      super(message);
    }
  }

  /**
   * Applies add's splitting and star rule but only returns the values, without touching any tree.
   */
  public static List<UriNodeValue> parseUriToNodeValues(String uri) throws UriException {
    if (uri == null) {
      throw new UriException("Uri is null.");
    }
    uri = uri.trim();
    if (uri.length() == 0) {
      throw new UriException("Uri is empty.");
    }
    List<UriNodeValue> result = new ArrayList<>();
    for (int index = 0; index < uri.length(); index++) {
      String[] fragment = new String[1];
      index = UriUtils.nextFragment(uri, index, fragment);
      if (fragment[0].length() == 0) {
        continue;
      }
      if ((fragment[0].trim().equals("*") || fragment[0].trim().equals("{*}")) && UriUtils.getRemainingUri(uri, index).length() > 0) {
        throw new UriException("Invalid uri template. '" + fragment[0].trim() + "' can be placed at the end of template only.");
      }
      result.add(UriNodeValueFactory.create(fragment[0]));
    }
    return result;
  }
}
