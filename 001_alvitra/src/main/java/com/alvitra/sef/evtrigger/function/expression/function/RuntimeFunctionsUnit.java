/*
 * Provides a "query" function that sends a slang query string through a session to a named node
 * and returns the SLResponse. The unit keeps one lazily created SLSession that its functions
 * share, reached by casting getFunctionsUnit() to this class. Changing the node name to a
 * different value closes the cached session, so the next query opens a new one to the new node;
 * close and forceClose release it.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.slang.SLSession;

import java.io.Closeable;
import java.io.IOException;

public class RuntimeFunctionsUnit extends AbstractFunctionsUnit implements Closeable {
	private String nodeName;
	private SLSession slSession;

	public RuntimeFunctionsUnit() {
		super(FunctionsUnitType.RUNTIME);
		registerFunction(QueryFunction.class);
	}

	/**
	 * The session closes only when a node name was already set and the new one differs. Example:
	 * "a" then "b" closes it, "a" then "a" keeps it, and a first call from null keeps it.
	 */
	public void setNodeName(String nodeName) {
		if ( this.nodeName != null && !this.nodeName.equals(nodeName)) {
			forceClose();
		}
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}

	/**
	 * The session is created on the first call using the current nodeName. Later calls return the
	 * cached session, even if they pass a different context.
	 */
	public SLSession getSLSession(TriggerFunctionContext context) throws Exception {
		if ( slSession == null ) {
			slSession = context.createSLSession(nodeName);
		}
		return slSession;
	}

	@Override
	public void close() throws IOException {
		forceClose();
	}

	/**
	 * Clearing the field makes the next getSLSession open a fresh session. A second call does
	 * nothing, because the field is already null.
	 */
	public void forceClose() {
		if ( slSession != null ) {
			slSession.close();
			slSession = null;
		}
	}

	static abstract class AbstractServiceFunction extends AbstractFunctionExpression {

		protected AbstractServiceFunction(FunctionMetaData metaData) {
			super(metaData);
		}

		/**
		 * Session creation failures are wrapped with the node name in the message and the original
		 * error kept as the cause.
		 */
		protected SLSession getSLSession(TriggerFunctionContext context) throws ExpressionExecutionException {
			try {
				return ((RuntimeFunctionsUnit)getFunctionsUnit()).getSLSession(context);
			} catch (Exception error) {
				throw new ExpressionExecutionException("Unable to create slang session to '" + ((RuntimeFunctionsUnit)getFunctionsUnit()).getNodeName() + "'. Cause: " + error.getMessage(),
						this, error);
			}
		}
	}

	public static class QueryFunction extends AbstractServiceFunction {
		public static String NAME = "query";
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			FunctionMetaData metaData = new FunctionMetaData(NAME,
					TypeFactory.createSemanticTypeType(SLResponse.class),
					FunctionMetaData.Arguments.builder()
						.add("query", TypeFactory.STRING, "Slang query")
						.build(),
					"Invokes slang query.");
			return metaData;
		}

		public QueryFunction() {
			super(metadata);
		}

		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			String query = (String)argumentsValues.get(0).value;
			try {
				// Failures from getting the session or from the request itself are both wrapped
				// into one ExpressionExecutionException.
				return makeExpressionResult(getSLSession(context).slangRequest(query, 0L));
			} catch (Exception error) {
				throw new ExpressionExecutionException("Unable to invoke service request. Cause: " + error.getMessage(), this, error);
			}
		}

		@Override
		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
			super.validate(context);
		}
	}
}
