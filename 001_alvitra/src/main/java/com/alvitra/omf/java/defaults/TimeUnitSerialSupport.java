package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Custom JSerialSupport to efficiently store TimeUnit instances.
 */
public class TimeUnitSerialSupport extends EnumSerialSupport {

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			// The ordinal written by EnumSerialSupport selects the constant.
			return TimeUnit.values()[source.readInt()];
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

}
