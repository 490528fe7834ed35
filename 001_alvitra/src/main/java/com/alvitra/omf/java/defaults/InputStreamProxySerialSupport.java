/*
 * Stores an InputStreamProxy as nothing but its long id. instantiate builds a fresh proxy carrying
 * that same id, so no stream content travels in this format.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.sef.dropbox.InputStreamProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InputStreamProxySerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target, JSerializer serializer)
		throws JSerializerException {
		
		InputStreamProxy isProxy = (InputStreamProxy)serializable;
		
		try {
			// Eight bytes in big-endian order, read back by readLong in instantiate.
			target.writeLong(isProxy.getId());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer)
		throws JSerializerException {
		
		InputStreamProxy isProxy = new InputStreamProxy();
		
		try {
			// A stream that ends before eight bytes throws EOFException, an IOException, which
			// surfaces as code 3015.
			isProxy.setId(source.readLong());
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
		
		return isProxy;
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source,	JSerializer serializer) {
		// do nothing as all is complete in instantiate()
	}

}
