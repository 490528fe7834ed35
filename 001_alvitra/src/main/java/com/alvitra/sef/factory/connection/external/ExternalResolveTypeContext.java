/*
 * Resolves the type that a parsed expression produces.
 */
package com.alvitra.sef.factory.connection.external;

public interface ExternalResolveTypeContext {

  Class<?> resolveType(Object parsedExpr);

}
