/*
 * Writes a CollectionTupleSet as a 4-byte row count followed by each row map, encoded through the
 * shared serializer. It rebuilds the set by reading that count and adding the same number of
 * decoded maps to a new set. All reading happens in instantiate, so deserialize stays empty.
 * Stream failures become JSerializerException, with code 3014 when writing and 3015 when reading.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.sdo.tuple.CollectionTupleSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Custom JSerialSupport to efficiently store CollectionTupleSet instances.
 */
public class CollectionTupleSetSerialSupport extends AbstractSerialSupport {

	/**
	 * Layout is a 4-byte count followed by each row map in list order.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			CollectionTupleSet collection = (CollectionTupleSet)serializable;
			
			// The reader trusts this count, so it has to equal the number of rows the iterator
			// yields.
			target.writeInt(collection.size());
			
			Iterator<Map<String,Object>> itrObject = collection.iterator();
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
			CollectionTupleSet collection = new CollectionTupleSet();

			int count = source.readInt();

			// A count of zero returns an empty set.
			for (int idxObject=0; idxObject < count; idxObject++) {
				collection.add((Map<String,Object>)deserialize(serializer, source));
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
