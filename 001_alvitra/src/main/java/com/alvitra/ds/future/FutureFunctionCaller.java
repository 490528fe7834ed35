/*
 * Holds one deferred function call and runs it later on a new system session bound to the current
 * thread. The caller keeps the invoked function, the argument values captured when it was
 * scheduled, the dataspace name and a FutureFunctionInfo record. A run fills that record with its
 * session id and finish time. execute tries the compiled SQL first and falls back to evaluating
 * the function directly, then commits, or rolls back on any Throwable. The state moves from
 * SCHEDULED to EXECUTING, then to FINISHED or ERROR.
 */
package com.alvitra.ds.future;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.schema.procedure.FunctionSQLInvoked;
import com.alvitra.ds.session.Session;

import java.util.ArrayList;

public class FutureFunctionCaller {
	public enum FutureFucntionState {
		SCHEDULED,
		EXECUTING,
		FINISHED,
		ERROR
	}
	
	/**
	 * Tracing record for one scheduled call: its SQL text, interval SQL and seconds, creation time
	 * and optional user key, plus the session id and finish time once it has run.
	 */
	public static class FutureFunctionInfo {
		String functionSql;
		String functionIntervalSql;
		int intervalSeconds;
		long createdAtUtc;
		private final String userKey;
		
		//trace data
		long finishedAtUtc;
		/**
		 * Stays null until execute has opened its system session.
		 */
		Long sessionId;
		
		
		public FutureFunctionInfo(
				String functionSql,
				String functionIntervalSql,
				int intervalSeconds,
				long createdAtUtc,
				String userKey
		) {
			this.functionSql = functionSql;
			this.functionIntervalSql = functionIntervalSql;
			this.intervalSeconds = intervalSeconds;
			this.createdAtUtc = createdAtUtc;
			this.userKey = userKey;
		}

		public String getFunctionSql() {
			return functionSql;
		}


		public FutureFunctionInfo setFunctionSql(String functionSql) {
			this.functionSql = functionSql;
			return this;
		}


		public String getFunctionIntervalSql() {
			return functionIntervalSql;
		}


		public FutureFunctionInfo setFunctionIntervalSql(String functionIntervalSql) {
			this.functionIntervalSql = functionIntervalSql;
			return this;
		}


		public int getIntervalSeconds() {
			return intervalSeconds;
		}


		public FutureFunctionInfo setIntervalSeconds(int intervalSeconds) {
			this.intervalSeconds = intervalSeconds;
			return this;
		}


		public long getCreatedAtUtc() {
			return createdAtUtc;
		}


		public FutureFunctionInfo setCreatedAtUtc(long createdAtUtc) {
			this.createdAtUtc = createdAtUtc;
			return this;
		}


		public Long getSessionId() {
			return sessionId;
		}

		public String getUserKey() {
			return userKey; 
		}
		
	}
	
	Integer id=0;
	FunctionSQLInvoked function=null;
	ArrayList<Object> futureParams=null;
	NameManager.ObjectName dsName=null;
	
	//trace data
	private final FutureFunctionInfo info;
	private FutureFucntionState futureFucntionState;
	
	
	/**
	 * Starts in SCHEDULED; params becomes the argument array when the compiled statement runs.
	 */
	FutureFunctionCaller(Integer id, FunctionSQLInvoked function,ArrayList<Object> params,NameManager.ObjectName dsName, FutureFunctionInfo info){
		this.id=id;
		this.function=function;
		futureParams=params;
		this.dsName=dsName;
		this.info = info;
		futureFucntionState=FutureFucntionState.SCHEDULED;
	}

	public void execute(DataspaceStore store) {
		Session systemSession=null;
		// Saved so that the finally block can give the thread back its own session, even when the
		// run fails.
		Session oldSession = Session.sessionThreadLocal.get();
		try {
			systemSession=store.getSessionManager().newSysSession();
			systemSession.setCurrentDataspaceName(dsName);
			// Binds the system session to this thread for the length of the call.
			Session.sessionThreadLocal.set(systemSession);
			
			info.sessionId = systemSession.getId();
			
			String sql = function.getSQLWithQuestions();
			Statement statement = null;
			try {
				// A compile failure is only logged; statement stays null, so the direct evaluation
				// path below runs instead.
				statement= systemSession.compileStatement(sql);
			} catch (Exception e) {
				Trace.logError(this, "Faield to compile future statement: "+sql);
				Trace.logException(this, e, true);
			}
			
			futureFucntionState=FutureFucntionState.EXECUTING;
			if(statement!=null) {
				systemSession.executeCompiledStatement(statement, futureParams.toArray(new Object[futureParams.size()]));
			}else {
				//statement could not be compiled: evaluate the function directly with the stored parameters
				systemSession.sessionContext.futureParams=futureParams;
				function.getValue(systemSession);
			}
			
			// Commit happens only after either path returns normally; an exception skips it and
			// reaches the rollback below.
			systemSession.commit(false);
			futureFucntionState=FutureFucntionState.FINISHED;
		} catch (Throwable e) {
			// Catches Throwable, so errors as well as exceptions mark the call ERROR and roll back
			// the session if one was opened.
			futureFucntionState=FutureFucntionState.ERROR;
			Trace.logError(this, "Future execution failed: "+function.getSQL());
			Trace.logException(this, e, true);
			if(systemSession!=null) {
				systemSession.rollback(false);
			}
		} finally {
			//trace data
			info.finishedAtUtc = System.currentTimeMillis();
			
			// The session is closed whether the run finished or failed.
			if(systemSession!=null) {
				systemSession.close();
				systemSession=null;
			}
			// Puts back whatever session the thread had before, which may be null.
			Session.sessionThreadLocal.set(oldSession);
		}
	}
	public FutureFunctionInfo getInfo() {
		return info;
	}
	public Integer getId() {
		return id;
	}
	public FutureFucntionState getFutureFucntionState() {
		return futureFucntionState;
	}
	public ArrayList<Object> getFutureParams() {
		return futureParams;
	}
	
}
