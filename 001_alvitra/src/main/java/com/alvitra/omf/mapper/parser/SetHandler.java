package com.alvitra.omf.mapper.parser;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.SemanticMapperException;

import java.util.HashSet;
import java.util.Set;

/**
 * Set handler.
 */
class SetHandler extends SequenceHandler {

  /**
   * Constructor.
   *
   * @param sequenceClass sequence class
   * @param sequence sequence
   */
  public SetHandler(Class<?> sequenceClass, Object sequence) {
    super(sequenceClass, sequence);
  }

  @Override
  void init(SemanticMapperContext ctx, Object parentObject, String parentSpath) throws SemanticMapperException {
    try {
      String sequenceElementClassName = ctx.getTypeAnalyzer().getFieldTypeAsString(parentObject.getClass(), parentSpath + "/value");
      sequenceElementClass = ctx.loadClass(sequenceElementClassName);
      if (sequence == null) {
        // sequence is not initialized, let's create an instance of sequence class
        if (sequenceClass.isInterface()) {
          // An interface type cannot be instantiated, so HashSet is used; the new set is written
          // back to the parent before any element is added.
          sequence = new HashSet<>();
        } else {
          sequence = ctx.instantiateClass(sequenceClass);
        }
        ctx.getSdrManager().setValueAtPath(parentSpath, parentObject, sequence);
        // let's create an empty instance of the value class
        currentValue = ctx.instantiateClass(sequenceElementClass);
        ((Set)sequence).add(currentValue);
      } else {
        // sequence is already initialized, let's move iterator to the first element
        iterator = ((Set)sequence).iterator();
        if (iterator.hasNext()) {
          currentValue = iterator.next();
        } else {
          // Clearing the iterator ensures moveToNext appends new elements instead of iterating a
          // set that has already been modified.
          iterator = null;
          currentValue = ctx.instantiateClass(sequenceElementClass);
          ((Set)sequence).add(currentValue);
        }
      }
    } catch (Exception error) {
      Trace.logException(this, error, true);
      // Errors are logged with their stack trace before being reported through the context.
      ctx.raiseError(error.getMessage());
    }
  }

  @Override
  void moveToNext(final SemanticMapperContext ctx) throws SemanticMapperException {
    try {
      // Once the existing elements run out, every call appends a new empty element, so the set
      // grows by one element per call.
      if (iterator != null && iterator.hasNext()) {
        currentValue = iterator.next();
      } else {
        // no more existing elements, let's extend the set by one more element
        currentValue = ctx.instantiateClass(sequenceElementClass);
        ((Set)sequence).add(currentValue);
      }
    } catch (Exception error) {
      Trace.logException(this, error, true);
      ctx.raiseError(error.getMessage());
    }
  }
 }
