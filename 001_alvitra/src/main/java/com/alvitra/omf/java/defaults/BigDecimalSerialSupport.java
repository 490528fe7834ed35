package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Custom JSerialSupport to efficiently store BigDecimal instances.
 */
public class BigDecimalSerialSupport extends AbstractSerialSupport {

	/**
	 * Layout is the 4-byte scale, a 4-byte length and the two's-complement bytes of the unscaled
	 * value, so the scale (and with it a value such as 1.50) is kept exactly.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			BigDecimal decimal = (BigDecimal)serializable;
			byte[] bytes = decimal.unscaledValue().toByteArray();
			target.writeInt(decimal.scale());
			target.writeInt(bytes.length);
			target.write(bytes);
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			int scale = source.readInt();
			byte[] bytes = new byte[source.readInt()];
			source.readFully(bytes);
			return new BigDecimal(new BigInteger(bytes), scale);
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
