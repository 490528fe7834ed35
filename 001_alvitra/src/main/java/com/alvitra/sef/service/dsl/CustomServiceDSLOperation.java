/*
 * Bridges a DSL statement to a DSLProcessor: convertDslToSl wraps the parsed statement in a
 * Definition named by the syntax's statement definition, and the SL invoke unwraps it and passes
 * it to the processor's onStatement, whose response is returned.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

public class CustomServiceDSLOperation extends AbstractDSLOperation<DSLProcessor>{
  
  public CustomServiceDSLOperation(DSLStatementSyntax pSyntax){
    this.syntax = pSyntax;
  }
    
  public SLResponse invoke(DSLStatement pStatement,MFSession pSession) throws Exception {
    return this.callable.onStatement(pStatement);
  }

  public SLResponse invoke(SLStatement pStatement, MFSession pSession, long pTimeoutMillis) throws Exception {
    // Expects the Definition built by convertDslToSl; any other SLStatement type fails this cast.
    DSLStatement statement = ((Definition)pStatement).statement;
    return invoke(statement,pSession);
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement pStatement) throws ParsingException {
    return new Definition(this.syntax.getStatementDefinition(),pStatement);
  }
  
  public static class Definition extends AbstractSLStatement{
    /**
     * Carries the parsed DSLStatement through the SL layer so that invoke can recover it.
     */
    DSLStatement statement;
    Definition(String pOperation, DSLStatement pStatement){
      super(pOperation);
      this.statement = pStatement;
    }
  }

}
