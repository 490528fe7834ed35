/*
 * Writes a TripleSet as an int count followed by each Triple, handing every element to the
 * serializer through the inherited helper; instantiate reads the count and then exactly that many
 * Triples into a new TripleSet. The count must equal the number of elements the iterator yields,
 * since a count of 3 makes the reader call deserialize three times no matter what follows.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.sdo.tuple.Triple;
import com.alvitra.sdo.tuple.TripleSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Custom JSerialSupport to efficiently store TripleSet instances.
 */
public class TripleSetSerialSupport extends AbstractSerialSupport {

	/**
	 * Layout is a 4-byte count followed by each triple in list order; duplicates are kept.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			TripleSet collection = (TripleSet)serializable;
			
			// The size is written before any element because instantiate needs it to know how many
			// Triples to read.
			target.writeInt(collection.size());
			
			Iterator<Triple> itrObject = collection.iterator();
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
			TripleSet collection = new TripleSet();

			int count = source.readInt();

			for (int idxObject=0; idxObject < count; idxObject++) {
				// Triples are added in the order they were written, and each stored object must
				// deserialize to a Triple for the cast to succeed.
				collection.add((Triple)deserialize(serializer, source));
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
