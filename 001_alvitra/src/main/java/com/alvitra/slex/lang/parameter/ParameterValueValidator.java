package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;

/**
 * Validator interface implementations are used to validate parameters after initial parser syntax scan.<br>
 * 
 */
public interface ParameterValueValidator {

	/**
	 * Validate parameter value.<br>
	 *
	 * @param value - the value to validate.<br>
	 * @throws DSLParameterValidationException if validation failed.<br>
	 */
	public void validate(String value) throws DSLParameterValidationException;
}
