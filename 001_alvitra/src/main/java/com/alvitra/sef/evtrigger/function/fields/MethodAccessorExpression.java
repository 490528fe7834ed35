/*
 * Calls a Java method by reflection on the object an expression yields, as in `obj.name(a, b)`.
 * Compiling compiles the arguments and then validates. Validation resolves the Method from the
 * parent's declared Java class name when that name is known. Otherwise resolution waits until
 * runtime, where the inner accessor resolves against the actual class of the parent object. The
 * chosen Method, the byte-array flag and the result type are shared state on the expression,
 * written by both paths and read by the accessor on each call. Assigning through the accessor is
 * rejected.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.Trace;
import com.alvitra.ds.parser.completion.MethodCompleter;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.AbstractTransactionalValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.fields.event.EventValueAccessorExpression;
import com.alvitra.sef.evtrigger.function.types.AbstractObjectType;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.ObjectType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MethodAccessorExpression extends AbstractExpression implements AssignableExpression {
	private AbstractExpression parentExpression;
	private String methodName;
	private List<AbstractExpression> arguments = null;
	/**
	 * Set in onCompile from each argument in turn, so it ends up holding whether the last
	 * argument's result type is ObjectType. When true, it skips static resolution in validate and
	 * forces runtime resolution.
	 */
	private boolean argumentsContainObjectType;
	/**
	 * Becomes true once resolution swaps a Byte[] parameter type for byte[]; it is never reset,
	 * and it tells onGetValue to unbox Byte[] argument values.
	 */
	protected boolean unwrapBytesArray = false;
	/**
	 * Null until resolution succeeds; onGetValue invokes it directly.
	 */
	private Method method;
	public MethodAccessorExpression(AbstractExpression parentExpression, String methodName,  List<AbstractExpression> arguments) {
		super(Priority.PRIORITY1);
		this.parentExpression = parentExpression;
		this.methodName = methodName;
		this.arguments = arguments;
		setResultType(TypeFactory.createObjectType());
	}

	/** {@inheritDoc} */
	@Override
	public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
		// No call happens yet; the method is invoked only when the returned accessor's value is
		// read.
		return new MethodAccessorExpression.MethodAccessor(parentExpression.evaluate(context));
	}

	@Override
	protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
		for (int i = 0; i < arguments.size(); i++) {
			arguments.set(i, arguments.get(i).compile(context));
			argumentsContainObjectType = arguments.get(i).getResultType() instanceof ObjectType;
		}
		// Validation runs after the arguments are compiled, so resolution sees their compiled
		// result types.
		validate(context);
		return this;
	}

	private void internalResolveMethodType(TriggerFunctionContext context, String className) throws ExpressionExecutionException {
		try {
			if (className == null)
				throw new ExpressionExecutionException("Type for field '" + parentExpression.toString() + "' not defined.", parentExpression);
			Class<?> parentClass = context.loadClass(className);
			Class<?> argumentTypes[] = new Class[arguments.size()];
			for (int i = 0; i < arguments.size(); i++) 
				argumentTypes[i] = TypeFactory.resolveClass(arguments.get(i).getResultType(), context);
			// First tries a single best match among declared and inherited methods. If there is
			// none, the code falls back to collecting every method the argument types can satisfy.
			method = ClassUtils.findBestDeclaredOrInheritedMethod(parentClass, methodName, argumentTypes, true); 
			if (method == null) {
				List<Method> methods = ClassUtils.findSatisfiableMethods(parentClass, methodName, argumentTypes, true, false);
				// If there is not exactly one candidate, Byte[] argument types are retried as
				// byte[]. For example, a Byte[] argument then matches a parameter declared as
				// byte[].
				if (methods == null || methods.size() != 1) {
					for (int i = 0; i < arguments.size(); i++)
						if (argumentTypes[i] != null && argumentTypes[i] == Byte[].class) {
							argumentTypes[i] = byte[].class;
							unwrapBytesArray = true;
					}
					methods = ClassUtils.findSatisfiableMethods(parentClass, methodName, argumentTypes, true, false);
				}
				String methodInfo = "[";
				for (int i=0; i < argumentTypes.length; i++) {
					if (i>0)
						methodInfo += ", ";
					methodInfo += argumentTypes[i].getName();
				}
				methodInfo += "]";
				if (methods == null || methods.size() == 0) {
					throw new ExpressionExecutionException("Method '" + methodName + "' with specified arguments " + methodInfo + " not found in '" + parentExpression.toString() + "'.", parentExpression);
				} else if (methods.size() > 1)
					Trace.logError(this, "More than one method '" + methodName + "' with specified arguments " + methodInfo + " found in '" + parentExpression.toString() + "' Using last method.");
				// With several candidates, the last one in the list is used and an error is
				// logged; with one, that one is used.
				method = methods.get(methods.size()-1);
			}
			// The result type comes from the Java return type. For event parents it is refined
			// further through the event payload type for this method name.
			setResultType(TypeFactory.resolveType(method.getReturnType(), context));
			if (parentExpression.getResultType() instanceof EventType)
				setResultType(EventValueAccessorExpression.resolvePayloadType(
					context, 
					(EventType)parentExpression.getResultType(), 
					methodName,
					getResultType()));
			
		} catch (ClassNotFoundException e) {
			throw new ExpressionExecutionException("Failed to access method  '" + methodName + "' in object '" + parentExpression.toString() + "' of type '" + parentExpression.getResultType().getName() + "'. Cause: " +e.getMessage() + ".", parentExpression, e);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
		parentExpression.validate(context);
		
		// Check parent expression type.
		Type<?> parentType = parentExpression.getResultType();
		// The parent type counts as known unless it is the plain OBJECT type or an EVENT type
		// without a Java class name. Non-object types count as known only when they carry a class
		// name.
		if (!argumentsContainObjectType) {
			boolean typeKnown = false;
			if (parentType instanceof AbstractObjectType) {
				AbstractObjectType<?> objectType = (AbstractObjectType<?>)parentType;
				if (objectType.getType() != Types.OBJECT)
					if (objectType.getType() != Types.EVENT || objectType.getJavaClassName() != null)
						typeKnown = true;
			} else if (parentType.getJavaClassName() != null)
				typeKnown = true;
			if (typeKnown)
				internalResolveMethodType(context, parentType.getJavaClassName());
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public DSLCompletion complete(TriggerFunctionContext context) throws ExpressionExecutionException {
		// Event parents without a class name get their event type resolved first, so a loadable
		// class name is available for the MethodCompleter.
		parentExpression.validate(context);
		String className = parentExpression.getResultType().getJavaClassName();
		if (className == null) {
			if (parentExpression.getResultType() instanceof EventType) 
				try {
					((EventType) parentExpression.getResultType()).resolveEventType(context);
				} catch (Exception e) {
					throw new ExpressionExecutionException("Failed to resolve event type.", this, e);
				}
			className = parentExpression.getResultType().getJavaClassName();
		}
		if (className == null)
			throw new ExpressionExecutionException("Failed to resolve event type.", this);
		try {
			Class<?> parentClass = context.loadClass(className);
			return new MethodCompleter(parentClass, context, false).complete(methodName);
		} catch (ClassNotFoundException e) {
			throw new ExpressionExecutionException("Failed to load parent class.", this);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onToString(StringBuilder builder) {
		parentExpression.toString(builder);
		builder.append(".").append(methodName).append("(");
		for (int i = 0; i < arguments.size(); i++) {
			if (i > 0)
				builder.append(", ");
			arguments.get(i).toString(builder);
		}
		builder.append(")");
	}

	/**
	 * Reads the parent accessor on each access and invokes the resolved method; its type is always
	 * the enclosing expression's current result type.
	 */
	class MethodAccessor extends AbstractTransactionalValueAccessor {
		
		MethodAccessor(ValueAccessor parentValueAccessor) {
			super(parentValueAccessor);
		}

		@Override
		public Type<?> getType() {
			return MethodAccessorExpression.this.getResultType();
		}
		
		@Override
		protected void resolveTypeInRuntime(TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
			// Get parent object.
			Object parentObject = parentValueAccessor.getValue(context);
			// A null parent skips runtime resolution; onGetValue then reports the call on a null
			// object.
			if (parentObject == null)
				return;
			// Resolve type if it is necessary.
			Type<?> parentType = parentValueAccessor.getType();
			// Re-resolves against the runtime class for dynamic parents (object, event, map or
			// queue), for object-typed arguments, or when the context reports the method needs
			// reloading.
			if (parentType.getType() == Types.OBJECT
					|| argumentsContainObjectType 
					|| parentType.getType() == Types.EVENT 
					|| parentType.getType() == Types.MAP
					|| parentType.getType() == Types.QUEUE
					|| context.needToReload(method))
				internalResolveMethodType(context, parentObject.getClass().getName());
		}

		@Override
		protected Object onGetValue(TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
			Object parentObject = parentValueAccessor.getValue(context);
			if (parentObject == null)
				throw new ExpressionExecutionException("Failed to call method '" + methodName + "' on null object '" + parentExpression.toString()+ "'.", parentExpression);
			Object args[] = new Object[arguments.size()];
			for (int i = 0; i < arguments.size(); i++) {
				args[i] = arguments.get(i).evaluateValueType(context).value;
				if (unwrapBytesArray && args[i] != null && args[i].getClass() == Byte[].class)
					args[i] = TypeFactory.unwrapBoxerValue(args[i]);
			}
			try {
				// Packs spread arguments into a single array when the method takes one array
				// parameter. For example, m(String[]) called with ("a", "b") becomes one argument,
				// a String[] holding "a" and "b".
				if (method.getParameterTypes() != null && method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isArray() && args.length > 1 && args[0] != null && !args[0].getClass().isArray()) {
					Object[] argsNew = (Object[]) Array.newInstance(Object.class, (1));
					argsNew[0] = Array.newInstance(method.getParameterTypes()[0].getComponentType(), args.length);
					for (int i=0; i<args.length; i++) {
						Array.set(argsNew[0], i, args[i]);
					}
					args = argsNew;
				}
				// Allows invoking methods that are not public.
				method.setAccessible(true);
				Object result = method.invoke(parentObject, args);
				if (context != null)
					if (result != null) {
						// A non-null result refines the type: an OBJECT type records the result's
						// real type, and an EVENT type is replaced by the type resolved from the
						// result's class.
						if (getType().getType() == Types.OBJECT)
							((ObjectType)getType()).setRealType(TypeFactory.resolveObjectType(result, context));
						else if (getType().getType() == Types.EVENT)
							MethodAccessorExpression.this.setResultType(TypeFactory.resolveType(result.getClass(), context)); 
							
					}
				// Notifies the transactional base class before the result is returned.
				super.valueChanged(context);
				return result;
			} catch (InvocationTargetException e) {
				// Reports the exception thrown inside the invoked method, not the reflective
				// wrapper.
				throw new ExpressionExecutionException("Method '" + methodName + "' invocation exception: " + e.getCause().getMessage(), parentExpression, e.getCause());
			} catch (IllegalAccessException e) {
				throw new ExpressionExecutionException("Cannot access '" + methodName + "' in object '" + parentExpression.toString() + "' of type '" + parentExpression.getResultType().getName() + "'.", parentExpression, e);
			} 
		}

		@Override
		protected void onAssignValue(Object value, Type<?> type, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
			// A method call can never be an assignment target, so every assignment fails.
			throw new ValueConversionException("Assign value to method is forbidden.");
		}

		@Override
		public String toString() {
			return MethodAccessorExpression.this.toString();
		}
	}


}
