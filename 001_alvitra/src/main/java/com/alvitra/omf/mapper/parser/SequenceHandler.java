/*
 * Resolves a collection-valued path under an alias's mapping object and walks it one element at a
 * time. getHandler fetches the parent object, the field's declared type and its current value,
 * picks a handler by that type and calls init so the handler can settle on a first element.
 * Callers then read getCurrent and step with moveToNext. In this base class init and moveToNext do
 * nothing, so currentValue stays null until a subclass sets it.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.json.utils.TypeUtils;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sequence handler.
 */
class SequenceHandler {

  /**
   * Element returned by getCurrent; clean resets it to null.
   */
  Object currentValue = null;

  Object sequence = null;

  /**
   * Stays null here; only subclasses assign it.
   */
  Iterator<?> iterator = null;

  Class<?> sequenceClass = null;

  Class<?> sequenceElementClass = null;

  static SequenceHandler getHandler(SemanticMapperContext ctx, String alias, String spath) throws SemanticMapperException {
    try {
      Object parentObject = ctx.getMappingObject(alias);
      if (parentObject == null) {
        ctx.raiseError("Unknown semantic type encountered '" + alias +"'.");
      }
      String sequenceClassName = ctx.getTypeAnalyzer().getFieldTypeAsString(parentObject.getClass(), spath);
      Field field = ctx.getTypeAnalyzer().getField(parentObject.getClass(), spath);
      Class<?> sequenceClass = ctx.loadClass(sequenceClassName);
      Object sequence = ctx.getSdrManager().getValueAtPath(spath, parentObject);
      SequenceHandler handler = null;
      // List is tested before Map and Set, so a declared class matching several of them takes the
      // first matching branch.
      if (List.class.isAssignableFrom(sequenceClass)) {
        handler = new ListHandler(sequenceClass, sequence, field);
      } else if (Map.class.isAssignableFrom(sequenceClass)) {
        handler = new MapHandler(sequenceClass, sequence, field);
      } else if (Set.class.isAssignableFrom(sequenceClass)) {
        handler = new SetHandler(sequenceClass, sequence);
      } else if (sequence.getClass().isArray()) {
        handler = new ArrayHandler(sequenceClass, sequence);
      } else {
        throw new SemanticMapperException(3013, "Unsupported sequence type. ");
      }
      handler.init(ctx, parentObject, spath);
      return handler;
    } catch (Exception error) {
      // Every failure in the block, including the exception from raiseError, is rewrapped here
      // with code 3013 and the original message.
      throw new SemanticMapperException(3013, error.getMessage());
    }
  }

  /**
   * Constructor.
   *
   * @param sequenceClass sequence class
   * @param sequence      sequence
   */
  public SequenceHandler(Class<?> sequenceClass, Object sequence) {
    this.sequenceClass = sequenceClass;
    this.sequence = sequence;
  }

  /**
   * Initialize.
   *
   * @param ctx           sm context
   * @param parentObject  parent
   * @param parentSpath   parent path
   * @throws SemanticMapperException SemanticMapperException
   */
  void init(final SemanticMapperContext ctx, Object parentObject, String parentSpath) throws SemanticMapperException {
    // overridden by subclasses
  }

  /**
   * Only the current element is dropped; sequence and iterator are kept.
   */
  void clean() {
    currentValue = null;
  }

  Object getCurrent() {
    return currentValue;
  }

  void moveToNext(final SemanticMapperContext ctx) throws SemanticMapperException {
    // overridden by subclasses
  }

  /**
   * Returns a class name only for Collection or Map types whose field carries a SemanticType
   * annotation with a non-empty type. For example, type "A" with type1 "B" resolves "B" on a Map
   * field and "A" on a List field. A Set field gets null.
   */
  String getCollectionElementType(Type type, Field field) throws Exception {
    Class<?> rawClass = TypeUtils.toRawClass(type);
    if (!Collection.class.isAssignableFrom(rawClass) && !Map.class.isAssignableFrom(rawClass)) {
      return null;
    }
    String[] arguments = null;
    // let's try to check if SemanticType annotation do exists.
    if (field != null) {
      Annotation annotation = field.getAnnotation(SemanticType.class);
      if (annotation != null) {
        String type1 = ((SemanticType)annotation).type();
        String type2 = ((SemanticType)annotation).type1();
        // type1 is only read when type is non-empty, so an empty type leaves arguments null.
        if (type1 != null && type1.length() > 0) {
          if (type2 != null && type2.length() > 0) {
            arguments = new String[2];
            arguments[1] = type2;
          } else {
            arguments = new String[1];
          }
          arguments[0] = type1;
        }
      }
    }
    // no usable SemanticType annotation available
    if (arguments == null) {
      return null;
    }

    if (Map.class.isAssignableFrom(rawClass)) {
      return resolveSemanticType(arguments[1]);
    } else if (List.class.isAssignableFrom(rawClass)) {
      return resolveSemanticType(arguments[0]);
    }
    return null;
  }

  /**
   * Looks the name up first as a semantic type, then as a class. It returns null if both lookups
   * miss.
   */
  private String resolveSemanticType(String name) {
    com.alvitra.repository.types.SemanticType semanticType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType(name);
    if (semanticType != null) {
      return semanticType.getClassName();
    }
    semanticType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticClass(name);
    if (semanticType != null) {
      return semanticType.getClassName();
    }
    return null;
  }
}
