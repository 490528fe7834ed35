/*
 * Implements the parser context on top of a FabricContext. Prototype lookups, semantic-type
 * lookups and class loading are delegated to the context's caches and class loader chain. A
 * name-to-type map holds the system variables a trigger function may reference. The actionable
 * event and an optional source event live in that same map under alias keys, so changing an alias
 * moves or adds map entries. Callers fill the map with addSystemVariableType,
 * setActionableEventType or setSourceEventAlias, then call validateSystemVariableTypes to bind
 * each event-typed variable to its event id.
 */
package com.alvitra.sef.evtrigger.function;

import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.AdvisoryDatagramFactory;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.excp.ExceptionDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.mf.admin.FabricContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TriggerFunctionParserContextImpl implements TriggerFunctionParserContext {

  protected FabricContext fabricContext;
  /**
   * The prototype cache and the four datagram factories are taken from the fabric context once, in
   * the constructor, while semantic-type calls ask the fabric context for its cache on every call.
   */
  protected DatagramPrototypeCache datagramPrototypeCache;
  protected EventDatagramFactory eventDatagramFactory;
  protected ExceptionDatagramFactory exceptionDatagramFactory;
  protected AdvisoryDatagramFactory advisoryDatagramFactory;
  protected OpaqueDatagramFactory opaqueDatagramFactory;
  /**
   * Map key under which the actionable event type is stored; getActionableEventType reads whatever
   * entry this key holds.
   */
  protected String actionableEventAlias = "ACTIONABLE_EVENT";
  /**
   * Stays null until setSourceEventAlias is called.
   */
  protected String sourceEventAlias = null;

  /**
   * Keys are variable names and aliases; adding a name that already exists replaces its type.
   */
  private Map<String, Type<?>> systemVariableTypes = new HashMap<String, Type<?>>();

  public TriggerFunctionParserContextImpl(FabricContext fabricContext) {
    this.fabricContext = fabricContext;
    this.datagramPrototypeCache = fabricContext.getDatagramPrototypeCache();
    this.eventDatagramFactory = fabricContext.getEventDatagramFactory();
    this.exceptionDatagramFactory = fabricContext.getExceptionDatagramFactory();
    this.advisoryDatagramFactory = fabricContext.getAdvisoryDatagramFactory();
    this.opaqueDatagramFactory = fabricContext.getOpaqueDatagramFactory();
  }

  @Override
  public FabricContext getFabricContext() {
    return fabricContext;
  }

  @Override
  public Prototype lookupEventPrototype(String eventId) {
    return datagramPrototypeCache.lookupPrototype(eventId);
  }

  /**
   * The prototype's model name decides which factory builds the event. The factories are tried in
   * the order event, exception, advisory, opaque, and the first that supports the model wins. The
   * result is null when the prototype is unknown or no factory supports its model.
   */
  public ImmutableEventDatagram createEvent(String eventId) throws DatagramFactoryException {
    Prototype prototype = lookupEventPrototype(eventId);

    if (prototype == null) {
      return null;
    }

    if (eventDatagramFactory.supportsModel(prototype.getModelName())) {
      return eventDatagramFactory.createEvent(eventId);
    } else if (exceptionDatagramFactory.supportsModel(prototype.getModelName())) {
      return exceptionDatagramFactory.createEvent(eventId);
    } else if (advisoryDatagramFactory.supportsModel(prototype.getModelName())) {
      return advisoryDatagramFactory.createEvent(eventId);
    } else if (opaqueDatagramFactory.supportsModel(prototype.getModelName())) {
      return opaqueDatagramFactory.createEvent(eventId);
    }

    return null;
  }

  @Override
  public SemanticType lookupSemanticType(String semanticTypeName) {
    return fabricContext.getSemanticTypeCache().lookupSemanticType(semanticTypeName);
  }

  @Override
  public SemanticType lookupSemanticTypeByClass(String className) {
    return fabricContext.getSemanticTypeCache().lookupSemanticClass(className);
  }

  @Override
  public List<String> listSemanticTypes() {
    return fabricContext.getSemanticTypeCache().listSemanticTypes();
  }

  @Override
  public boolean existsSemanticType(String semanticTypeName) {
    return fabricContext.getSemanticTypeCache().existsSemanticType(semanticTypeName);
  }

  @Override
  public boolean existsSemanticTypeByClass(String className) {
    return fabricContext.getSemanticTypeCache().existsSemanticClass(className);
  }

  @Override
  public Class<?> loadClass(String className) throws ClassNotFoundException {
    // Classes are resolved through the fabric context's system class loader chain, and the
    // semantic-type overload below resolves by the type's class name.
    return ClassUtils.loadClass(className, fabricContext.getSystemClassLoaderChain());
  }

  @Override
  public Class<?> loadClass(SemanticType semanticType) throws ClassNotFoundException {
    return loadClass(semanticType.getClassName());
  }

  @Override
  public boolean needToReload(Class<?> clazz) {
    // True for null, or for a class whose loader is a FabricClassLoader reporting isLoaded()
    // false. Classes from any other loader, and primitives, whose loader is null, give false.
    return ((clazz == null || (clazz.getClassLoader() instanceof FabricClassLoader && !((FabricClassLoader) clazz.getClassLoader()).isLoaded())));
  }

  @Override
  public boolean needToReload(Field field) {
    // A field is stale if it is null, or if either its declaring class or its declared type needs
    // reloading.
    return field == null || needToReload(field.getDeclaringClass()) || needToReload(field.getType());
  }

  @Override
  public boolean needToReload(Method method) {
    // The declaring class and the return type are checked first; the parameter types are then
    // checked one by one, and the first stale one ends the loop.
    boolean result = method == null || needToReload(method.getDeclaringClass())
        || needToReload(method.getReturnType());

    if (result) {
      return result;
    }

    for (Class<?> clazz : method.getParameterTypes()) {
      if (needToReload(clazz)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean existsSystemVariableType(String name) {
    return systemVariableTypes.containsKey(name);
  }

  @Override
  public Type<?> getSystemVariableType(String name) {
    return systemVariableTypes.get(name);
  }

  /**
   * Adds system variable type description.
   * 
   * @param name Variable name.
   * @param type Variable type descriptor.
   */
  public void addSystemVariableType(String name, Type<?> type) {
    systemVariableTypes.put(name, type);
  }

  /**
   * Adds system variable type description. The variable type is resolved by class descriptor.
   * 
   * @param name Variable name.
   * @param clazz Variable class.
   * 
   * @throws Exception In case of failed class resolution.
   */
  public void addSystemVariableType(String name, Class<?> clazz) throws Exception {
    // The type is resolved with this context, so TypeFactory can use the lookups above. A null
    // result becomes an Exception naming the class.
    Type<?> type = TypeFactory.resolveType(clazz, this);
    if (type == null) {
      throw new Exception("Failed to resolve type of class '" + clazz.getName() + "'.");
    }

    addSystemVariableType(name, type);
  }

  public void setActionableEventType(String eventModel, Class<?> clazz, String simpleEventId) {
    setActionableEventType(TypeFactory.createEventType(eventModel, clazz, simpleEventId));
  }

  public void setActionableEventType(String eventId) throws Exception {
    setActionableEventType(TypeFactory.createEventType(eventId));
  }

  /**
   * Sets actionable event type for current context.
   * 
   * @param eventType Actionable event type.
   */
  public void setActionableEventType(Type<?> eventType) {
    // Stored under the current alias. Changing the alias afterwards carries the entry along,
    // through setActionableEventAlias.
    addSystemVariableType(actionableEventAlias, eventType);
  }

  @Override
  public Type<?> getActionableEventType() {
    return getSystemVariableType(actionableEventAlias);
  }

  /**
   * Sets an alias for actionable event variable.
   * 
   * @param actionableEventAlias The alias.
   */
  public void setActionableEventAlias(String actionableEventAlias) {
    // The entry is removed before the field changes, so the type moves to the new key. For
    // example, "ACTIONABLE_EVENT" to "EVT" keeps getActionableEventType working. An entry already
    // under the new key is overwritten.
    Type<?> oldActionableEventType = systemVariableTypes.remove(this.actionableEventAlias);
    if (oldActionableEventType != null) {
      systemVariableTypes.put(actionableEventAlias, oldActionableEventType);
    }
    this.actionableEventAlias = actionableEventAlias;
  }

  /**
   * Sets an alias for source event variable. The source event is not specified.
   * 
   * @param sourceEventAlias The alias to be set.
   * 
   * @throws Exception In case of failed resolution of type for source event.
   */
  public void setSourceEventAlias(String sourceEventAlias) throws Exception {
    // Passes a null event id, which validateSystemVariableTypes rejects for event-typed entries
    // until an id is set.
    setSourceEventAlias(sourceEventAlias, null);
  }

  /**
   * Sets an alias for source event variable.
   * 
   * @param sourceEventAlias The alias to be set.
   * @param sourceEventId The identifier of source event.
   * 
   * @throws Exception In case of failed resolution of type for source event.
   */
  public void setSourceEventAlias(String sourceEventAlias, String sourceEventId) throws Exception {
    // The entry under a previous source alias is not removed, so both names stay in the map.
    this.sourceEventAlias = sourceEventAlias;
    addSystemVariableType(sourceEventAlias, TypeFactory.createEventType(sourceEventId));
  }

  /**
   * Validates system variables of the context. The event variables will be tied to specific event
   * id.
   * 
   * @throws TriggerFunctionException In case of invalidation.
   */
  public void validateSystemVariableTypes() throws TriggerFunctionException {
    for (Map.Entry<String, Type<?>> entry : systemVariableTypes.entrySet()) {
      if (entry.getValue() instanceof EventType) {
        EventType eventType = (EventType) entry.getValue();

        // Every event-typed variable must carry a non-empty event id before its type can be
        // resolved.
        if (eventType.getEventId() == null || eventType.getEventId().length() == 0) {
          throw new TriggerFunctionException("EventId is not set for System variable '" + entry.getKey()
              + "' of event type.");
        }

        try {
          // Any resolution failure is wrapped with only its message, and the first failing entry
          // stops validation.
          eventType.resolveEventType(this);
        } catch (Exception e) {
          throw new TriggerFunctionException("Failed to create event type for variable '"
              + entry.getValue() + ". Cause: " + e.getMessage());
        }
      }
    }
  }

  /**
   * Plain flag that defaults to false; this class only stores it and returns it.
   */
  private boolean isCompleteMode;

  @Override
  public boolean isCompleteMode() {
    return isCompleteMode;
  }

  @Override
  public void setCompleteMode(boolean isCompleteMode) {
    this.isCompleteMode = isCompleteMode;
  }
}
