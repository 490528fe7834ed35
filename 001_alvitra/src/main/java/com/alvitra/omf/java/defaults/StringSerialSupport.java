package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Custom JSerialSupport to efficiently store String instances.
 */
public class StringSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes a 4-byte length followed by the UTF-8 bytes, so strings are not limited to the 64 KB
	 * of writeUTF.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		Utils.serialize((String)serializable, target);
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		return Utils.deserialize(source);
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
