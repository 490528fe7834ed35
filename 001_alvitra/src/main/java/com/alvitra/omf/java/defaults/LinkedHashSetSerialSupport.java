/*
 * Stores a LinkedHashSet as an int size followed by each element in iteration order. instantiate
 * reads the size and adds that many decoded elements to a new LinkedHashSet.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Custom JSerialSupport to efficiently store LinkedHashSet instances.
 */
public class LinkedHashSetSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			LinkedHashSet<Object> set = (LinkedHashSet<Object>)serializable;
			
			target.writeInt(set.size());
			
			// The set's iteration order is its insertion order, so elements are written in the
			// order they were added.
			Iterator<Object> itrObject = set.iterator();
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
			LinkedHashSet<Object> set = new LinkedHashSet<Object>();

			int count = source.readInt();

			for (int idxPair=0; idxPair < count; idxPair++) {
				// Adding in read order restores that order; an element equal to an earlier one is
				// dropped, leaving fewer than count elements.
				set.add(deserialize(serializer, source));
			}
			return set;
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
