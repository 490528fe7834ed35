/*
 * Client-side handle for a function table factory that forwards the function name and
 * include-parameters settings by method name to the factory implementation, unboxing the boolean
 * answer by cast.
 */
package com.alvitra.ds.schema.collection.function;

import com.alvitra.ds.schema.collection.AbstractCollectionFactory;

public class FunctionTableFactory extends AbstractCollectionFactory {

	public void setFunctionName(String functionName) {
		invokeCollectionsMethod("setFunctionName", functionName);
	}

	public String getFunctionName() {
		return invokeCollectionsMethodWithReturn("getFunctionName", String.class);
	}

	public void setIncludeParameters(boolean include) {
		invokeCollectionsMethod("setIncludeParameters", include);
	}

	public boolean isIncludeParameters() {
		return (boolean)invokeCollectionsMethodWithReturn("isIncludeParameters", Boolean.class);
	}
	
}
