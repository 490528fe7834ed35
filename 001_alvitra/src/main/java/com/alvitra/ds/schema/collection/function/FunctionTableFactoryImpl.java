/*
 * Holds the function name and include-parameters flag that a function table will be created from,
 * and turns them into the export statement that creates it. getProxy hands clients a
 * FunctionTableFactory, whose forwarded calls match these methods by name.
 */
package com.alvitra.ds.schema.collection.function;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class FunctionTableFactoryImpl extends AbstractCollectionFactoryImpl {

	private String functionName = null;
	private boolean includeParameters = false;
	
	public FunctionTableFactoryImpl() {
		super(CollectionType.FUNCTION_TABLE);	
	}
	
	public void setFunctionName(Session session, String functionName) {
		this.functionName = functionName;
	}

	public String getFunctionName(Session session) {
		return functionName;
	}

	public boolean isIncludeParameters(Session session) {
		return includeParameters;
	}
	
	public void setIncludeParameters(Session session, boolean includeParameters) {
		this.includeParameters = includeParameters;
	}

	@Override
	public AccessibleObjectProxy getProxy() {
		return new FunctionTableFactory();
	}

	@Override
	public String getCreateSql(Session session, String name) {
		// For function "f", name "t" and the flag set, this returns "export function f as function
		// table t include parameters"; the clause is left out when the flag is false.
		return "export function "+ functionName +" as function table "+name+(includeParameters?" include parameters":"");
	}
	
}
