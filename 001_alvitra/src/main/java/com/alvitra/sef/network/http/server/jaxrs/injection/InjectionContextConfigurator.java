package com.alvitra.sef.network.http.server.jaxrs.injection;

/**
 * Allow a class to configure the injection context.
 * 
 *
 */
public interface InjectionContextConfigurator {
	/**
	 * Lets a class fill the context with objects before injection runs.
	 */
	void configure(InjectionContext context);
}
