/*
 * Walks or builds the Map that backs a mapped field while the parser fills it. init resolves the
 * element class, attaches a new map to the parent object when none exists, and points currentValue
 * at the first element. moveToNext then advances to the next element. Existing entries are visited
 * in the map's iteration order, and once they run out each step creates a new element stored under
 * ctx.getSequenceKey(). Failures are logged and passed on through ctx.raiseError.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.SemanticMapperException;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

class MapHandler extends SequenceHandler {
    Field field;

    MapHandler(Class<?> sequenceClass, Object sequence, Field field) {
        super(sequenceClass, sequence);
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    void init(SemanticMapperContext ctx, Object parentObject, String parentSpath) throws SemanticMapperException {
        try {
            String sequenceElementClassName = null;
            try {
                // The element type is first looked up at the value child of the path. Any failure
                // there falls back to reading the element type from the declared collection class
                // and field.
                sequenceElementClassName =
                    ctx.getTypeAnalyzer().getFieldTypeAsString(parentObject.getClass(), parentSpath + "/value");
            } catch (Exception ignored) {
                sequenceElementClassName = getCollectionElementType(sequenceClass, field);
            }
            if (sequenceElementClassName == null) {
                ctx.raiseError("Unable to determine sequence element type.");
            }
            sequenceElementClass = ctx.loadClass(sequenceElementClassName);
            if (sequence == null) {
                // An interface type cannot be instantiated, so a HashMap is created instead.
                if (sequenceClass.isInterface()) {
                    sequence = new HashMap<>();
                } else {
                    sequence = ctx.instantiateClass(sequenceClass);
                }
                // The new map is attached to the parent before any element is added, so the
                // elements land in the map the parent holds.
                ctx.getSdrManager().setValueAtPath(parentSpath, parentObject, sequence);
                currentValue = ctx.instantiateClass(sequenceElementClass);
                ((Map<Object,Object>)sequence).put(ctx.getSequenceKey(), currentValue);
            } else {
                iterator = ((Map<?,?>)sequence).entrySet().iterator();
                if (iterator != null && iterator.hasNext()) {
                    currentValue = ((Map.Entry<?,?>)iterator.next()).getValue();
                } else {
                    // Clearing the iterator sends every later moveToNext to the branch that
                    // creates a new element.
                    iterator = null;
                    currentValue = ctx.instantiateClass(sequenceElementClass);
                    ((Map<Object,Object>)sequence).put(ctx.getSequenceKey(), currentValue);
                }
            }
        } catch (Exception error) {
            Trace.logException(this, error, true);
            ctx.raiseError(error.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    void moveToNext(SemanticMapperContext ctx) throws SemanticMapperException {
        try {
            if (iterator != null && iterator.hasNext()) {
                currentValue = ((Map.Entry<?,?>)iterator.next()).getValue();
            } else {
                // Reached once the existing entries are used up, or when init created the map and
                // left no iterator.
                currentValue = ctx.instantiateClass(sequenceElementClass);
                ((Map<Object,Object>)sequence).put(ctx.getSequenceKey(), currentValue);
            }
        } catch (Exception error) {
            Trace.logException(this, error, true);
            ctx.raiseError(error.getMessage());
        }
    }
}
