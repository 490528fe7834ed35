package com.alvitra.runtime;

import com.alvitra.omf.mapper.mf.ConverterPluginManager;

/**
 * Converter Plugin Manager of the Runtime Context.
 */
class RuntimeConverterManager extends ConverterPluginManager {
	
	/**
	 * The second argument to the base constructor is always true for the runtime context.
	 */
	public RuntimeConverterManager(RuntimeContext context) throws Exception {
		super(context, true);
	}
}
