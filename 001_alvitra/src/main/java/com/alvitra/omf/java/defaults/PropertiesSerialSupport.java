package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Custom JSerialSupport to efficiently store Properties instances.
 */
public class PropertiesSerialSupport extends AbstractSerialSupport {

	/**
	 * Same layout as Hashtable: a 4-byte count, then key and value for each entry. Only the entries
	 * of this table are written; the default properties are not.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			Properties map = (Properties)serializable;
			
			target.writeInt(map.size());
			
			Map.Entry<Object,Object> pair = null;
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
			Properties map = new Properties();

			int count = source.readInt();

			Object key = null;
			Object value = null;
			for (int idxPair=0; idxPair < count; idxPair++) {
				key = deserialize(serializer, source);
				value = deserialize(serializer, source);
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
