package com.alvitra.sdo.validation;

import com.alvitra.sdo.excp.ValidationException;

/**
 * Interface for generic validation function which java classes can use to perform
 * semantic type-specific validation using any attributes of data object and
 * throw exceptions on validation violation.
 *
 */

public interface Validator {
    /**
     * Validate the given object and throw {@link ValidationException} on violation.
     *
     * @param validatedObject object for validation
     * @throws ValidationException in case of validation failure
     */
    public void validate(Object validatedObject) throws ValidationException;

}
