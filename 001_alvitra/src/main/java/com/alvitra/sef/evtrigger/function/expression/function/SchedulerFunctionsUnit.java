/*
 * Exposes the name of every public method declared on Scheduler and its superclasses as a trigger
 * function. Calling one of these functions compiles into a method call on the runtime's scheduler
 * instance. The name set is built once, on first use, under synchronization, and is shared by
 * listing and lookup. These functions work only through compilation: evaluate and validate both
 * throw.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ConstantExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.fields.MethodAccessorExpression;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.scheduler.Scheduler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

class SchedulerFunctionsUnit extends FunctionsUnit {
	private Set<String> methods;

	SchedulerFunctionsUnit() {
		super(FunctionsUnitType.SCHEDULER);
	}

	/**
	 * The loop walks up from Scheduler through getSuperclass until it reaches null, so public
	 * methods declared on Object, such as toString, are included. Overloaded methods collapse into
	 * one name because the names go into a set.
	 */
	private synchronized void initMethods() {
		if ( methods == null ) {
			methods = new HashSet<String>();
			Class<?> clazz = Scheduler.class;
			while (clazz != null) {
				for ( Method method : clazz.getDeclaredMethods() ) {
					if ( Modifier.isPublic(method.getModifiers()) ) {
						methods.add(method.getName());
					}
				}
				clazz = clazz.getSuperclass(); 
			}
		}
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	@Override
	public Set<String> listFunctionNames(TriggerFunctionParserContext context) {
		initMethods();
		return methods;
	}

	/**
	 * Each lookup of a known name creates a new SchedulerFunction. An unknown name returns null.
	 */
	@Override
	public AbstractFunctionExpression lookupFunction(String functionName, TriggerFunctionParserContext context) {
		initMethods();
		if ( methods.contains(functionName) ) {
			return new SchedulerFunction(functionName);
		}
		return null;
	}

	public static class SchedulerFunction extends AbstractFunctionExpression {
		/**
		 * The metadata holds only the name, an object return type and a description, with no
		 * argument list.
		 */
		private static FunctionMetaData createMetaData(String functionName) {
			return new FunctionMetaData(functionName,
					TypeFactory.createObjectType(), "See Scheduler javadoc.");
		}

		protected SchedulerFunction(String functionName) {
			super(createMetaData(functionName));
		}

		/**
		 * The scheduler instance is fetched once, at compile time, and becomes the constant
		 * target. The function name is used as the method name, and the call's own arguments are
		 * passed through to the method accessor.
		 */
		@Override
		protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
			return new MethodAccessorExpression(
					new ConstantExpression(RuntimeContext.getInstance().getScheduler(), TypeFactory.createObjectType()),
					getFunctionName(), arguments).compile(context);
		}

		/**
		 * The compiled MethodAccessorExpression is what gets evaluated, so reaching this method is
		 * treated as an error.
		 */
		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
			throw new ExpressionExecutionException("evaluate method is not allowed for SchedulerFunction.", this);
		}

		/**
		 * Validation also throws, instead of delegating to the superclass as the other units'
		 * functions do.
		 */
		@Override
		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
			throw new ExpressionExecutionException("evaluate method is not allowed for SchedulerFunction.", this);
		}
	}
}
