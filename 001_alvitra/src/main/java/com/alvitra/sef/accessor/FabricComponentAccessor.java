package com.alvitra.sef.accessor;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.FabricEventSink;
import com.alvitra.sef.FabricEventSource;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ComponentModel;

/**
 * <code>FabricComponentAccessor</code> represents a "wrapper" for Manifest, Service or a Fabric Client component.
 * 
 * The wrapper automatically performs the following tasks:
 * <ul>
 *   <li>component registration for an {@link EventSource} and/or an {@link EventSink} corresponding to the wrapped component</li>
 *   <li>establishing a session for subscribing {@link EventTrigger}s to the corresponding {@link EventSource}</li>
 *   <li>establishing listeners for a variety of component events</li>
 *   <li>Request Timeout, Automatic Switching, Active Resource selection for accessors designed for the Managed Environment components.</li>
 * </ul><br/>
 * <br/>
 *
 * <p>Once created, a Fabric Component Accessor is connected to the specified Fabric Component instance (resource).<br/>
 * All operations on the wrapper are performed directly on such resource.<br/>
 * A reference to the instance can be obtained by calling the {@link getComponentModel().getResource()} method.<br/>
 * To locate a resource should be registered.<br/>
 * The full name of a component resource is as follows:</p>
 * 
 * <p><code>&lt;Scope&gt;:&lt;Node&gt;.&lt;Type&gt;.&lt;Component&gt;</code></p>
 * 
 * <code>Scope</code> is a value of the {@link EventScope} enumeration.<br/>
 * <code>Node</code> is a hierarchical <code>String</code> name of a node (application domain).<br/>
 * <code>Type</code> is a value of the {@link com.alvitra.Application} enumeration.<br/>
 * <code>Component name</code> - a particular user component instance name.<br/>
 * <br/>
 *
 * <p><code>FabricComponentAccessor</code> is also a reference for the following separate objects: Event Sink, Event Source and Event Trigger Manager.</p>
 */
public interface FabricComponentAccessor extends FabricEventSink, FabricEventSource, EventTriggerManagerDelegate {
	
	/**
	 * Returns an accessor credential name.
	 * This is the name by which an accessor can be located and obtained from(via) {@link FabricService} instance.
	 * The name is auto-generated using component name, its type and the target runtime node specification(domain).
	 * @return Accessor's name as {@link String}.
	 */
	String getAccessorName();
	/**
	 * Returns a local accessor name.
	 * This is the name by which an Accessor can be located and obtained directly from the {@link FabricService} instance maintaining it.
	 * These accessors are considered as local ones and are being independently managed.
	 * @return Accessor's name as {@link String};
	 */
	String getName();
	/**
	 * Returns a scope under which a corresponding component of the Fabric is assumed to be running.
	 * @return {@link EventScope} value.
	 */
	EventScope getEventScope();
	/**
	 * Returns a full hierarchical node (domain) name for the Fabric component being accessed.
	 * @return Node name.
	 */
	String getNodeName();
	/**
	 * Returns a type of the Fabric component being accessed.
	 * @return Component type.
	 */
	String getComponentType();
	/**
	 * Returns a component name for the component being accessed.
	 * @return Component name.
	 */
	String getComponentName();
	/**
	 * Returns a {@link ComponentModel} instance used as a representation for the component being accessed.
	 * @return Component Model.
	 */
	ComponentModel getComponentModel();
	/**
	 * Returns SL Request Timeout value.
	 * @return Request Timeout in milliseconds.
	 */
	long getRequestTimeout();
	/**
	 * Sets SL Request Timeout value.
	 * @param timeout Request Timeout in milliseconds.
	 */
	void setRequestTimeout(long timeout);
	/**
	 * Checks if Automatic Switching option is set.
	 * @return <code>true</code> if active resource switching is allowed, otherwise <code>false</code>.
	 */
	boolean autoSwitching();
	/**
	 * Checks if accessor is open.
	 * @return <code>true</code>if opened, <code>false</code> otherwise.
	 */
	boolean isOpened();
	/**
	 * Closes the accessor and releases all its resources (source, sink).
	 * even if the target resource is still available.
	 */
	void close();
	/**
	 * Checks if the accessor can be used.
	 * @return <code>true</code> if can be used, <code>false</code> otherwise.
	 */
	boolean isAvailable();
	
	/**
	 * Returns the activated node (address of inuse resource) name associated with the accessor.<br/>
	 * @return Actual node name.
	 */
	public String getActualNodeName();
	/**
	 * Returns the session reference this accessor holds for its component.
	 */
	public AccessorSessionReference getSession();
	
	/**
	 * Forwards the specified {@link SLStatement} to the remote service instance.
	 * The remote call is performed <b>synchronously</b> and the response is always awaited 
	 * in contrast to the {@link FabricEventSource#requestLanguage} method.<br/>
	 * Waiting for a response is limited by the current request timeout value.<br/>
	 * A resulting {@link SLResponse} (Language Response) contains data (or error) or simply an acknowledge that is relevant for the remote service instance operation
	 * and available after a confirming of the successful request delivery.<br/>
	 * @param statement {@link SLStatement} object with action script and stream option settings.
	 * @return Language Response ({@link SLResponse}) object (if available).
     * @throws FabricComponentAccessorException
     *             if the accessor fails to invoke a remote LangRequest.
	 * @see FabricEventSource#requestLanguage
	 */
	SLResponse invokeLanguageRequest(SLStatement statement) throws FabricComponentAccessorException;
	
	/**
	 * Forwards the specified {@link SLStatement} to the remote service instance.
	 * The remote call is performed <b>synchronously</b> and the response is always awaited.<br/>
	 * Waiting for a response is limited by the specified timeout value.<br/>
	 * A resulting {@link SLResponse} (Language Response) contains data (or error) or simply an acknowledge that is relevant for the remote service instance operation
	 * and available after a confirming of the successful request delivery.<br/>
	 * @param statement {@link SLStatement} object with action script and stream option settings.
	 * @param timeout Operation timeout value. 
	 * @return Language Response ({@link SLResponse}) object (if available).
     * @throws FabricComponentAccessorException
     *             if the accessor fails to invoke a remote LangRequest.
	 * @see FabricComponentAccessor#invokeLanguageRequest(SLStatement)
	 */
	SLResponse invokeLanguageRequest(SLStatement statement, long timeout) throws FabricComponentAccessorException;
	
	/**
	 * Forwards a string representation of the action script to the remote service instance.<br/>
	 * The remote call is performed <b>synchronously</b> and the response is always awaited 
	 * in contrast to the {@link FabricEventSource#requestLanguage} method.<br/>
	 * Waiting for a response is limited by the current request timeout value.<br/>
	 * A resulting {@link SLResponse} (Language Response) contains data (or error) or simply an acknowledge that is relevant for the remote service instance operation
	 * and available after a confirming of the successful request delivery.<br/>
	 * @param request Action script.
	 * @return Language Response ({@link SLResponse}) object (if available).
     * @throws FabricComponentAccessorException
     *             if the accessor fails to invoke a remote LangRequest.
	 * @see FabricEventSource#requestLanguage
	 */
	SLResponse invokeLanguageRequest(String request) throws FabricComponentAccessorException;
	
	/**
	 * Forwards a string representation of the action script to the remote service instance.<br/>
	 * The remote call is performed <b>synchronously</b> and the response is always awaited 
	 * in contrast to the {@link FabricEventSource#requestLanguage} method.<br/>
	 * Waiting for a response is limited by the specified timeout value.<br/>
	 * A resulting {@link SLResponse} (Language Response) contains data (or error) or simply an acknowledge that is relevant for the remote service instance operation
	 * and available after a confirming of the successful request delivery.<br/>
	 * @param request Action script.
	 * @param timeout Operation timeout value. 
	 * @return Language Response ({@link SLResponse}) object (if available).
     * @throws FabricComponentAccessorException
     *             if the accessor fails to invoke a remote LangRequest.
	 * @see FabricEventSource#requestLanguage
	 */
	SLResponse invokeLanguageRequest(String request, long timeout) throws FabricComponentAccessorException;

	/**
	 * Forwards the Interrupt ({@link InterruptRequestEvent}) request to the remote service instance.<br/>
	 * The remote call is performed <b>synchronously</b> and the response is always awaited.<br/>
	 * A resulting {@link SLResponse} (Language Response) contains an acknowledge that is relevant for the remote service instance operation
	 * and available after a confirming of the successful delivery of the Interrupt Request to a remote service instance.<br/>
	 * @param eventId String identifier of the operation to abort.
	 * @return Language Response ({@link SLResponse}) object with an acknowledge of the successful delivery of the Interrupt Request to a remote service instance.
     * @throws FabricComponentAccessorException
     *             if the accessor fails to invoke a remote Interrupt Request.
	 * @see FabricEventSource#sendInterruptRequest
	 */
	SLResponse invokeInterruptRequest(String eventId) throws FabricComponentAccessorException;
	
	/**
	 * Forwards the Complete ({@link CompleteRequestEvent}) request to the remote service instance.<br/>
	 * The remote call is performed <b>synchronously</b> and the response is always awaited 
	 * in contrast to the {@link FabricEventSource#requestCompleteSync} method.<br/>
	 * Waiting for a response is limited by the current request timeout value.<br/>
	 * A resulting {@link SLResponse} (Language Response) contains an acknowledge that is relevant for the remote service instance operation
	 * and available after a confirming of the successful delivery of the Complete Request to a remote service instance.<br/>
	 * @param eventId String identifier of a data source which is subject to acknowledge.
	 * @return Language Response ({@link SLResponse}) object with an acknowledge of the successful delivery of the Ack Request to a remote service instance.
     * @throws FabricComponentAccessorException
     *             if the accessor fails to invoke a remote Ack Request.
	 * @see FabricEventSource#requestCompleteSync
	 */
	SLResponse invokeCompleteRequest(String eventId) throws FabricComponentAccessorException;

	/**
	 * Forwards the Complete ({@link CompleteRequestEvent}) request to the remote service instance.<br/>
	 * The remote call is performed <b>synchronously</b> and the response is always awaited 
	 * in contrast to the {@link FabricEventSource#requestCompleteSync} method.<br/>
	 * Waiting for a response is limited by the specified timeout value.<br/>
	 * A resulting {@link SLResponse} (Language Response) contains an acknowledge that is relevant for the remote service instance operation
	 * and available after a confirming of the successful delivery of the Complete Request to a remote service instance.<br/>
	 * @param eventId String identifier of a data source which is subject to acknowledge.
	 * @param timeout Operation timeout value. 
	 * @return Language Response ({@link SLResponse}) object with an acknowledge of the successful delivery of the Ack Request to a remote service instance.
     * @throws FabricComponentAccessorException
     *             if the accessor fails to invoke a remote Ack Request.
	 * @see FabricEventSource#requestCompleteSync
	 */
	SLResponse invokeCompleteRequest(String eventId, long timeout) throws FabricComponentAccessorException;

	/**
	 * Sets Automatic Switching option value.
	 * @param enabled <code>true</code> if active resource switching is allowed, otherwise <code>false</code>.
     * @throws FabricComponentAccessorException
     *             if an attempt is made to set Automatic Switching to <code>true</code> for the managed resource.
	 */
	void setAutoSwitching(boolean enabled) throws FabricComponentAccessorException;
	/**
	 * Explicitly initiates switching of the <i>Active</i> resource in the Managed Environment.
	 * Switching is performed following the naming rules for components and nodes.
	 * If the Active resource was changed during this operation, {@link FabricComponentSessionManager}
	 * resynchronizes a session for a new resource. The completeness of operation depends on the distance between two resources:
	 * If it is a fully redundant resource (all components exist on different nodes) or if components on the new resource are instances of a passivated
	 * components of the former active resource, synchronization is successful. Otherwise the session state will not be complete.
	 * The operation is called automatically if the resource becomes unavailable and automatic switching is set via <code>autoSwitching()</code> method.
	 * @return <code>true</code> if switching was successful, <code>false<code> otherwise.<br>
	 * <code>true</code> also returned for non-managed resources (no operation was performed).
     * @throws FabricComponentAccessorException
     *             if an attempt is made to switch for the managed resource.
	 */
	boolean switchComponent() throws FabricComponentAccessorException;
	/**
	 * Explicitly initiates session resynchronization of the <i>Active</i> resource (if any) in the Managed Environment.
	 * @return <code>true</code> if synchronization of the managed resource was performed successfully, <code>false<code> otherwise.<br>
	 * <code>true</code> also returned if no resource is currently available (no operation was performed).
     * @throws FabricComponentAccessorException
     *             if an attempt is made to resynchronize a non-managed resource.
	 */
	boolean resync() throws FabricComponentAccessorException;
	
	/**
     * Set a state listener for this accessor.
     * @param listener {@link FabricComponentAccessorStateListener} object to set.
	 * @see FabricComponentAccessorStateListener
	 */
	void setStateListener(FabricComponentAccessorStateListener listener);
	/**
     * Set a state listener for this accessor.
     * @param listener {@link FabricComponentAccessorStateListener} object to set.
     * @param observationInterval Listener States Observation Interval in ms -
     * 			not less than minimum defined state check interval for the environment's components in the managed environment configuration.
     * @see FabricComponentAccessorStateListener 
	 */
	void setStateListener(FabricComponentAccessorStateListener listener, long observationInterval);
}
