package com.alvitra.sef.evtrigger.function;

import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.mf.admin.FabricContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Parse-time context: type lookups, class loading and reload checks used while checking a trigger
 * function.
 */
public interface TriggerFunctionParserContext extends SemanticTypeLookupContext {

  /**
   * Gets fabric context.
   * 
   * @return Fabric context.
   */
  public FabricContext getFabricContext();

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
   * Lists all semantic types registered for current context.
   * 
   * @return List of semantic type names.
   */
  public List<String> listSemanticTypes();

  /**
   * Determines whether semantic type with specified name exists for current context.
   * 
   * @param semanticTypeName Name of semantic type to check.
   * @return True if semantic type exists; false otherwise.
   */
  public boolean existsSemanticType(String semanticTypeName);

  /**
   * Determines whether semantic type with specified class name exists for current context.
   * 
   * @param className Class name of semantic type to check
   * @return True if semantic type with specified class exists; false otherwise.
   */
  public boolean existsSemanticTypeByClass(String className);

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

  /**
   * Determines whether the class needs to be reloaded.
   * 
   * @param clazz Class to check.
   * @return True if the class need to be reloaded; false otherwise.
   */
  public boolean needToReload(Class<?> clazz);

  /**
   * Determines whether the class field needs to be reloaded.
   * 
   * @param field Class field.
   * @return True if the field need to be reloaded; false otherwise.
   */
  public boolean needToReload(Field field);

  /**
   * Determines whether the class method needs to be reloaded.
   * 
   * @param method Class method
   * @return True if the method need to be reloaded; false otherwise.
   */
  public boolean needToReload(Method method);

  /**
   * Checks whether system variable type exists for specified variable name.
   * 
   * @param name Name of the variable.
   * @return True if system variable type exists; false otherwise.
   */
  public boolean existsSystemVariableType(String name);

  /**
   * Gets a type of system variable by name.
   * 
   * @param name Name of the variable.
   * @return Type of system variable.
   */
  public Type<?> getSystemVariableType(String name);

  /**
   * Gets actionable event type.
   * 
   * @return Type of actionable event.
   */
  public Type<?> getActionableEventType();

  /**
   * Gets complete mode.
   * 
   * @return Complete mode flag.
   */
  public boolean isCompleteMode();

  /**
   * Sets complete mode.
   * 
   * @param isCompleteMode
   */
  public void setCompleteMode(boolean isCompleteMode);
}
