/*
 * Stores context objects under their class name. get throws InjectionException rather than
 * returning null when nothing is stored.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import java.util.HashMap;
import java.util.Map;

public class InjectionContextImpl implements InjectionContext {

	/**
	 * Keyed by name, so same-named classes from different class loaders share one entry.
	 */
	private Map<String, Object> objects = new HashMap<>();
	
	@Override
	public void put(Class<?> clazz, Object object) {
		objects.put(clazz.getName(), object);
	}
	
	@Override
	public <T> T get(Class<T> clazz) {
		Object result = objects.get(clazz.getName());
		
		// A stored null also ends here, even though exists reports it as present.
		if (result == null) {
			throw new InjectionException("No injection found for class '" + clazz + "'.");
		}
		
		return (T)result;
	}

	@Override
	public boolean exists(Class<?> clazz) {
		return objects.containsKey(clazz.getName());
	}
}
