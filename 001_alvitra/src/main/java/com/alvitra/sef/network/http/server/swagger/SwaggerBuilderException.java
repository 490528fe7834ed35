/*
 * Checked exception raised when a Swagger model or schema cannot be built, optionally carrying a
 * cause.
 */
package com.alvitra.sef.network.http.server.swagger;

public class SwaggerBuilderException extends Exception {
    public SwaggerBuilderException(String message) {
        super(message);
    }

    public SwaggerBuilderException(String message, Exception exc) {
        super(message, exc);
    }
}
