package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Custom JSerialSupport to efficiently store Enum instances.
 */
public class EnumSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes the ordinal as 4 bytes. Supports generated for enum types read it back with
	 * values()[ordinal] in their own instantiate().
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			target.writeInt(((Enum<?>)serializable).ordinal());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	/**
	 * Looks the constant up by ordinal in the enum class this support was made for.
	 */
	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			return objectClass.getEnumConstants()[source.readInt()];
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
