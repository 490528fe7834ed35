/*
 * Reads a mapping object by alias from the context and, when a path is set, the value at that path
 * inside it. Alias and path sit in the inherited exprs list at slots 0 and 1, inserted by index,
 * so setAlias must run before setSpath, as the parser does.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

public class SPathExpression extends Expression {

	private static final int ALIAS = 0;

	private static final int SPATH = 1;

	SPathExpression() {
		super(ExpressionType.SPATH);
	}

	SPathExpression(ExpressionType type) {
		super(type);
	}

	public void setSpath(String spath) {
		exprs.add(SPATH, spath);
	}

	public boolean hasSpath() {
		return exprs.size() > 1;
	}

	public String getSpath() {

		return (String) exprs.get(SPATH);
	}

	public void setAlias(String type) {
		exprs.add(ALIAS, type);
	}

	public String getAlias() {

		return (String) exprs.get(ALIAS);
	}

	/**
	 * A path is followed only when the evaluated path slot of params is a String; otherwise the
	 * base evaluation runs. Every failure, including the invalid-alias error, is rethrown as code
	 * 3013 with its message.
	 */
	@Override
	Object evaluate(SemanticMapperContext ctx)
			throws SemanticMapperException {

		evaluateParams(ctx);

		try {

			Object temp = ctx.getMappingObject(getAlias());
			if (temp == null) {
				throw new SemanticMapperException(3013,
						"Invalid alias '" + getAlias() + "' specified.");
			}

			if (!hasSpath()) {
				return temp;
			} else {

				if (params.get(SPATH) instanceof String) {
					return ctx.getSdrManager().getValueAtPath(getSpath(), temp);
				}

			}

		} catch (Exception error) {
			throw new SemanticMapperException(3013, error.getMessage());
		}

		return super.evaluate(ctx);

	}

	@Override
	public String toString() {
		return getSpath();
	}

}
