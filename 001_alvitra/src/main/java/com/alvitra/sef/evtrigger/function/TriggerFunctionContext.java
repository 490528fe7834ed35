package com.alvitra.sef.evtrigger.function;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.omf.mapper.mf.ConverterPluginManager;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.slex.slang.SLSession;

/**
 * Runtime context for executing a trigger function: adds event creation and raising,
 * acknowledgements, accessors and SLang sessions to the parse-time lookups.
 */
public interface TriggerFunctionContext extends TriggerFunctionParserContext {

  /**
   * Gets a new event by Id.
   * 
   * @param eventId
   *          The id of the event to create.
   * 
   * @return New event datagram.
   * 
   * @throws DatagramFactoryException
   *           If any error occurred during creation of datagram.
   */
  public ImmutableEventDatagram createEvent(String eventId) throws DatagramFactoryException;

  /**
   * Puts provided event to runtime queue using the default scope.
   * 
   * @param event
   *          The event datagram to be raised.
   * 
   * @throws Exception
   *           In case of failed event raising operation.
   */
  public void raiseEvent(ImmutableEventDatagram event) throws Exception;

  /**
   * Puts provided event to runtime queue with specified scope.
   * 
   * @param event
   *          The event datagram to be raised.
   * 
   * @param eventScope
   *          Scope of the routing posted event.
   * 
   * @throws Exception
   *           In case of failed event raising operation.
   */
  public void raiseEvent(ImmutableEventDatagram event, EventScope eventScope) throws Exception;

  /**
   * Gets a system variable value by name.
   * 
   * @param name
   *          The variable name.
   * 
   * @return Variable value.
   */
  public Object getSystemVariableValue(String name);

  /**
   * Determines whether system variable exists for specified name.
   * 
   * @param name
   *          The variable name.
   * 
   * @return True if variable with specified name exists; false otherwise.
   */
  public boolean existsSystemVariableValue(String name);

  /**
   * Gets event trigger definition for the processed function.
   * 
   * @return Event trigger definition.
   */
  public EventTriggerDefinition getEventTriggerDefinition();

  /**
   * Gets actionable event.
   * 
   * @return Actionable event.
   */
  public ImmutableEventDatagram getActionableEvent();

  /**
   * Gets fabric component.
   * 
   * @return Fabric component.
   */
  public FabricComponent getComponent();

  /**
   * Creates an acknowledgement event for the provided source event datagram.
   * 
   * @param sourceEventDatagram
   *          The source event datagram.
   * @param isSuccess
   *          A value that indicates whether the status of acknowledgement event is a success.
   * 
   * @return Acknowledgement datagram.
   * 
   * @throws Exception
   *           In case datagram cannot be created for source event datagram.
   */
  public AcknowledgementEvent createAcknowledgement(ImmutableEventDatagram sourceEventDatagram, boolean isSuccess) throws Exception;

  /**
   * Creates an acknowledgement event by identifier of the source event datagram.
   * 
   * @param sourceEventId
   *          The source event datagram identifier.
   * 
   * @return Acknowledgement datagram.
   * 
   * @throws Exception
   *           In case datagram cannot be created for source event datagram.
   */
  public AcknowledgementEvent createAcknowledgement(String sourceEventId) throws Exception;

  /**
   * Gets converter plug-in manager from the context of executed trigger function.
   * 
   * @return Converter plug-in manager.
   */
  public ConverterPluginManager getConverterPluginManager();

  /**
   * Gets event datagram factory.
   * 
   * @return Event datagram factory.
   */
  public EventDatagramFactory getEventDatagramFactory();

  /**
   * Creates a new dataspace accessor for specified dataspace.
   * 
   * @param ds
   *          The dataspace name, which is accessed by trigger function.
   * 
   * @return Dataspace accessor instance for specified data space.
   */
  public DataspaceAccessor createDataspaceAccessor(String ds) throws Exception;

  /**
   * Creates a new service accessor for specified service.
   * 
   * @param service
   *          The service name, which is accessed by trigger function.
   * 
   * @return Service accessor instance for specified service.
   */
  public ServiceAccessor createServiceAccessor(String service) throws Exception;

  /**
   * Creates SLang session for provided function Id.
   * 
   * @param functionId
   *          The SLang function identifier.
   * 
   * @return SLang session for provided SLang function identifier.
   * 
   * @throws Exception
   *           In case error occurred during SLang session creation.
   */
  public SLSession createSLSession(String functionId) throws Exception;

  /**
   * Creates SLang session with current rule's body.
   * 
   * @return SLang session for rule, executed by this context.
   * 
   * @throws Exception
   *           In case error occurred during SLang session creation.
   */
  public SLSession getSLSession() throws Exception;

  /**
   * Gets an extra time the action has in order to finish. It allows an handler to cope better with
   * timeouts with lengthy operations.
   * 
   * @return The extra time (in ms) the action has to finish after the timeout expires.
   */
  public long getExecutionWindowMs();
}
