package com.alvitra.omf.java.defaults;

import com.alvitra.lib.utils.CIString;
import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Custom JSerialSupport to efficiently store CIString instances.
 */
public class CIStringSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes the string as it was given; the case is kept, only comparisons ignore it.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		Utils.serialize(((CIString)serializable).toString(), target);
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		return new CIString(Utils.deserialize(source));
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
