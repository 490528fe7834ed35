/*
 * Reads the value at a path inside the mapping object named by a semantic type. Type and path sit
 * in exprs slots 0 and 1, inserted by index, so setSemType must run before setSpath.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

class SPathForEachAliasExpression extends Expression {

	private static final int SEM_TYPE = 0;

	private static final int SPATH = 1;

	SPathForEachAliasExpression() {
		super(ExpressionType.SPATH);
	}

	public void setSpath(String spath) {
		exprs.add(SPATH, spath);
	}

	public String getSpath() {

		return (String) exprs.get(SPATH);
	}

	public void setSemType(String type) {
		exprs.add(SEM_TYPE, type);
	}

	public String getSemType() {

		return (String) exprs.get(SEM_TYPE);
	}

	/**
	 * The path is followed only when the evaluated path slot of params is a String; otherwise the
	 * base Expression evaluation is used. Any failure is rethrown as code 3013.
	 */
	@Override
	Object evaluate(SemanticMapperContext ctx)
			throws SemanticMapperException {

		evaluateParams(ctx);
		if (params.get(SPATH) instanceof String) {

			try {

				Object temp = ctx.getMappingObject(getSemType());
				if (temp == null) {
					throw new SemanticMapperException(3013,
							"Invalid semantic type '" + getSemType()
									+ "' specified.");
				}

				return ctx.getSdrManager().getValueAtPath(getSpath(), temp);

			} catch (Exception error) {
				throw new SemanticMapperException(3013, error.getMessage());
			}

		} else {
			return super.evaluate(ctx);
		}

	}

}
