package com.alvitra.omf.mapper.parser;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.SemanticMapperException;

/**
 * ArrayHandler is used for sequence assignments like //spath[condition].
 * The objects are usually stored in static array fields.
 */
class ArrayHandler extends SequenceHandler {
	
	/**
	 * The array index for get current method.
	 */
	int index = 0;
	
	/**
	 * ArrayHandler constructor.
	 */
	ArrayHandler(Class<?> sequenceClass, Object sequence) {
		super(sequenceClass, sequence);
	}
	/*
	 * @see SequenceHandler
	 */
	@Override
	void init(SemanticMapperContext ctx, Object parentObject, String parentSpath) throws SemanticMapperException {
		if ((sequence == null) || (java.lang.reflect.Array.getLength(sequence) == 0)) {
			sequence = java.lang.reflect.Array.newInstance(sequenceElementClass, 1);
			try {
				currentValue = ctx.instantiateClass(sequenceElementClass);
				java.lang.reflect.Array.set(sequence, 0, currentValue);
			} catch (Exception error) {
				Trace.logException(this, error, true);
				ctx.raiseError(error.getMessage());
			}
		} 
		currentValue = java.lang.reflect.Array.get(sequence, index);
	}
	/*
	 * @see SequenceHandler
	 */
	@Override
	void moveToNext(SemanticMapperContext ctx) throws SemanticMapperException {
		try {
			index ++;
			if (index >= java.lang.reflect.Array.getLength(sequence)) {
				// create next instance in array and increase array dimension
				Object newArray = java.lang.reflect.Array.newInstance(sequenceElementClass, java.lang.reflect.Array.getLength(sequence) + 1);
				System.arraycopy(sequence, 0, newArray, 0, java.lang.reflect.Array.getLength(sequence));
				sequence = newArray;
				// create next instance of the sequence element
				currentValue = ctx.instantiateClass(sequenceElementClass);
				java.lang.reflect.Array.set(sequence, index, currentValue);
			} else {
				currentValue = java.lang.reflect.Array.get(sequence, index);
			}
		} catch (Exception error) {
			Trace.logException(this, error, true);
			ctx.raiseError(error.getMessage());
		}
	}
}
