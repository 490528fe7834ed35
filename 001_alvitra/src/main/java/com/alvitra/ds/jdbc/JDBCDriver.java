package com.alvitra.ds.jdbc;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.DataspaceUrlProperties;
import com.alvitra.ds.persist.BaseStoreProperties;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * The JDBC driver of dataspaces. The URLs it takes:
 * <ul>
 * <li>{@code jdbc:alvitra:dataspace://host:port[,host:port...]/TYPE.NAME} connects to the
 * dataspace of a node through a fabric connection, TLP unless the property
 * "remote_protocol_type" says http or https; {@code jdbc:alvitra:dataspace:tlp://...},
 * {@code http://...} and {@code https://...} name the protocol in the URL.</li>
 * <li>{@code jdbc:alvitra:dataspace:runtime:[working dir]} connects to the dataspace store of
 * a runtime in this process, which is started in the working dir when none runs.</li>
 * </ul>
 * Properties may follow the URL as {@code ;key=value} pairs; those given to connect win.
 */
public class JDBCDriver implements Driver {

    /** The start of the URLs of the driver. */
    public static final String URL_PREFIX = "jdbc:alvitra:dataspace:";

    static final String RUNTIME = "runtime:";

    static {
        try {
            DriverManager.registerDriver(new JDBCDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public JDBCDriver() {}

    @Override
    public Connection connect(String url, Properties info) throws SQLException {

        if (!acceptsURL(url)) {
            return null;
        }

        BaseStoreProperties props = parseURL(url, info);

        JDBCDriverContext.initTraces(props);

        String connectionType = props.getProperty("connection_type");
        String user           = props.getProperty("user");
        String password       = props.getProperty("password");

        if (RUNTIME.equals(connectionType)) {
            return connectRuntime(props, user, password);
        }

        ClientConnection session = new ClientConnection(props.getProperty("path"),
            props.getProperty("dataspace_type"), props.getProperty("dataspace_name"), user,
            password, TimeZone.getDefault(), props);

        return new JDBCConnection(session, props);
    }

    /**
     * Connects to the dataspace store of the runtime of this process, started first when none
     * runs. The "dataspace" property, when given, is made the current dataspace.
     */
    private Connection connectRuntime(BaseStoreProperties props, String user,
                                      String password) throws SQLException {

        try {
            JDBCDriverContext.initialize(props);
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw new SQLException("Initialization of the runtime failed. Cause: "
                                   + e.getMessage(), e);
        }

        Connection connection = DataspaceStoreManager.getRuntimeContext()
            .getDataspaceManager().getJDBCConnection(user, password);

        String dataspace = props.getProperty(DataspaceUrlProperties.dataspace);

        if (dataspace != null) {
            connection.setSchema(dataspace);
        }

        return connection;
    }

    /**
     * Connects to a dataspace through an open dataspace accessor; the accessor stays open when
     * the connection closes.
     */
    public Connection connect(DataspaceAccessor accessor,
                              TimeZone timeZone) throws SQLException {

        BaseStoreProperties props   = new BaseStoreProperties();
        ClientConnection    session = new ClientConnection(accessor, timeZone, props);

        return new JDBCConnection(session, props);
    }

    /**
     * Splits the URL into the connection properties: "connection_type" (runtime: or the
     * protocol of a remote connection), "urls" (the host:port list), "path", "dataspace_type",
     * "dataspace_name" and, for a runtime, "runtimeWorkingDir". The given properties are added
     * after those of the URL.
     */
    static BaseStoreProperties parseURL(String url, Properties info) throws SQLException {

        Properties props = new Properties();
        String     rest  = url.substring(URL_PREFIX.length());
        int        semi  = rest.indexOf(';');

        if (semi >= 0) {
            for (String pair : rest.substring(semi + 1).split(";")) {
                int equals = pair.indexOf('=');

                if (equals > 0) {
                    props.setProperty(pair.substring(0, equals).trim(),
                                      pair.substring(equals + 1).trim());
                }
            }

            rest = rest.substring(0, semi);
        }

        if (info != null) {
            props.putAll(info);
        }

        if (rest.startsWith(RUNTIME)) {
            props.setProperty("connection_type", RUNTIME);

            String workingDir = rest.substring(RUNTIME.length());

            if (!workingDir.isEmpty() && props.getProperty("runtimeWorkingDir") == null) {
                props.setProperty("runtimeWorkingDir", workingDir);
            }

            return new BaseStoreProperties(props);
        }

        int scheme = rest.indexOf("//");

        if (scheme < 0) {
            throw new SQLException("Invalid dataspace URL '" + url + "'.");
        }

        String protocol = rest.substring(0, scheme);

        if (protocol.endsWith(":")) {
            props.setProperty("remote_protocol_type",
                              protocol.substring(0, protocol.length() - 1));
        } else if (props.getProperty("remote_protocol_type") == null) {
            props.setProperty("remote_protocol_type", "tlp");
        }

        props.setProperty("connection_type", props.getProperty("remote_protocol_type") + "://");

        String address = rest.substring(scheme + 2);
        int    slash   = address.indexOf('/');
        String path    = slash < 0 ? "" : address.substring(slash + 1);
        int    dot     = path.indexOf('.');

        if (dot <= 0 || dot == path.length() - 1) {
            throw new SQLException("Invalid dataspace URL '" + url
                                   + "', /TYPE.NAME of the dataspace expected.");
        }

        props.setProperty("urls", slash < 0 ? address : address.substring(0, slash));
        props.setProperty("path", path);
        props.setProperty("dataspace_type", path.substring(0, dot));
        props.setProperty("dataspace_name", path.substring(dot + 1));

        return new BaseStoreProperties(props);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return DataspaceUrlProperties.getProperties(info == null ? new Properties() : info);
    }

    @Override
    public int getMajorVersion() {
        return getVersionPart(0);
    }

    @Override
    public int getMinorVersion() {
        return getVersionPart(1);
    }

    /** Returns the part of the version number, such as 3 and 8 of "3.8 b1". */
    static int getVersionPart(int part) {

        String[] parts = Version.getVersion().split("[. ]");

        try {
            return Integer.parseInt(parts[part]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw (SQLFeatureNotSupportedException) Util.notSupported();
    }
}
