/*
 * Walks or grows a List-valued field while mapping assigns its elements one at a time. init must
 * run first: it resolves the element class, creates and attaches the list when the parent has
 * none, and puts currentValue on the first element. moveToNext then moves currentValue forward,
 * reusing existing elements while the iterator still has them and appending a fresh instance of
 * the element class otherwise. Failures in either method are logged through Trace and reported
 * through ctx.raiseError.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.SemanticMapperException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

class ListHandler extends SequenceHandler {
    Field field;
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    ListHandler(Class<?> sequenceClass, Object sequence, Field field) {
        super(sequenceClass, sequence);
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    @Override
    void init(SemanticMapperContext ctx, Object parentObject, String parentSpath) throws SemanticMapperException {
        try {
            String sequenceElementClassName = null;
            try {
                // The type analyzer is asked for the type at parentSpath plus "/value". Any
                // exception there falls back to reading the element type from the sequence class
                // and the field.
                sequenceElementClassName = ctx.getTypeAnalyzer().getFieldTypeAsString(parentObject.getClass(), parentSpath + "/" + "value");
            } catch (Exception error) {
                sequenceElementClassName = getCollectionElementType(sequenceClass, field);
            }
            if (sequenceElementClassName == null) {
                ctx.raiseError("Unable to determine sequence element type.");
            }
            sequenceElementClass = ctx.loadClass(sequenceElementClassName);
            if (sequence == null) {
                // An interface type such as List cannot be instantiated, so an ArrayList is used.
                // A concrete class is created through the context.
                if (sequenceClass.isInterface()) {
                    sequence = new ArrayList<Object>();
                } else {
                    sequence = ctx.instantiateClass(sequenceClass);
                }
                // The new list is attached to the parent at parentSpath before its first element
                // is added.
                ctx.getSdrManager().setValueAtPath(parentSpath, parentObject, sequence);
                currentValue = ctx.instantiateClass(sequenceElementClass);
                ((List<Object>)sequence).add(currentValue);
            } else {
                iterator = ((List<Object>)sequence).iterator();
                if (iterator.hasNext()) {
                    currentValue = iterator.next();
                } else {
                    // An existing but empty list gets a null iterator, so every later moveToNext
                    // takes the appending branch.
                    iterator = null;
                    currentValue = ctx.instantiateClass(sequenceElementClass);
                    ((List<Object>)sequence).add(currentValue);
                }
            }
        } catch (Exception error) {
            Trace.logException(this, error, true);
            ctx.raiseError(error.getMessage());
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    void moveToNext(SemanticMapperContext ctx) throws SemanticMapperException {
        try {
            // For a list that already holds two elements, init takes the first, the first
            // moveToNext takes the second, and the next one appends a new instance.
            if (iterator != null) {
                if (iterator.hasNext()) {
                    currentValue = iterator.next();
                } else {
                    currentValue = ctx.instantiateClass(sequenceElementClass);
                    ((List<Object>)sequence).add(currentValue);
                }
            } else {
                currentValue = ctx.instantiateClass(sequenceElementClass);
                ((List<Object>)sequence).add(currentValue);
            }
        } catch (Exception error) {
            Trace.logException(this, error, true);
            ctx.raiseError(error.getMessage());
        }
    }
}
