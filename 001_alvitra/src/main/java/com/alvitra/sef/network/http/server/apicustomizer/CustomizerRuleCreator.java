/*
 * Keeps a registry of rule classes keyed by simple class name, filled once in the static block,
 * and builds or edits rule objects by reflection. createRule looks up the class for a type name,
 * creates it through its no-argument constructor, then hands every entry of the property map to
 * setRuleProperty; alterRule sends a map through the same path for an existing rule. A key with a
 * dot fills one entry of a Properties-typed field, creating that object when it is null. Other
 * keys are converted by field type (String, boolean, int) and written straight into the field.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceAnyStatementRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceCollectionRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceODataRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRule;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.EventFabricRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceGenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceRule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CustomizerRuleCreator {
	/**
	 * Keys are getSimpleName values, so the type string passed to createRule must be exactly
	 * "AnyRule" and so on; LinkedHashMap keeps registration order, which listRuleTypes returns.
	 */
	private static final Map<String, Class<? extends AbstractRule>> ruleTypesMap;
	static {
		ruleTypesMap = new LinkedHashMap<>();

		registerRuleType(AnyRule.class);
		registerRuleType(DataspaceAnyStatementRule.class);
		registerRuleType(DataspaceCollectionRule.class);
		registerRuleType(DataspaceFunctionRule.class);
		registerRuleType(DataspaceODataRule.class);
		registerRuleType(DataspaceQueueRule.class);
		registerRuleType(ServiceRule.class);
		registerRuleType(EventFabricRule.class);

		// generic
		registerRuleType(ServiceGenericRule.class);
	}

	private static void registerRuleType(Class<? extends AbstractRule> ruleClass) {
		// put replaces any earlier entry, so of two registered classes sharing a simple name only
		// the later one is reachable.
		ruleTypesMap.put(ruleClass.getSimpleName(), ruleClass);
	}

	public static AbstractRule createRule(String type, Map<String, String> properties) throws APICustomizerException {
		Class<? extends AbstractRule> ruleClass = ruleTypesMap.get(type);
		if (ruleClass == null) {
			throw new APICustomizerException("Invalid rule type " + type);
		}
		AbstractRule rule = createRuleInstance(type, ruleClass);
		// Entries are applied in the map's iteration order and the first failure throws; with
		// alterRule the existing rule keeps whatever entries were already applied.
		setRuleProperties(rule, properties);
		return rule;
	}

	public static void alterRule(AbstractRule rule, Map<String, String> properties) throws APICustomizerException {
		setRuleProperties(rule, properties);
	}

	private static void setRuleProperties(AbstractRule rule, Map<String, String> properties) throws APICustomizerException {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			setRuleProperty(rule, entry.getKey(), entry.getValue());
		}
	}

	private static void setRuleProperty(AbstractRule rule, String key, String value) throws APICustomizerException {
		// Example: key "headers.Accept" with value "json" looks up field "headers" and sets its
		// entry "Accept" to "json"; only the first dot splits, so "a.b.c" means field "a", entry
		// "b.c".
		if (key.contains(".")) {
			// Special case for Properties property type
			String keyFirst = key.substring(0, key.indexOf("."));
			String keySecond = key.substring(key.indexOf(".") + 1);
			Field field = getRulePropertyField(rule, keyFirst);
			// The check is for the exact Properties class, so a field declared as a subclass of
			// Properties is rejected.
			if (field.getType() != Properties.class) {
				throw new APICustomizerException("Property names with dots allowed for Property type only.");
			}
			Properties propertyRuleValue;
			try {
				propertyRuleValue = (Properties) field.get(rule);
				if (propertyRuleValue == null) {
					propertyRuleValue = new Properties();
					field.set(rule, propertyRuleValue);
				}
			} catch (IllegalAccessException e) {
				throw new APICustomizerException("Failed to get property value.", e);
			}
			propertyRuleValue.setProperty(keySecond, value);
		} else {
			Field field = getRulePropertyField(rule, key);
			try {
				// A value that cannot be converted, such as "abc" for an int field, or a null
				// value for a boolean field, fails here and is wrapped with the key and value in
				// the message.
				field.set(rule, convertValue(value, field.getType()));
			} catch (Exception e) {
				throw new APICustomizerException("Failed to set property " + key + " to value " + value, e);
			}
		}
	}

	private static Field getRulePropertyField(AbstractRule rule, String key) throws APICustomizerException {
		try {
			Field field = ClassUtils.getClassField(rule.getClass(), key);
			// Lets private fields of the rule be written.
			field.setAccessible(true);
			return field;
		} catch (UtilitiesException e) {
			throw new APICustomizerException("Property '" + key + "' doesn't exist for rule of type "
					+ rule.getClass().getSimpleName() + ".");
		}
	}

	private static Object convertValue(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		} else if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text, such
			// as "yes", sets false.
			return Boolean.valueOf(value.toLowerCase());
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value);
		} else {
			// Any other field type gets the raw string, and field.set then throws unless the field
			// can hold a String.
			return value;
		}
	}

	private static AbstractRule createRuleInstance(String type, Class<? extends AbstractRule> ruleClass) throws APICustomizerException {
		try {
			// Needs an accessible no-argument constructor; any failure, including one thrown by
			// the constructor, becomes an APICustomizerException.
			return ruleClass.newInstance();
		} catch (Exception e) {
			throw new APICustomizerException("Failed to create instance for rule of type " + type, e);
		}
	}

	public static List<String> listRuleTypes() {
		// Returns a new list, so callers can change it without touching the registry.
		return new ArrayList<String>(ruleTypesMap.keySet());
	}
}
