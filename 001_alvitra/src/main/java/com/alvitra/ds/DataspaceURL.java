package com.alvitra.ds;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage models of a dataspace store, and the server address lists of client connections.
 */
public final class DataspaceURL {

    /** A store that keeps everything in memory. */
    public static final String S_MEM = "mem://";

    /** A store kept in files. */
    public static final String S_FILE = "file://";

    /** A store read from files packed in a jar. */
    public static final String S_RES = "res://";

    /** Separates the addresses of an address list. */
    static final char URL_SEPARATOR = ',';

    private DataspaceURL() {}

    /**
     * Tells whether a store of the given model keeps its data in files.
     */
    public static boolean isFileBasedDatabaseType(String model) {
        return S_FILE.equals(model) || S_RES.equals(model);
    }

    /**
     * Splits a comma separated list of server addresses, each host:port, and checks them: the
     * host must not be empty and the port must be a number from 1 to 65535.
     *
     * @throws SQLException if the list is empty or an address is not valid
     */
    public static List<String> validateUrls(String urls) throws SQLException {

        if (urls == null || urls.trim().isEmpty()) {
            throw new SQLException("No server address given.");
        }

        List<String> result = new ArrayList<>();

        for (String url : urls.split(String.valueOf(URL_SEPARATOR))) {
            url = url.trim();

            int colon = url.lastIndexOf(':');

            if (colon <= 0 || colon == url.length() - 1) {
                throw new SQLException("Invalid server address '" + url
                                       + "', host:port expected.");
            }

            int port;

            try {
                port = Integer.parseInt(url.substring(colon + 1));
            } catch (NumberFormatException exception) {
                port = -1;
            }

            if (port < 1 || port > 65535) {
                throw new SQLException("Invalid port in server address '" + url + "'.");
            }

            result.add(url);
        }

        return result;
    }
}
