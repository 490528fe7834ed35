/*
 * Creates the resource object for a JAX-RS method by passing the resource model's injection class
 * model and the current InjectionContext to an injection instantiator from WsModel.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.models.ResourceModel;

public class ResourceInstantiator
{
	private WsModel model;
	
	public ResourceInstantiator(WsModel model)
	{
		this.model = model;
	}

	public Object instantiate(ResourceModel resourceModel, InjectionContext context)
	{
		// A fresh injection instantiator is requested from the model on every call.
		return model.createInjectionInstantiator().instantiate(resourceModel.getInjectionClassModel(), context);
	}
}
