package com.alvitra.omf.mapper.parser;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.RangeConstraint;

import java.util.Map;
import java.util.Set;

/**
 * Semantic Mapper context interface. Semantic Mapper context containing all parser possible operations related with the runtime
 * environment.
 *
 */
public interface SemanticMapperContext {

  /**
   * Dataspace accessor initialization.
   * @param spaceId the dataspace id
   * @throws SemanticMapperException thrown by semantic mapper
   */
  void initDataspaceAccessor(String spaceId) throws SemanticMapperException;
  /**
   * Returns instance of the unique ReferencePathManager.
   *
   * @return ReferencePathManager instance
   */
  public abstract ReferencePathManager getSdrManager();

  /**
   * Returns instance of the unique TypeAnalyzer instance.
   *
   * @return TypeAnalyzer instance
   */
  public abstract TypeAnalyzer getTypeAnalyzer();

  /**
   * Gets instance of the macro processor.
   *
   * @return macro processor instance
   */
  public abstract MacroProcessor getMacroProcessor();

  /**
   * Gets semantic type cache.
   *
   * @return instance of the semantic type cache
   */
  public abstract SemanticTypeCache getSemanticTypeCache();

  /**
   * Sets event datagram to the macro processor. Service method.
   *
   * @param event the event datagram to be set
   */
  public abstract void setMacroProcessorEvent(ImmutableEventDatagram event);

  /**
   * Return DataspaceAccessor.
   *
   * @return dataspace accessor instance
   */
  public abstract DataspaceAccessor getDataspaceAccessor();

  /**
   * Return classloader instance.
   *
   * @return classloader instance
   */
  public abstract ClassLoader getClassLoader();

  /**
   * Load java class by its full name, e.g com.alvitra.omf.mapper.test.SourceKlass.
   *
   * @param classFullName the full class name
   * @return loaded class
   * @throws java.lang.ClassNotFoundException if class was not found
   */
  public abstract Class<?> loadClass (final String classFullName) throws ClassNotFoundException;

  /**
   * Create an instance of the clazz class.
   *
   * @param clazzAsObject clazz object
   * @return newly instantiated java object
   * @throws java.lang.Exception if the class could not be instantiated
   */
  public abstract Object instantiateClass(Class<?> clazzAsObject) throws Exception;

  /**
   * Adds mapping objects to the internal structure. Mapping object is semantic type java pojo, which has been sent into fabric
   * via Fabric Send Api and came back with explicit type information. During the event processing all loaded data are stored in
   * in the hash map and used to automatically navigate within the classes via SPath service.
   *
   * @param alias the map key to the current value object
   * @param value the reference to the value object
   */
  void addMappingObject(String alias, Object value);

  /**
   * Get the mapping object identified by the alias from the internal data structure.
   *
   * @param alias the alias symbol
   * @return the mapping object
   */
  Object getMappingObject(String alias);

  /**
   * Remove the mapping object identified by the alias from the internal data structure.
   *
   * @param alias the alias symbol
   * @return the mapping object
   */
  Object removeMappingObject(String alias);

  /**
   * Get the sequence key.
   *
   * @return the sequence key.
   */
  Object getSequenceKey();

  /**
   * Set the sequence key.
   *
   * @param sequenceKey the sequence key to be set
   */
  void setSequenceKey(Object sequenceKey);

  /**
   * Return sequence objects.
   *
   * @return the sequence objects
   */
  public Map<String, SequenceHandler> getSequenceObjects();

  /**
   * Returns set of external(user defined in datafabric) functions.
   *
   * @return externalFunctions
   */
  Set<String> getUserDsFunctions();

  /**
   * Method returns object of class DomainConstraint, based on constraint name.
   *
   * @param domainName String
   * @return DomainConstraint
   * @exception FabricConnectionException if there are some issues with fabric connection
   * @exception SemanticMapperException thrown by semantic mapper
   * @throws FabricEventDispatcherException if domain could not be found
   */
  DomainConstraint getDomainConstraint(String domainName) throws FabricEventDispatcherException, FabricConnectionException, SemanticMapperException;

  /**
   * Method returns object of class RangeConstraint, based on constraint name.
   *
   * @param rangeName String
   * @return RangeConstraint
   * @exception FabricConnectionException if there are some issues with fabric connection
   * @exception SemanticMapperException thrown by semantic mapper
   * @throws FabricEventDispatcherException if range could not be found
   */
  RangeConstraint getRangeConstraint(String rangeName) throws FabricEventDispatcherException, FabricConnectionException, SemanticMapperException;

  /**
   * Resets the semantic mapper context to which it was just after reload.
   */
  void reset();

  /**
   * Clean sequences.
   */
  void cleanSequences();

  /**
   * Method used to raise error.
   *
   * @param error the error
   * @throws SemanticMapperException the {@link SemanticMapperException}
   */
  void raiseError(String error)  throws SemanticMapperException;

  /**
   * Destroys this context.
   */
  void destroy();
}
