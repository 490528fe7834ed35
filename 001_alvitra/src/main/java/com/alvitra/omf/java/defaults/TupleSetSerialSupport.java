/*
 * Stores a TupleSet as an int count and then each Tuple passed on to the serializer; reading
 * creates an empty TupleSet, takes the count and adds that many deserialized Tuples back in stream
 * order. Writing and reading must agree element for element, because nothing marks where the set
 * ends except the count, e.g. a count of 2 consumes exactly two serialized Tuples.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.sdo.tuple.Tuple;
import com.alvitra.sdo.tuple.TupleSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Custom JSerialSupport to efficiently store TupleSet instances.
 */
public class TupleSetSerialSupport extends AbstractSerialSupport {

	/**
	 * Layout is a 4-byte count followed by each tuple in list order; repeated keys are kept.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			TupleSet collection = (TupleSet)serializable;
			
			// The count comes first so the reader can size its loop.
			target.writeInt(collection.size());
			
			Iterator<Tuple> itrObject = collection.iterator();
			while (itrObject.hasNext()) {
				
				serialize(serializer, itrObject.next(), target);
				
			}
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			TupleSet collection = new TupleSet();

			int count = source.readInt();

			for (int idxObject=0; idxObject < count; idxObject++) {
				// Each element read must be a Tuple for the cast to hold; with a count of 0 the
				// loop is skipped and an empty TupleSet is returned.
				collection.add((Tuple)deserialize(serializer, source));
			}
			return collection;
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
