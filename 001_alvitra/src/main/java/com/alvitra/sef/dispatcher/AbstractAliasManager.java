package com.alvitra.sef.dispatcher;

import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.repository.types.SemanticType;

/**
 * This class provides Semantic Type lookups.
 */
public abstract class AbstractAliasManager
extends AbstractSemanticFactory {

/**
 * Gets the semantic type for a specified SLANG type name.
 */
protected abstract SemanticType doLookupSemanticType(String slType);

/**
 * Gets the semantic type for specified type class.
 */
protected abstract SemanticType doLookupSemanticClass(Class clazz);

/**
 * Gets the semantic type for specified class name.
 */
protected abstract SemanticType doLookupSemanticClass(String className);

/**
 * Gets the semantic type for specified wire type.
 */
protected abstract SemanticType doLookupSemanticType(short wireType);

/**
 * Clears the cached results.
 */
protected abstract void clear();

}
