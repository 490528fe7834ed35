/*
 * Decides which reflected methods and fields are offered for completion and which are hidden. A
 * static initializer fills two exclusion lists, and isMethodAllowed and isFieldAllowed build a
 * probe entry from the reflected member and test it with List.contains. That test relies on the
 * custom equals methods, which match an entry against the same name on related classes, so one
 * entry can hide a member across a class hierarchy. Members carrying the RPLMethodHidden
 * annotation are hidden too. A non-public instance field is offered only when its declaring class
 * declares a public getter or setter for it.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.ds.stable.rplmethod.RPLMethodHidden;
import com.alvitra.ds.types.CloseableWrapper;
import com.alvitra.ds.types.DataspaceTypeWrapper;
import com.alvitra.ds.types.ServiceTypeWrapper;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.VariableSelectorExpression;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.security.AccessControl;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dispatcher.AbstractAccessibleObjectProxy;
import com.alvitra.sef.dispatcher.AccessibleObjectComponentSimple;
import com.alvitra.sef.scheduler.Execution;
import com.alvitra.sef.scheduler.ExecutionListener;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerCompletionEvent;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TemplateType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FieldsMethodsAllowedForCompletion {
	/**
	 * Signature of a method, either as an exclusion entry or as a probe built from a reflected
	 * method.
	 */
	static class MethodInfo {
		Class<?> clazz;
		String name;
		/**
		 * Only entries made by excludeMethod set this to true; probes from isMethodAllowed use
		 * false, so a match always needs an excluded entry on one side.
		 */
		private boolean parent;
		Class<?>[] args;
		
		MethodInfo(Class<?> clazz, String name, boolean parent, Class<?>... args) {
			this.clazz = clazz;
			this.name = name;
			this.parent = parent;
			this.args = args;
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MethodInfo))
				return false;
			
			MethodInfo m = (MethodInfo) o;
			
			// The names must match and the side with parent set must have a class assignable from
			// the other's. Example: the entry (Object, "hashCode", parent) against a probe
			// (SomeEvent, "hashCode", not parent) passes, because
			// Object.isAssignableFrom(SomeEvent) is true.
			if (this.name.equals(m.name) &&
					( (this.parent && this.clazz.isAssignableFrom(m.clazz)) ||
					  (m.parent && m.clazz.isAssignableFrom(this.clazz))) ) {
				// This is the same array reference, which includes both sides being null.
				if (this.args == m.args)
					return true;
				// Null args counts as an empty parameter list, so it matches only a no-argument
				// method.
				if (this.args == null) // other has args
					return (m.args.length == 0);
				if (m.args == null) // this has args
					return (this.args.length == 0);
				
				if (this.args.length != m.args.length)
					return false;
				// Parameter types are compared exactly, so long does not match Long, and
				// wait(long) does not match wait(long, int) because the lengths differ.
				for (int i = 0; i < this.args.length; i++)
					if (!this.args[i].equals(m.args[i]))
						return false;
				return true;
			}
			return false;
		}
	}

	/**
	 * Field counterpart of MethodInfo. It has no parent flag, and equals accepts a class relation
	 * in either direction.
	 */
	static class FieldInfo {
		Class<?> clazz;
		String name;
		
		FieldInfo(Class<?> clazz, String name) {
			this.clazz = clazz;
			this.name = name;
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof FieldInfo))
				return false;
			
			FieldInfo f = (FieldInfo) o;
			
			// Example: the entry (TaskList, "state") equals a probe for a field "state" declared
			// on a subclass of TaskList or on one of its supertypes.
			if (this.name.equals(f.name) && (this.clazz.isAssignableFrom(f.clazz) || f.clazz.isAssignableFrom(this.clazz)))
				return true;
			
			return false;
		}
	}
	
	/**
	 * Static initializers run in textual order, so this list already exists when the static block
	 * below calls excludeMethod.
	 */
	private static List<MethodInfo> excludedMethods = new ArrayList<MethodInfo>();
	/**
	 * This stays null until the static block assigns it just before the first excludeField call.
	 */
	private static List<FieldInfo> excludedFields;
	
	static {
		// These are registered on Object with parent set, so they hide these methods on every
		// class.
		excludeMethod(Object.class, "clone");
		excludeMethod(Object.class, "wait");
		excludeMethod(Object.class, "wait", long.class);
		excludeMethod(Object.class, "wait", long.class, int.class);
		excludeMethod(Object.class, "notify");
		excludeMethod(Object.class, "notifyAll");
		excludeMethod(Object.class, "hashCode");
		excludeMethod(Object.class, "getClass");
		excludeMethod(Object.class, "equals", Object.class);
		excludeMethod(Object.class, "intern", String.class);
		
		excludeMethod(CloneableDataObject.class, "getSerialVersionUID");
		
		excludeMethod(CloseableWrapper.class, "close");
		excludeMethod(CloseableWrapper.class, "toString");
		
		excludeMethod(DataspaceTypeWrapper.class, "getCurrentDataspace");
		
		excludeMethod(AbstractAccessibleObjectProxy.class, "getId");
		excludeMethod(AbstractAccessibleObjectProxy.class, "setId", long.class);
		excludeMethod(AbstractAccessibleObjectProxy.class, "setAccessor", AccessibleObjectComponentSimple.class);
		excludeMethod(AbstractAccessibleObjectProxy.class, "setAccessor", Object.class);

		excludeMethod(AccessibleObjectProxy.class, "setAccessor", AccessibleObjectComponentSimple.class);
		excludeMethod(AccessibleObjectProxy.class, "setAccessor", Object.class);

		// Only the getValue overload taking a VariableSelectorExpression is hidden; other getValue
		// overloads stay allowed because the parameter lists are compared exactly.
		excludeMethod(Metaset.class, "getValue", VariableSelectorExpression.class);
		excludeMethod(Metaset.class, "getPredefinedProperties");
		excludeMethod(Metaset.class, "getDynamicProperties");
		excludeMethod(Metaset.class, "getValues");

		excludeMethod(SchedulerCompletionEvent.class, "getValue", VariableSelectorExpression.class);
		excludeMethod(Execution.class, "getValue", VariableSelectorExpression.class);
		excludeMethod(Execution.class, "matchesCondition", SelectorExpression.class);

		// Because excludeMethod always sets parent, these event entries also hide the same methods
		// on any subclass of SchedulerCompletionEvent.
		excludeMethod(SchedulerCompletionEvent.class, "addAnnotation", String.class, String.class);
		excludeMethod(SchedulerCompletionEvent.class, "addLocator", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "addLocatorsAll", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "addLocatorsAllFrom", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "addTag", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "addTagsAll", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "addTagsAllFrom", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "addTagsAndLocatorsAll", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "addTagsAndLocatorsAllFrom", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "canConvertEventProperty", String.class, PropertyType.class);
		excludeMethod(SchedulerCompletionEvent.class, "clearData");
		excludeMethod(SchedulerCompletionEvent.class, "clearEventProperties");
		excludeMethod(SchedulerCompletionEvent.class, "getAnnotation", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getAnnotatedProperties");
		excludeMethod(SchedulerCompletionEvent.class, "getCorrelationId");
		excludeMethod(SchedulerCompletionEvent.class, "getCorrelationIdAsBytes");
		excludeMethod(SchedulerCompletionEvent.class, "getDurable");
		excludeMethod(SchedulerCompletionEvent.class, "getEventBigDecimalProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventBooleanProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventByteProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventDoubleProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventExpiration");
		excludeMethod(SchedulerCompletionEvent.class, "getEventFloatProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventGroupId");
		excludeMethod(SchedulerCompletionEvent.class, "getEventIntProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventKey");
		excludeMethod(SchedulerCompletionEvent.class, "getEventLongProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventObjectProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventPropertyType", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getEventShortProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "getForwardTo");
		excludeMethod(SchedulerCompletionEvent.class, "getPermissions");
		excludeMethod(SchedulerCompletionEvent.class, "getReadAccess");
		excludeMethod(SchedulerCompletionEvent.class, "getReplyTo");
		excludeMethod(SchedulerCompletionEvent.class, "getSecurityAssertionToken");
		excludeMethod(SchedulerCompletionEvent.class, "getSecurityAssertionTokenAsBytes");
		excludeMethod(SchedulerCompletionEvent.class, "getTransmitAccess");
		excludeMethod(SchedulerCompletionEvent.class, "getWriteAccess");
		excludeMethod(SchedulerCompletionEvent.class, "hasAnnotatedProperties");
		excludeMethod(SchedulerCompletionEvent.class, "isProtected");
		excludeMethod(SchedulerCompletionEvent.class, "protect", String.class, byte[].class, AccessControl.class);
		excludeMethod(SchedulerCompletionEvent.class, "removeAnnotation", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "removeEventProperty", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "resetReplyTo");
		excludeMethod(SchedulerCompletionEvent.class, "set", String.class, Object.class);
		excludeMethod(SchedulerCompletionEvent.class, "setBigDecimal", String.class, BigDecimal.class);
		excludeMethod(SchedulerCompletionEvent.class, "setBoolean", String.class, boolean.class);
		excludeMethod(SchedulerCompletionEvent.class, "setByte", String.class, byte.class);
		excludeMethod(SchedulerCompletionEvent.class, "setBytes", String.class, byte[].class, int.class, int.class);
		excludeMethod(SchedulerCompletionEvent.class, "setBytes", String.class, byte[].class);
		excludeMethod(SchedulerCompletionEvent.class, "setChar", String.class, char.class);
		excludeMethod(SchedulerCompletionEvent.class, "setCorrelationId", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "setCorrelationIdAsBytes", byte[].class);
		excludeMethod(SchedulerCompletionEvent.class, "setDate", String.class, Date.class);
		excludeMethod(SchedulerCompletionEvent.class, "setDouble", String.class, double.class);
		excludeMethod(SchedulerCompletionEvent.class, "setDurable", boolean.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventBigDecimalProperty", String.class, int.class, int.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventBigDecimalProperty", String.class, BigDecimal.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventBooleanProperty", String.class, boolean.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventByteProperty", String.class, byte.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventDoubleProperty", String.class, double.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventExpiration", long.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventFloatProperty", String.class, float.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventGroupId", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventIntProperty", String.class, int.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventKey", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventLongProperty", String.class, long.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventObjectProperty", String.class, Object.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventShortProperty", String.class, short.class);
		excludeMethod(SchedulerCompletionEvent.class, "setEventStringProperty", String.class, String.class);
		excludeMethod(SchedulerCompletionEvent.class, "setFailed", boolean.class);
		excludeMethod(SchedulerCompletionEvent.class, "setFinal");
		excludeMethod(SchedulerCompletionEvent.class, "setFloat", String.class, float.class);
		excludeMethod(SchedulerCompletionEvent.class, "setForwardTo", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "setInt", String.class, int.class);
		excludeMethod(SchedulerCompletionEvent.class, "setLong", String.class, long.class);
		excludeMethod(SchedulerCompletionEvent.class, "setMap", Map.class);
		excludeMethod(SchedulerCompletionEvent.class, "setObject", String.class, Object.class);
		excludeMethod(SchedulerCompletionEvent.class, "setReplyTo", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "setSecurityAssertionToken", String.class);
		excludeMethod(SchedulerCompletionEvent.class, "setSecurityAssertionTokenAsBytes", byte[].class);
		excludeMethod(SchedulerCompletionEvent.class, "setShort", String.class, short.class);
		excludeMethod(SchedulerCompletionEvent.class, "setString", String.class, String.class);
		// toString is hidden for this event type and its subclasses only; there is no Object-level
		// toString entry, so other classes still offer it.
		excludeMethod(SchedulerCompletionEvent.class, "toString");
		excludeMethod(SchedulerCompletionEvent.class, "unprotect", String.class, byte[].class);

		// Each scheduler method is listed with its exact parameter types, so any overload not
		// listed here remains offered.
		excludeMethod(Scheduler.class, "addTemplate", TemplateType.class, String.class, String.class);
        excludeMethod(Scheduler.class, "createMetaset", String.class, String.class, Map.class, boolean.class);
        excludeMethod(Scheduler.class, "createTrigger", String.class, String.class);
        excludeMethod(Scheduler.class, "createTrigger", String.class);
        excludeMethod(Scheduler.class, "dropTrigger", String.class);
        excludeMethod(Scheduler.class, "executeTask", String.class, String.class, Metaset.class, ExecutionListener.class, Date.class);
        excludeMethod(Scheduler.class, "executeTaskList", String.class, Metaset.class, ExecutionListener.class, Date.class);
        excludeMethod(Scheduler.class, "existsTemplate", TemplateType.class, String.class);
        excludeMethod(Scheduler.class, "existsTrigger", String.class);
        excludeMethod(Scheduler.class, "getExecution", String.class, UUID.class);
        excludeMethod(Scheduler.class, "getLastExecution", UUID.class);
        excludeMethod(Scheduler.class, "getMetaset", String.class);
        excludeMethod(Scheduler.class, "getParameter", String.class);
        excludeMethod(Scheduler.class, "getTemplate", TemplateType.class, String.class);
        excludeMethod(Scheduler.class, "getTrigger", String.class);
        excludeMethod(Scheduler.class, "getTriggers");
        excludeMethod(Scheduler.class, "listParameters");
        excludeMethod(Scheduler.class, "listTemplates", TemplateType.class);
        excludeMethod(Scheduler.class, "listTriggers");
        excludeMethod(Scheduler.class, "removeTemplate", TemplateType.class, String.class);
        excludeMethod(Scheduler.class, "setTemplate", TemplateType.class, String.class, String.class);
        excludeMethod(Scheduler.class, "updateMetaset", String.class, String.class, Map.class, Boolean.class);
        excludeMethod(Scheduler.class, "toString");

		// This must stay before the excludeField calls below, since they add to this list.
		excludedFields = new ArrayList<FieldInfo>();
		
		excludeField(ServiceTypeWrapper.class, "accessor");
		
		excludeField(TaskList.class, "eventScope");
		excludeField(TaskList.class, "exceptionTask");
		excludeField(TaskList.class, "exceptionTasks");
		excludeField(TaskList.class, "execution");
		excludeField(TaskList.class, "executionMetaset");
		excludeField(TaskList.class, "job");
		excludeField(TaskList.class, "retentionInterval");
		excludeField(TaskList.class, "retentionIntervalUnit");
		excludeField(TaskList.class, "state");
		excludeField(TaskList.class, "taskDelay");
		excludeField(TaskList.class, "taskListWindow");
		excludeField(TaskList.class, "taskListWindowUnit");
		excludeField(TaskList.class, "tasks");
	}

	/**
	 * A call with no varargs passes a zero-length array, which matches a no-argument method.
	 */
	private static void excludeMethod(Class<?> clazz, String name, Class<?>... args) {
		excludedMethods.add(new MethodInfo(clazz, name, true, args));
	}

	private static void excludeField(Class<?> clazz, String name) {
		excludedFields.add(new FieldInfo(clazz, name));
	}
	
	/**
	 * A method passes only if it is public and its static-ness equals onlyStaticMethods, so false
	 * yields instance methods only. The exclusion check runs twice: once with the declaring class
	 * and once with the queried class. The second check catches a method inherited from a
	 * supertype that no entry covers while the queried class lies under an excluded entry.
	 * Example: clazz is a subclass of SchedulerCompletionEvent and the method is declared above
	 * SchedulerCompletionEvent. Then SchedulerCompletionEvent is not assignable from the declaring
	 * class, but it is assignable from clazz.
	 */
	public static boolean isMethodAllowed(Class<?> clazz, Method method, boolean onlyStaticMethods) {
		return (Modifier.isPublic(method.getModifiers()) &&
				onlyStaticMethods == Modifier.isStatic(method.getModifiers()) &&
				!excludedMethods.contains(new MethodInfo(method.getDeclaringClass(), method.getName(), false, method.getParameterTypes())) &&
				!excludedMethods.contains(new MethodInfo(clazz, method.getName(), false, method.getParameterTypes())) &&
				
				!isRplMethodHidden(method));
	}

	/**
	 * getAnnotation looks at this Method object only, so an annotation on an overridden method
	 * elsewhere in the hierarchy is not seen.
	 */
	private static boolean isRplMethodHidden(Method method) {
		return method.getAnnotation(RPLMethodHidden.class) != null;
	}

	/**
	 * Fields are hidden by the same RPLMethodHidden annotation that methods use.
	 */
	private static boolean isRplFieldHidden(Field field) {
		return field.getAnnotation(RPLMethodHidden.class) != null;
	}

	/**
	 * The checks run in order. A static or excluded field is rejected, then an annotated one, and
	 * then a public one is accepted. Any other field needs a public getter or setter declared on
	 * the field's declaring class.
	 */
	public static boolean isFieldAllowed(Field field) {
		if (Modifier.isStatic(field.getModifiers()) || 
			excludedFields.contains(new FieldInfo(field.getDeclaringClass(), field.getName())))
			return false;
		
		if (isRplFieldHidden(field))
			return false;
		
		if (Modifier.isPublic(field.getModifiers()))
			return true;
		
		boolean existsGetterOrSetter = false;

		if (!existsGetterOrSetter) {
			try {
				// getDeclaredMethod searches only the declaring class, so an inherited or
				// superclass getter does not count; the getter must take no arguments.
				Method m = field.getDeclaringClass().getDeclaredMethod(FieldAccessorByMethodExpression.getGetterName(field.getName()));
				existsGetterOrSetter = (m != null && Modifier.isPublic(m.getModifiers()));
			} catch (NoSuchMethodException e) {}
		}
		
		if (!existsGetterOrSetter) {
			try {
				// The setter must take exactly the field's declared type as its single parameter;
				// a setter taking a boxed or wider type is not found.
				Method m = field.getDeclaringClass().getDeclaredMethod(FieldAccessorByMethodExpression.getSetterName(field.getName()), field.getType());
				existsGetterOrSetter = (m != null && Modifier.isPublic(m.getModifiers()));
			} catch (NoSuchMethodException e) {}
		}
		
		// Example: a private field with only a public getter passes, while a private field whose
		// accessors are all non-public is rejected.
		return existsGetterOrSetter;
	}
}
