/*
 * Runtime context for executing statements. It evaluates expressions and exposes the callable,
 * class loader, fetch size and session data.
 */
package com.alvitra.sef.factory.connection.external;

import com.alvitra.slex.SLSessionData;

public interface ExternalExecutionContext extends ExternalResolveTypeContext {

  Object getCallable();

  Object getValue(Object expr);

  ClassLoader getClassLoader();

  int getFetchSize();

  SLSessionData getSLSessionData();

}
