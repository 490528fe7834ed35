/*
 * Stores an InetAddress as its host name, written by Utils, followed by the raw address bytes
 * through the serializer. instantiate reads them in the same order and builds the address without
 * any name lookup.
 */
package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressSerialSupport extends AbstractSerialSupport {

	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		
		InetAddress inetAddr = (InetAddress)serializable;
		
		// getHostName can trigger a reverse lookup when the address was created without a name, so
		// writing may block on the network.
		Utils.serialize(inetAddr.getHostName(), target);
		
		this.serialize(serializer, inetAddr.getAddress(), target);
		
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) 
		throws JSerializerException {
		
		String hostName = Utils.deserialize(source);
		
		byte[] addr = (byte[])this.deserialize(serializer, source);
		
		try {
			return InetAddress.getByAddress(hostName, addr);
		}
		catch (UnknownHostException unknownEx) {
			// getByAddress throws UnknownHostException when the array length is neither 4 nor 16,
			// reported here as code 3015 with the host name.
			throw new JSerializerException(3015, "Unknown host '"+hostName+"'.");
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) 
		throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
