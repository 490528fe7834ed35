package com.alvitra.runtime.mf.operation.mapper;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

//##############################################################################
/**
* Semantic Mapper Operations.
*/
abstract class AbstractMapperOperation extends AbstractOperation<RuntimeContext>
	{
	//**************************************************************************
	// Create DSL Syntax.
	//**************************************************************************
	/**
	* Creates DSL syntax object for the operation.
	* @param name
	*  Full name of the operation.
	*/
	@Override protected void createDSLSyntax(String name)
		{super.createDSLSyntax(name);
		// Tagging every mapper operation as a mapper operation lets the DSL layer group them, so
		// subclasses must call createDSLSyntax before adding their own syntax.
		syntax.addTag(OperationTag.mapper);}
	}
