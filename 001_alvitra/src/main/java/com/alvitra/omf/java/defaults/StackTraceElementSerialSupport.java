package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Custom JSerialSupport to efficiently store StackTraceElement instances.
 */
public class StackTraceElementSerialSupport extends AbstractSerialSupport {

	/**
	 * Writes the class name, method name and file name, then the line number as 4 bytes. The
	 * class loader and module names are not kept.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			StackTraceElement element = (StackTraceElement)serializable;
			Utils.serialize(element.getClassName(), target);
			Utils.serialize(element.getMethodName(), target);
			Utils.serialize(element.getFileName(), target);
			target.writeInt(element.getLineNumber());
		} catch (IOException ioEx) {
			throw new JSerializerException(3014, ioEx);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			String declaringClass = Utils.deserialize(source);
			String methodName = Utils.deserialize(source);
			String fileName = Utils.deserialize(source);
			return new StackTraceElement(declaringClass, methodName, fileName, source.readInt());
		} catch (IOException ioEx) {
			throw new JSerializerException(3015, ioEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
