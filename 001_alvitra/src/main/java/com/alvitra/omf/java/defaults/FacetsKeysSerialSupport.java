/*
 * Writes a FacetsKeys collection as a 4-byte count followed by each String key, encoded through
 * the shared serializer. It rebuilds the collection by reading the count and adding that many
 * decoded keys to a new one. instantiate does all the reading, which leaves deserialize empty.
 * Stream failures turn into JSerializerException 3014 on write and 3015 on read.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.cli.ds.collection.FacetsKeys;
import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Custom JSerialSupport to efficiently store FacetsKeys instances.
 */
public class FacetsKeysSerialSupport extends AbstractSerialSupport {

	/**
	 * Layout is a 4-byte count followed by each key in insertion order.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			FacetsKeys collection = (FacetsKeys)serializable;
			
			target.writeInt(collection.size());
			
			Iterator<String> itrObject = collection.iterator();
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
			FacetsKeys collection = new FacetsKeys();

			int count = source.readInt();

			for (int idxObject=0; idxObject < count; idxObject++) {
				// Each decoded element is cast to String, so a non-String value in the stream ends
				// in a ClassCastException.
				collection.add((String)deserialize(serializer, source));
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
