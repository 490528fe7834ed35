package com.alvitra.sef.evtrigger.function;

import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;

/**
 * Provides an interface for event, semantic type and class lookup needed for trigger function
 * parsing and type checking.
 */
public interface SemanticTypeLookupContext {

  /**
   * Lookup an event prototype by name 
   * 
   * @param eventId Event Id of event Prototype to lookup. This will be <prototype name> with 
   *                no version specification or <prototype name>.<prototype version> with version 
   *                specification.
   * @return Event prototype from fabric cache or null if does not exist
   */
  public Prototype lookupEventPrototype(String eventId);

  /**
   * Lookup a semantic type by name.
   * 
   * @param semanticTypeName Name of semantic type to lookup.
   * @return Semantic type definition from cache or null if does not exist
   */
  public SemanticType lookupSemanticType(String semanticTypeName);

  /**
   * Lookup a semantic type by class name.
   * 
   * @param className Class name of semantic type to lookup
   * @return SemenaticType definition or null if does not exist
   */
  public SemanticType lookupSemanticTypeByClass(String className);

  /**
   * Load a class by class name. This will use class loader from fabric context for system function
   * calculator.
   * 
   * @param className Name of class to load
   * @return Class object
   * @throws ClassNotFoundException If the class was not found by fabric context class loader.
   */
  public Class<?> loadClass(String className) throws ClassNotFoundException;

  /**
   * Load a class, given a semantic type.
   * 
   * @param semanticType SemanticType to load
   * @return Class from loader
   * @throws ClassNotFoundException
   */
  public Class<?> loadClass(SemanticType semanticType) throws ClassNotFoundException;

}
