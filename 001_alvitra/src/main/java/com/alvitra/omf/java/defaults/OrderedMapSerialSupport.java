package com.alvitra.omf.java.defaults;

import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Custom JSerialSupport to efficiently store OrderedMap instances.
 */
public class OrderedMapSerialSupport extends AbstractSerialSupport {

	/**
	 * Layout is a 4-byte count followed by key and value for each entry, in the order of the map, so
	 * the rebuilt map keeps the same entry order.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			OrderedMap<Object,Object> map = (OrderedMap<Object,Object>)serializable;
			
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
			OrderedMap<Object,Object> map = new OrderedMap<Object,Object>();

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
