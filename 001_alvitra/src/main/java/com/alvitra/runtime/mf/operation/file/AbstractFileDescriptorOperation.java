/*
 * Base for file descriptor operations: once the parent class has built the DSL syntax for a name,
 * it tags that syntax as file_descriptor.
 */
package com.alvitra.runtime.mf.operation.file;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

abstract class AbstractFileDescriptorOperation extends AbstractOperation<RuntimeContext> {

	@Override
	protected void createDSLSyntax(String name) {
		super.createDSLSyntax(name);
		syntax.addTag(OperationTag.file_descriptor);
	}

}
