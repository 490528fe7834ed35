/*
 * Callback that CustomServiceDSLOperation calls with each parsed DSL statement; it returns the
 * statement's response.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.lang.DSLStatement;

public interface DSLProcessor extends SLCallable {

  SLResponse onStatement(DSLStatement pStatement) throws Exception;

}
