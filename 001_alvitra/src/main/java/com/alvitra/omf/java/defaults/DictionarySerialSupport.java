package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Custom JSerialSupport to store the entries of Dictionary subclasses.
 */
public class DictionarySerialSupport extends AbstractSerialSupport {

	/**
	 * Layout is a 4-byte count followed by key and value for each entry.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			Dictionary<Object,Object> dictionary = (Dictionary<Object,Object>)serializable;
			
			target.writeInt(dictionary.size());
			
			Object key = null;
			Enumeration<Object> keys = dictionary.keys();
			while (keys.hasMoreElements()) {
				
				key = keys.nextElement();
				serialize(serializer, key, target);
				serialize(serializer, dictionary.get(key), target);
				
			}
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	/**
	 * Dictionary is abstract, so the instance comes from the support generated for the subclass
	 * and the entries are put into it here.
	 */
	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			Dictionary<Object,Object> dictionary = (Dictionary<Object,Object>)serializable;

			int count = source.readInt();

			Object key = null;
			Object value = null;
			for (int idxPair=0; idxPair < count; idxPair++) {
				key = deserialize(serializer, source);
				value = deserialize(serializer, source);
				dictionary.put(key, value);
			}
		}
		catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

}
