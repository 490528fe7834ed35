package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.slex.SizeUnit;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Custom JSerialSupport to efficiently store SizeUnit instances.
 */
public class SizeUnitSerialSupport extends EnumSerialSupport {

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			// Each constant has its own class, but the ordinal written by EnumSerialSupport
			// selects it among all of SizeUnit.
			return SizeUnit.values()[source.readInt()];
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

}
