/*
 * Marks a function as an aggregate; invoking it behaves exactly as the inherited Function
 * invocation.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

/** 
 * Represents aggregate functions.
 */
class AggregateFunction extends Function {
	
	/*
	 * @see Function
	 */
	@Override
	Object invoke (SemanticMapperContext ctx, FunctionExpression parent) throws SemanticMapperException {
		return super.invoke(ctx, parent);
	}
}
