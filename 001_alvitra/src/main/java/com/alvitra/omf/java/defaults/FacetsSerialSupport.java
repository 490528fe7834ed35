/*
 * Stores a Facets map as an int entry count followed by each key and its value, each handed to the
 * inherited serialize helper. instantiate reads that count and then as many key/value pairs, so
 * deserialize has nothing left to do.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Custom JSerialSupport to efficiently store Facets instances.
 */
public class FacetsSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			Facets facets = (Facets)serializable;
			
			// Written first because the stream has no end marker; two entries write 2, then key1,
			// value1, key2, value2.
			target.writeInt(facets.size());
			
			Map.Entry<String, Object> facet = null;
			Iterator<Map.Entry<String, Object>> itrFacets = 
				facets.entrySet().iterator();
			while (itrFacets.hasNext()) {
				
				facet = (Map.Entry<String, Object>)itrFacets.next();
				serialize(serializer, facet.getKey(), target);
				serialize(serializer, facet.getValue(), target);
				
			}
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			Facets facets = new Facets();

			int count = source.readInt();

			Object key = null;
			Object value = null;
			for (int idxPair=0; idxPair < count; idxPair++) {
				key = deserialize(serializer, source);
				value = deserialize(serializer, source);
				// Keys must decode to String or the cast throws ClassCastException; a count of
				// zero or less skips the loop and returns an empty Facets.
				facets.put((String)key, value);
			}
			return facets;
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
