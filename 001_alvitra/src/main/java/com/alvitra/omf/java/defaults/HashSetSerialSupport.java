/*
 * Stores a HashSet as an int size followed by each element, and instantiate reads the size and
 * adds that many decoded elements to a new HashSet.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Custom JSerialSupport to efficiently store HashSet instances.
 */
public class HashSetSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			HashSet<Object> set = (HashSet<Object>)serializable;
			
			target.writeInt(set.size());
			
			// Element order follows HashSet iteration and is not fixed, so the written order
			// carries no meaning.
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
			HashSet<Object> set = new HashSet<Object>();

			int count = source.readInt();

			for (int idxPair=0; idxPair < count; idxPair++) {
				// An element equal to one already read is dropped by add, so the rebuilt set can
				// hold fewer than count elements; a count of zero or less returns an empty set.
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
