package com.alvitra.lib.analyzer;

import java.lang.reflect.Modifier;

/**
 * An abstract strategy skipping all static and transient fields.
 * 
 * @see TypeGraphCreationStrategy
 */
public abstract class AbstractSkipStaticAndTransientFieldsStrategy extends AbstractSkipStaticFieldsStrategy {

  /**
   * @see AbstractSkipStaticFieldsStrategy#getGraphNode(TypeGraph)
   */
  @Override
  public TypeGraph getGraphNode(TypeGraph node) {
    // Static fields are rejected first by the parent strategy; only the rest are checked for
    // transient.
    if (super.getGraphNode(node) == null) {
      return null;
    }
    if (Modifier.isTransient(node.getModifiers())) {
      return null;
    }
    return node;
  }

}
