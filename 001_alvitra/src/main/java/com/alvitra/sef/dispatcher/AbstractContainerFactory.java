/*
 * Base factory for containers that registers itself with the runtime context and publishes each
 * container it creates into that context.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.container.Container;
import com.alvitra.sef.mf.admin.ExchangeObjectFactory;

public abstract class AbstractContainerFactory extends ExchangeObjectFactory<Container> {

	protected AbstractContainerFactory(RuntimeContext context) {
		if (context != null) {
			context.containerFactory = this;
		}
	}

	/**
	 * Overwrites the context's container field, so the most recently processed container replaces
	 * any earlier one.
	 */
	@Override
	protected void processCreatedObject(Container newObject) {
		((RuntimeContext) getContext()).container = newObject;
	}
}
