/*
 * Builds an instance from an injection plan. The class's no-argument constructor is called, each
 * planned field is set with the value its resolver produces from the given context, and the
 * post-construct methods are then invoked. Reflective failures are wrapped in InjectionException.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import com.alvitra.sef.network.http.server.jaxrs.WsModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The main class for whole injection process.
 * 
 *
 */
public class InjectionInstantiator {
	private WsModel model;
	
	public InjectionInstantiator(WsModel model) {
		this.model = model;
	}
	
	public Object instantiate(InjectionClassModel injectionClassModel, InjectionContext context) {
		try {
			Object result = null;

			// Requires an accessible no-argument constructor; otherwise InstantiationException or
			// IllegalAccessException follows.
			result = injectionClassModel.getInjectedClass().newInstance();

			for (InjectedField injectedField : injectionClassModel.getInjectedFields()) {
				// Resolution uses the field's declared type, which must exactly match a type the
				// resolver supports.
				Object value = injectedField.getInjectionResolver().resolve(injectedField.getField().getType(), context);
				injectedField.getField().set(result, value);
			}
			
			// These methods run only after every field is set, so they can rely on injected
			// values.
			for (Method method : injectionClassModel.getPostConstructMethods()) {
				method.setAccessible(true);
				// An exception thrown inside the method arrives as InvocationTargetException and
				// is rewrapped below.
				method.invoke(result);
			}

			return result;
		} catch (IllegalArgumentException e) {
			throw new InjectionException("Cannot instantiate and inject class '" + injectionClassModel.getInjectedClass() + "'.", e);
		} catch (IllegalAccessException e) {
			throw new InjectionException("Cannot instantiate and inject class '" + injectionClassModel.getInjectedClass() + "'.", e);
		} catch (InstantiationException e) {
			throw new InjectionException("Cannot instantiate and inject class '" + injectionClassModel.getInjectedClass() + "'.", e);
		} catch (InvocationTargetException e) {
			throw new InjectionException("Cannot instantiate and inject class '" + injectionClassModel.getInjectedClass() + "'.", e);
		} 
	}
}
