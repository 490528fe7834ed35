/*
 * Base for session operations: it builds the statement syntax through the parent class and then
 * tags it as a session operation, with SLANGTool as the callable.
 */
package com.alvitra.tools.slang;

import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;

/**
 * Base class for all session operations.
 */
@SuppressWarnings("JavaDoc")
public abstract class AbstractSessionOperation extends AbstractDSLOperation<SLANGTool>
{
	@Override
	protected void createDSLSyntax(String name)
	{
		super.createDSLSyntax(name);
		this.syntax.addTag(OperationTag.session);
	}
}
