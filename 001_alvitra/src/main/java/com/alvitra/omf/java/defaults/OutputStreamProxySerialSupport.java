package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.sef.dropbox.OutputStreamProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes only the proxy's id as 8 bytes; no stream content goes onto the wire.
 */
public class OutputStreamProxySerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target, JSerializer serializer)
		throws JSerializerException {
		
		OutputStreamProxy osProxy = (OutputStreamProxy)serializable;
		
		try {
			target.writeLong(osProxy.getId());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer)
		throws JSerializerException {
		
		// The rebuilt proxy holds only the id; nothing else is carried over.
		OutputStreamProxy osProxy = new OutputStreamProxy();
		
		try {
			osProxy.setId(source.readLong());
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
		
		return osProxy;
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source,	JSerializer serializer) {
		// do nothing as all is complete in instantiate()
	}

}
