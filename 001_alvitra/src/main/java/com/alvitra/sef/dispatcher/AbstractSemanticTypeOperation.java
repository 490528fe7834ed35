/*
 * Base for runtime-context operations on semantic types: it tags their DSL syntax with the type
 * tag and offers two helpers. One fetches the sysplex-wide dependencies of a type through the
 * callable's exchange. The other optionally prefixes names with a node qualifier.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.lang.OperationTag;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AbstractSemanticTypeOperation extends AbstractOperation<RuntimeContext> {

  /**
   * Constructor.
   *
   */
  protected AbstractSemanticTypeOperation() {
    super(false, false);
  }

  /**
   * This constructor is invoked explicitly
   * by a sub-class to specify whether
   * this operation is administrative.
   *
   * @param isAdministrative Flag indicating whether this
   * operation is administrative.
   */
  protected AbstractSemanticTypeOperation(boolean isAdministrative) {
    super(isAdministrative, false);
  }

  @Override
  protected void createDSLSyntax(String name) {
    super.createDSLSyntax(name);
    // The superclass syntax must exist before the tag can be added, hence the order.
    syntax.addTag(OperationTag.type);
  }

  protected Map<String, Map<String, List<String>>> getSemanticTypeDependenciesInSysplex(String typeName) throws Exception {
    return callable.exchange.getSemanticTypeDependenciesInSysplex(typeName);
  }

  protected List<String> processNames(List<String> names, String nodeName) {
    // A null node name returns the same list unchanged, while a node name such as "n1" prefixes
    // every element with whatever getNodeNameWithDelimiter("n1") yields.
    return nodeName != null ? names.stream()
                                   .map(name -> ModeratorUtils.getNodeNameWithDelimiter(nodeName) + name)
                                   .collect(Collectors.toList()) : names;
  }
}
