package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.jetty.WarDeployer;
import com.alvitra.sef.network.http.server.servlet.StaticMethodWrapper;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.slang.SLSession;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface HTTPServerFabricConnection extends FabricConnection {
    /**
     * Opens HTTPServerFabricConnection and returns information about it.
     *
     * @param userName                   user name.
     * @param password                   user password.
     * @param httpSessionId              http session id.
     * @param scope                      event scope.
     * @param timeout                    timeout.
     * @param linkMode                   link mode.
     * @return the connection information.
     *
     * @throws FabricConnectionException connection exception.
     * @throws SecurityManagerException  security exception.
     */
   HTTPServerFabricConnectionInfo open(String userName, String password, ClientId httpSessionId, EventScope scope, long timeout, LinkMode linkMode) throws FabricConnectionException, SecurityManagerException;

    /**
     * Opens HTTPServerFabricConnection and returns information about it.
     *
     * @param userName                   user name.
     * @param password                   user password.
     * @param uri                        connection URI.
     * @param httpSessionId              http session id.
     * @param scope                      event scope.
     * @param timeout                    timeout.
     * @param linkMode                   link mode.
     * @return the connection information.
     *
     * @throws FabricConnectionException connection exception.
     * @throws SecurityManagerException  security exception.
     */
   HTTPServerFabricConnectionInfo open(String userName, String password, String uri, ClientId httpSessionId, EventScope scope, long timeout, LinkMode linkMode) throws FabricConnectionException, SecurityManagerException;

    /**
     * Returns service accessor with specified name.
     *
     * @param serviceName the service name.
     * @return service accessor with specified name
     * @throws FabricConnectionException if service accessor not found.
     */
   ServiceAccessor getServiceAccessor(String serviceName) throws FabricConnectionException, FabricComponentAccessorException;

    /**
     * Creates service accessor.
     *
     * @param serviceName the service name.
     * @param serviceType the service type.
     * @param description the service description.
     * @param owner       the service owner.
     */
   void createServiceAccessor(String serviceName, String serviceType, String description, String owner)  throws FabricConnectionException, FabricComponentAccessorException;

    /**
     * Returns service accessor with specified name, creates service accessor if not found.
     *
     * @param serviceName the service name.
     * @param serviceType the service type.
     * @return service accessor with specified name
     * @throws FabricConnectionException if service accessor not found.
     */
   ServiceAccessor getOrCreateServiceAccessor(String serviceName, String serviceType) throws FabricConnectionException, FabricComponentAccessorException;

    /**
     * Returns dataspace accessor with specified name.
     *
     * @param dataspaceName the dataspace name.
     * @return dataspace accessor with specified name
     * @throws FabricConnectionException if dataspace accessor not found.
     */
   DataspaceAccessor getDataspaceAccessor(String dataspaceName) throws FabricConnectionException, FabricComponentAccessorException;

    /**
     * Returns dataspace accessor with specified name, creates if not found.
     *
     * @param dataspaceName the dataspace name.
     * @param dataspaceType the dataspace type.
     * @param description   the dataspace description.
     * @param owner         the dataspace owner.
     * @return dataspace accessor with specified name
     * @throws FabricConnectionException if dataspace accessor not found.
     */
   DataspaceAccessor getOrCreateDataspaceAccessor(String dataspaceName, DataspaceType dataspaceType, String description, String owner) throws FabricConnectionException, FabricComponentAccessorException;

    /**
     * Creates dataspace accessor with specified parameters.
     *
     * @param dataspaceName the dataspace name.
     * @param dataspaceType the dataspace type.
     * @param description   the dataspace description.
     * @param owner         the dataspace owner.
     * @throws FabricConnectionException if dataspace accessor not found.
     */
   void createDataspaceAccessor(String dataspaceName, DataspaceType dataspaceType, String description, String owner) throws FabricConnectionException, FabricComponentAccessorException;

    /**
     * Returns SL session with specified name.
     *
     * @param sessionName the session name.
     * @return the SL session with specified name.
     * @throws FabricConnectionException if session not found.
     */
    SLSession getSLSession(String sessionName) throws FabricConnectionException;

    /**
     * Returns factory for event datagram creation.
     *
     * @return factory for event datagram creation.
     */
    EventDatagramFactory getEventDatagramFactory();

    /**
     * Returns factory for opaque datagram creation.
     *
     * @return factory for opaque datagram creation.
     */
    OpaqueDatagramFactory getOpaqueDatagramFactory();

    /**
     * Sets http session id
     *
     * @param sessionId http session id.
     */
    void setHttpSessionId(String sessionId);

    /**
     * Gets http session id.
     *
     * @return http session id.
     */
   String getHttpSessionId();


    /**
     * Gets url of the deployment.
     *
     * @return url of the deployment.
     */
    String getInitialContextPath();     //http://server:port/contextpath/

    /**
     * Checks if connection still alive.
     *
     * @return ping result.
     */
    @Override
    PingResult ping();

    /**
     * Updates lastAccessTime.
     */
    void touch();

    /**
     * Sets lease period for lastAccessTime.
     *
     * @param leasePeriod lease period.
     */
    void setLeasePeriod(long leasePeriod);

    /**
     * Gets lease period.
     *
     * @return lease period.
     */
    long getLeasePeriod();

    /**
     * Sets reverse connection hold timeout.
     * @param reverseConnectionHoldTimeout reverse connecton hold timeout
     */
    void setReverseConnectionHoldTimeout(long reverseConnectionHoldTimeout);

    /**
     * Returns reverse connection hold timeout.
     * @return reverse connection hold timeout.
     */
    long getReverseConnectionHoldTimeout();

    /**
     * Sets file transfers direct consumers timeout.
      * @param newTimeout timeout value.
     */
    void setFileTransfersDirectConsumersTimeout(long newTimeout);

    /**
     * Returns file transfers direct consumers timeout.
     * @return file transfers direct consumers timeout.
     */
    long getFileTransfersDirectConsumersTimeout();

    /**
     * Sets if connection is already removed.
     *
     * @param isRemoved set to true if connection has been removed.
     */
    void setRemoved(boolean isRemoved);


    /**
     * Checks if connection is already removed.
     *
     * @return true if connection has been removed.
     */
    boolean isRemoved();

    /**
     * Checks if connection closed.
     *
     * @return true if connection closed.
     */
    boolean isClosed();

    /**
     * Checks if lease period expired (lastAccessTime is to long in the past).
     *
     * @return true if lease period expired.
     */
    boolean isLeasePeriodExpired();

    /**
     * Returns reverse processor for this connection.
     *
     * @return reverse processor for this connection.
     */
    ReverseProcessor getReverseProcessor();

    /**
     * Returns structure to hold SL file download/upload related requests.
     * @return structure to hold SL file download/upload related requests.
     */
   SLFileDownloadUploadRequestsHolder getSLFileDownloadUploadRequestsHolder();

    /**
     * Returns structure to hold SL audio related requests.
     * @return structure to hold SL audio related requests.
     */
    SLAudioRequestsHolder getSLAudioRequestsHolder();

    /**
     * Raises event from HTTP client.
     *
     * @param fqn the event fqn.
     * @param request the request datagram.
     * @param timeout the event timeout.
     */
    ImmutableEventDatagram raiseRequest(String fqn, ImmutableEventDatagram request, long timeout) throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException, FabricRequestException;


    /**
     * Receives the event source description for a defined external semantic type
     *
     * @param sourceFilePath  - the path to the *.zip file with event source description
     * @param usersIds        - the map of user names and their ids
     * @return the result of import
     */
    Object[] invokeImportSemanticTypeRequest(String sourceFilePath, Map<String, Long> usersIds) throws Exception;

    /**
     * Loads event prototypes to the target event source
     * @param sourceFilePath  - the path to the *.zip file with event source description
     * @param usersIds        - the map of user names and their ids
     * @return the result of import
     */
    Object[] invokeImportEventPrototypeRequest(String sourceFilePath, Map<String, Long> usersIds) throws Exception;

    /**
     * Authenticates user on ELI and connects to it.
     *
     * @throws SecurityManagerException  if authentication fails.
     * @throws FabricConnectionException if ELI connection fails.
     */
    void authenticate() throws SecurityManagerException, FabricConnectionException;

    /**
     * Creates new user.
     *
     * @param newLogin    new login.
     * @param newPassword new password.
     * @param newEmail    new email address.
     * @param newRole     new user role.
     * @param newVCard    new user vCard.
     * @return new user.
     * @throws SecurityManagerException on error.
     */
    User createUser(String newLogin, String newPassword, String newEmail, String newRole, vCard newVCard) throws SecurityManagerException;

    /**
     * Get static method wrapper for specified class.
     *
     * @param targetClass class with static methods.
     * @return static method wrapper.
     */
    StaticMethodWrapper getStaticMethodWrapper(Class<?> targetClass);

    /**
     * Creates and returns instance of HttpEventCompletionWaiter for the specified event id.
     *
     * @param eventId event id.
     * @return instance of HttpEventCompletionWaiter.
     */
    HTTPEventCompletionWaiter createEventCompletionWaiter(long eventId);

    /**
     * Removes event completion waiter for the specified event id.
     *
     * @param eventId event id;
     */
    void removeEventCompletionWaiter(long eventId);

    /**
     * Signals event completion waiter that event was completed.
     *
     * @param eventId event id.
     * @param result  result of the event.
     */
    void eventCompleted(long eventId, Object result);

    /**
     * Returns verbose information about this connection as string.
     * @return verbose information about this connection as string.
     */
    String toStringMaxInfo();

    /**
     * Returns war deployer for specified request
     * @param request http servlet request
     * @return war deployer
     */
    WarDeployer getWarDeployer(HttpServletRequest request) throws FabricConnectionException, SecurityManagerException;

    /**
     * Returns not wrapped HttpServletRequest associated with this connection (if there is no corresponding request return null)
     * @return not wrapped HttpServletRequest associated with this connection (if there is no corresponding request return null)
     */
    HttpServletRequest getHttpRequest();
}
