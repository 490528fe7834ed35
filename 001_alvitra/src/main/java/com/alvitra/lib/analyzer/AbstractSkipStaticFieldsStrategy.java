package com.alvitra.lib.analyzer;

import com.alvitra.omf.json.utils.Primitives;

import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * An abstract strategy skipping all static fields.
 * 
 * @see TypeGraphCreationStrategy
 */
public abstract class AbstractSkipStaticFieldsStrategy implements TypeGraphCreationStrategy {

   /**
    * Filter out static fields.
    * 
    * @see TypeGraphCreationStrategy#getGraphNode(TypeGraph)
    */
   @Override
   public TypeGraph getGraphNode(TypeGraph node) {
      // Returning null tells the graph builder to leave this node out.
      if (Modifier.isStatic(node.getModifiers())) {
         return null;
      }
      return node;
   }

   /**
    * A customization method to avoid endless loops
    * 
    * @see TypeGraphCreationStrategy#shouldSkipChildren(TypeGraph)
    */
   @Override
   public boolean shouldSkipChildren(TypeGraph node) {
      // Types with no resolvable raw class are treated as leaves so traversal stops.
      Class<?> cls = TypeAnalyzer.getRawClass(node.getType());
      if (cls == null) {
         return true;
      }
      // Unwraps nested arrays, so int[][] is judged as int.
      while (cls.isArray()) {
         cls = cls.getComponentType();
      }
      // Leaf types whose internals are not expanded; recursing into String, Class or Date would
      // walk JDK internals and can loop.
      return
         cls.isPrimitive() ||
         cls.isEnum() ||
         cls == String.class ||
         cls == Class.class ||
         Primitives.isWrapperType(cls) ||
         cls.equals(Date.class) ||
         cls.equals(java.sql.Date.class);
   }

}
