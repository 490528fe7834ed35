package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Custom JSerialSupport to efficiently store Object instances.
 */
public class ObjectSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes no bytes at all, so an Object takes up no space in the stream beyond what the
	 * serializer adds around it.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) {
		// No state so nothing to store.
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) {
		// Always returns a new instance, so identity with the original object is lost.
		return new Object();
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) {
		// do nothing as all is complete in instantiate()
	}

}
