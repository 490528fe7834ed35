/*
 * Runs an operation on a collection, with parameters holding the collection at index 0 and the
 * operation name at index 1. Only type 3003 is accepted; a case-insensitive CLEAR on a map
 * collection clears it, and every other combination returns an empty update result. execute turns
 * any failure into an error result tagged with the statement's group and type.
 */
package com.alvitra.ds.parser.statement;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.session.Session;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatementCollectionInvoke extends Statement {

	Object[] parameters;

	public StatementCollectionInvoke(int type, Object[] parameters) {
		this(type, parameters, null, null);
	}
	
	StatementCollectionInvoke(int type, Object[] parameters, NameManager.ObjectName readName, NameManager.ObjectName writeName) {
		super(type);
		isTransactionStatement = true;
		this.parameters = parameters;
		
		// A read name that is the same object as the write name is not listed again as a read
		// table.
		if (readName != null && readName != writeName) {
			readTableNames    = new NameManager.ObjectName[]{readName};
		}
		if (writeName != null) {
			writeTableNames   = new NameManager.ObjectName[]{writeName};
		}
		
		// Any type other than 3003 is rejected at construction, so getResult only receives that
		// type.
		switch (type) {
			case 3003 :
				group = 2017;
				isLogged = false;
				break;
			default:
				throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCollectionInvoke");
		}
	}

	public Result execute(Session session) {
		Result ret;
		try {
			ret = getResult(session);
		} catch (Throwable t) {
			// Catching Throwable means callers receive an error result instead of an exception.
			ret = Result.newErrorResult(t, null);
		}
		if (ret.isError()) {
			ret.getException().setStatementType(group, type);
			return ret;
		}
		return ret;
	}
	
	Result getResult(Session session) {
		
		if (isExplain) {
			// Explain mode returns the statement's SQL text as a single OPERATION column and
			// leaves the collection untouched.
			return Result.newSingleColumnStringResult("OPERATION", describe(session));
		}
		
		switch (type) {
			case 3003 : {
				Collection collection = (Collection)parameters[0];
				String invokeOperation = (String)parameters[1];
				switch (collection.getCollectionType()) {
					case MAP : {
						MapCollection map = (MapCollection) collection;
						if ( ! invokeOperation.equalsIgnoreCase("CLEAR") ) {
							break;
						}
						return map.clearWithResult(session);
					}
					default:
						break;
				}
				return Result.updateNoResult;
				
			}
			default:
				throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCollectionQuery");
		}
		
	}
	
	public boolean isAutoCommitStatement() {
		return isTransactionStatement;
	}

	public String describe(Session session) {
		return this.sql;
	}
	
	@Override
	public Map<String, Object> describeJson(Session session) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("sql", sql);
		return result;
	}
	
}
