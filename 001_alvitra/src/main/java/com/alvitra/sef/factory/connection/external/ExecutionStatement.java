/*
 * A parsed statement that lists its embedded external expressions, resolves its result type, and
 * executes against a context for an expected type.
 */
package com.alvitra.sef.factory.connection.external;

import java.util.List;

public interface ExecutionStatement {

  List<Object> getExternalExpressions();

  Class<?> resolveType(ExternalExecutionContext externalExecutionContext);

  Object execute(ExternalExecutionContext externalExecutionContext, Class<?> expectedType) throws Exception;

}
