/*
 * Stores a LinkedList as an int size followed by each element from first to last. instantiate
 * reads the size and appends that many decoded elements to a new LinkedList.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Custom JSerialSupport to efficiently store LinkedList instances.
 */
public class LinkedListSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			LinkedList<Object> set = (LinkedList<Object>)serializable;
			
			// The size marks how many elements follow; a list of x, x, y writes 3, then x, x, y.
			target.writeInt(set.size());
			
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
			LinkedList<Object> set = new LinkedList<Object>();

			int count = source.readInt();

			for (int idxPair=0; idxPair < count; idxPair++) {
				// Appending in read order restores the original sequence, and duplicates are kept
				// because add always appends.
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
