/*
 * Registers one repository function, "lookup", which takes a namespace string and an object name
 * string and returns whatever the runtime context's repository accessor finds for that pair. Any
 * failure during the lookup reaches the caller as an ExpressionExecutionException whose message
 * names both arguments and the cause.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

public class RepositoryFunctionsUnit extends AbstractFunctionsUnit {
	RepositoryFunctionsUnit() {
		super(FunctionsUnitType.REPOSITORY);
		registerFunction(LookupFunction.class);
	}

	public static class LookupFunction extends AbstractFunctionExpression {
		public static final FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			FunctionMetaData metaData = new FunctionMetaData("lookup",
					TypeFactory.createObjectType(),
					FunctionMetaData.Arguments.builder()
						.add("namespace", TypeFactory.STRING, "namespace of the object to lookup")
						.add("name", TypeFactory.STRING, "name of the object to lookup")
						.build(),
					"Looks up the specified object in the specified namespace of the repository.");
			return metaData;
		}

		/**
		 * Package-private, so only code in this package can create the function directly.
		 */
		LookupFunction() {
			super(metadata);
		}

		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
			// Both arguments are read by position, in the order declared in the metadata: 0 is the
			// namespace, 1 is the object name.
			String namespace = (String)argumentsValues.get(0).value;
			String objectName = (String)argumentsValues.get(1).value;
			try {
				// Catching Exception covers failures from getting the runtime context, the
				// accessor and the lookup itself alike, so callers handle a single exception type.
				return makeExpressionResult(RuntimeContext.getInstance().getRepositoryAccessor().lookupObject(namespace, objectName));
			} catch (Exception error) {
				throw new ExpressionExecutionException("Unable to lookup object '" + objectName + "' from '" + namespace + "' namespace. " + error.getMessage(), this);
			}
		}

	}
}
