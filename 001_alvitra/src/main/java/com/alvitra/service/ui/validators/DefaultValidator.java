/*
 * Checks each configuration property that the base validator supplies and records one result in
 * the inherited result set for each problem it finds. validate() returns that set. eval picks the
 * checks from the property's type. LIST and TABLE values must be a java.util.List or a
 * java.util.Hashtable, and must be non-empty when the property is required. NUMERIC values must
 * parse as a long. Every other known type gets only the required-value check, and an unrecognised
 * type gets its own result. One property can add several results, because the checks within a
 * branch do not stop one another.
 */
package com.alvitra.service.ui.validators;

import com.alvitra.service.osf.config.AbstractServiceConfigurationValidator;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServiceConfigurationValidatorResults;
import com.alvitra.service.osf.config.ServiceConfigurationValidatorResults.ValidatorResult;
import com.alvitra.service.osf.config.ServicePropertyType;

import java.util.Iterator;

/**
 * This class provides basic level service configuration properties
 * validation. The results are mostly list of errors if any.
 *
 * <p>
 * This default implementation checks every configuration property
 * for required values and the correct format of its type.
 * </p>
 *
 */
public class DefaultValidator extends AbstractServiceConfigurationValidator {

	/**
	 * Constructs a DefaultValidator object.
	 *
	 */
	public DefaultValidator() {
		super();
	}

	//--------------------------------------------------------------------------
	// PUBLIC METHODS
	//--------------------------------------------------------------------------

	/**
	 * The role of this method is to return a <code>ValidatorResults</code>
	 * object wrapping the results of validations specific to a
	 * service configuration.
	 *
	 * @return A ValidatorResults object (empty if not errors found).
	 *
	 */
	public ServiceConfigurationValidatorResults validate() {

		ServiceConfigurationProperty p = null;
		// Walks every property of the configuration held by the superclass. Each eval call appends
		// to the same result set, so the set returned below holds the results for all properties
		// together.
		for (Iterator iter = getProperties().getProperties().iterator(); iter.hasNext(); ) {
			p = (ServiceConfigurationProperty) iter.next();
			eval (p);
		}

		// return the the results
		return getValidationResultSet();
	}

	//--------------------------------------------------------------------------
	// PRIVATE METHODS
	//--------------------------------------------------------------------------

	/**
	 * Validates a single property according to its type.
	 * @param p the property to validate
	 */
	private void eval (ServiceConfigurationProperty p) {

		// LIST and TABLE are compared by reference. The branches further down use equals, and both
		// work for constant instances.
		ServicePropertyType type = p.getType();

		if (type == ServicePropertyType.LIST) {

			// Only the runtime class of the value decides this check. A null value also fails
			// instanceof, so it is reported as a mismatch with result type 6.
			if (!(p instanceof ServiceConfigurationProperty) || !(p.getValue() instanceof java.util.List)) {
				ValidatorResult result = getValidationResultSet().createValidationResult(p.getName());
				result.setType(6);
				result.setMessage("Property Type mismatch. Expected ServicePropertyType.LIST " + "but property is " + p.getClass().getName());
				getValidationResultSet().addResult(result);
			}

            // Runs whether or not the mismatch check above fired. For example, a required LIST
            // property holding an empty ArrayList passes the instanceof test and gets exactly one
            // result of type 2 here.
            if (p.isRequired() && ((java.util.List) p.getValue()).size() == 0) {
    			ValidatorResult result = getValidationResultSet().createValidationResult(p.getName());
				result.setType(2);
    			result.setMessage("Property is a required property but no list values were specified.");
    			getValidationResultSet().addResult(result);
            }
		} else if (type == ServicePropertyType.TABLE) {

			// Only a java.util.Hashtable or one of its subclasses, such as java.util.Properties,
			// passes. A HashMap value is reported as a mismatch.
			if (!(p instanceof ServiceConfigurationProperty) || !(p.getValue() instanceof java.util.Hashtable)) {
				ValidatorResult result = getValidationResultSet().createValidationResult(p.getName());
				result.setType(6);
				result.setMessage("Property Type mismatch. Expected ServicePropertyType.TABLE " + "but property is " + p.getClass().getName());
				getValidationResultSet().addResult(result);
			}

            if (p.isRequired() && ((java.util.Hashtable) p.getValue()).size() == 0) {
    			ValidatorResult result = getValidationResultSet().createValidationResult(p.getName());
				result.setType(2);
    			result.setMessage("Property is a required property but no table values were specified.");
    			getValidationResultSet().addResult(result);
            }
		} else if (p.getType().equals(ServicePropertyType.STRING)) {
			checkRequiredProperty (p);
		} else if (p.getType().equals(ServicePropertyType.XML)) {
			checkRequiredProperty (p);
		} else if (p.getType().equals(ServicePropertyType.TEXT)) {
			checkRequiredProperty (p);
		} else if (p.getType().equals(ServicePropertyType.NUMERIC)) {
			checkRequiredProperty (p);
			// The parsed number is discarded; only the exception matters. "42" and "-7" pass,
			// while "4.2", "1e3" and "9223372036854775808" (one past Long.MAX_VALUE) throw and add
			// a result. An empty string also fails, whether or not the property is required.
			try {
				Long.parseLong(p.getValue().toString());
			} catch (NumberFormatException nfe) {
				ValidatorResult result = getValidationResultSet().createValidationResult(p.getName());
				result.setType(2);
				result.setMessage("Invalid data format. Property in not a LONG.");
				getValidationResultSet().addResult(result);
			}
		} else if (p.getType().equals(ServicePropertyType.DECIMAL)) {
			checkRequiredProperty (p);
		} else if (p.getType().equals(ServicePropertyType.BOOLEAN)) {
			checkRequiredProperty (p);
		} else if (p.getType().equals(ServicePropertyType.ENUMERATION)) {
			checkRequiredProperty (p);
		} else if (p.getType().equals(ServicePropertyType.SQL)) {
			checkRequiredProperty (p);
		} else if (p.getType().equals(ServicePropertyType.URL)) {
			checkRequiredProperty (p);
		} else {
			// Any type not matched above, including one added to ServicePropertyType later, ends
			// here with result type 3 and a message that names both the type and the property.
			ValidatorResult result = getValidationResultSet().createValidationResult(p.getName());
			result.setType(3);
			result.setMessage("Unknown Configuration Property Type: " + p.getType() + " for Property '" + p.getName() + "'.");
			getValidationResultSet().addResult(result);
		}
	}

    /**
     * Adds nothing for a property that is not required. For a required one, the two checks exclude
     * each other: a value whose text form is empty gets the "no value" result, and a null value
     * gets the "null value" result.
     */
    private void checkRequiredProperty (ServiceConfigurationProperty p) {

        // The value is compared as text, so whitespace such as " " is not treated as missing. The
        // null test comes first, so toString() is only called on a non-null value.
        if (p.isRequired() && p.getValue() != null && p.getValue().toString().equalsIgnoreCase("")) {
			ValidatorResult result = getValidationResultSet().createValidationResult(p.getName());
			result.setType(2);
			result.setMessage("Property is a required property but no value was specified.");
			getValidationResultSet().addResult(result);
        }

        if (p.isRequired() && p.getValue() == null) {
			ValidatorResult result = getValidationResultSet().createValidationResult(p.getName());
			result.setType(2);
			result.setMessage("Property is a required property but a null value was specified.");
			getValidationResultSet().addResult(result);
        }
    }
}
