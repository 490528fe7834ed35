/*
 * Declares what a store that holds dataspaces must provide. It creates, drops, looks up and lists
 * dataspace components, and it hands out JDBC connections for a dataspace or a security context.
 * It also moves the store itself through create, open and close, with a lock that returns a
 * CountDownLatch and a matching unlock. It keeps a registry of semantic types that can be added,
 * removed, checked against the store's model and traced to the names that refer to them. It also
 * holds per-dataspace and default loggers, a time zone and a charset. Because the interface
 * extends StructuredDataObject, every store is also a structured data object.
 */
package com.alvitra.sef.dataspace;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceLogger;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.ds.persist.DataspaceStoreProperties;
import com.alvitra.ds.session.DataspaceSessionInfo;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.StructuredDataObject;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.User;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

public interface Store extends StructuredDataObject {

    // DataspaceComponent operations
    DataspaceComponent createDataspace(DataspaceType dataspaceType, String dataspaceId, EventScope scope, User behalfUser, String description) throws DataspaceManagerException;

    /**
     * The longer overload adds an origin id and an openNew flag. Both overloads act on behalf of a
     * User, take a description and report failure as DataspaceManagerException.
     */
    DataspaceComponent createDataspace(DataspaceType dataspaceType, String dataspaceId, EventScope scope, String originId, boolean openNew, User behalfUser, String description) throws DataspaceManagerException;

    void dropDataspace(String dataspaceId, User behalfUser, boolean isIfExists, boolean toZip) throws DataspaceManagerException;

    DataspaceComponent lookup(String dataspaceId);

    DataspaceComponent[] getDataspaceComponents();

    // JDBC operations
    Connection getJDBCConnection(String dataspaceId, String invokingSessionId) throws SQLException;

    /**
     * The connection overloads differ by target: one names a dataspace, and these take a security
     * context, optionally with base store properties. All of them report failure as SQLException.
     */
    Connection getJDBCConnection(String invokingSessionId, SecurityContext securityContext) throws SQLException;

    Connection getJDBCConnection(String invokingSessionId, SecurityContext securityContext, BaseStoreProperties baseStoreProperties) throws SQLException;

    // misc
    String getName();

    SemanticType getSemanticType();

    DataspaceStoreState getStoreState();

    void create() throws DataspaceManagerException;

    void open() throws DataspaceManagerException;

    void close() throws DataspaceManagerException;

    CountDownLatch lock() throws DataspaceManagerException;

    void unlock() throws DataspaceManagerException;

    DataspaceStoreProperties getProperties();

    List<String> getSupportedDataspaceModels();

    /**
     * Returns a HashSet, so each object name appears at most once.
     */
    HashSet<NameManager.ObjectName> getSemanticTypeReferences(SemanticType semanticType);

    void addSemanticType(SemanticType semanticType);

    void removeSemanticType(String semanticTypeName);

    /**
     * Check semantic types accordance to model
     * @param semanticTypes semantic types
     * @param onAdd on adding action
     */
    void checkSemanticTypes(List<SemanticType> semanticTypes, boolean onAdd);

    /**
     * These four dataspace lifecycle calls take the acting user as a name string, while
     * createDataspace and dropDataspace take a User object.
     */
    void initDataspace(String dataspaceId, String behalfUserName);

    void openDataspace(String dataspaceId, String behalfUserName);

    void closeDataspace(String dataspaceId, String behalfUserName);

    void destroyDataspace(String dataspaceId, String behalfUserName);

    void setLogger(String dataspaceId, DataspaceLogger dataspaceLogger);

    void setDefaultLogger(DataspaceLogger dataspaceLogger);

    DataspaceLogger getDefaultLogger();

    String getVendorString();

    List<DataspaceSessionInfo> getBlockedSessions();

    TimeZone getTimeZone();

    void setTimeZone(TimeZone timeZone);

    Charset getCCSID();

}
