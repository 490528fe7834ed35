package com.alvitra.omf.java.defaults;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom JSerialSupport to efficiently store Class instances.
 */
public class ClassSerialSupport extends AbstractSerialSupport {

	/**
	 * Primitive types have no class file, so their names are resolved here instead of through a
	 * class loader.
	 */
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();
	static {
		for (Class<?> primitive : new Class<?>[] { boolean.class, byte.class, char.class, short.class,
				int.class, long.class, float.class, double.class, void.class }) {
			PRIMITIVES.put(primitive.getName(), primitive);
		}
	}

	/**
	 * Writes the class name only; the class is loaded again by name on the reading side.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		Utils.serialize(((Class<?>)serializable).getName(), target);
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		String className = Utils.deserialize(source);
		Class<?> primitive = PRIMITIVES.get(className);
		if (primitive != null) {
			return primitive;
		}
		try {
			// The serializer's class loader resolves the name, so classes of loaded packages are
			// found too.
			return ClassUtils.loadClass(className, serializer.getClassLoader());
		}
		catch (ClassNotFoundException notFoundEx) {
			throw new JSerializerException(3015, "Class '" + className + "' not found.", notFoundEx);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
