/*
 * Stores a HashMap as an int entry count followed by alternating keys and values, each passed to
 * the inherited serialize helper. instantiate builds a new HashMap by reading the count and then
 * that many key/value pairs.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Custom JSerialSupport to efficiently store HashMap instances.
 */
public class HashMapSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			HashMap<Object,Object> map = (HashMap<Object,Object>)serializable;
			
			target.writeInt(map.size());
			
			Map.Entry<Object,Object> pair = null;
			// HashMap iteration order is unspecified, so two equal maps may produce different byte
			// sequences, though they decode to equal maps.
			Iterator<Map.Entry<Object,Object>> itrPairs = map.entrySet().iterator();
			while (itrPairs.hasNext()) {
				
				pair = itrPairs.next();
				serialize(serializer, pair.getKey(), target);
				serialize(serializer, pair.getValue(), target);
				
			}
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			HashMap<Object,Object> map = new HashMap<Object,Object>();

			int count = source.readInt();

			Object key = null;
			Object value = null;
			for (int idxPair=0; idxPair < count; idxPair++) {
				key = deserialize(serializer, source);
				value = deserialize(serializer, source);
				// HashMap accepts null keys and values. If a key repeats in the stream, the later
				// value replaces the earlier one and the map ends up smaller than count.
				map.put(key, value);
			}
			return map;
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
