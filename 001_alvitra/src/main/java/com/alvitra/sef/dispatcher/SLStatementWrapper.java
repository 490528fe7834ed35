/*
 * Carries one SLStatement plus an operation timeout under event id e.sys.sl.StatementWrapper. The
 * no-argument constructor leaves the statement null.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLStatement;

final class SLStatementWrapper extends AbstractSLWrapper {
	
	static final String EVENT_ID = "e.sys.sl.StatementWrapper";
	
	private SLStatement statement = null;
		
	SLStatementWrapper() {
		super();
	}
	
	SLStatementWrapper(SLStatement statement, long operationTimeout) {
		super(operationTimeout);
		this.statement = statement;
	}

	SLStatement getStatement() {
		return statement;
	}

}
