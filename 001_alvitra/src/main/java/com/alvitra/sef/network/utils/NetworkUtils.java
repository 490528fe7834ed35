/*
 * Static socket helpers. They apply a SocketConfiguration through Socket setter methods that are
 * looked up by reflection once, when the class loads. They also format a socket's current option
 * values, convert between link address strings and LinkAddress objects, and check whether a local
 * port can be bound. A failure to set an option is logged rather than thrown, so one rejected
 * option does not stop the others from being applied.
 */
package com.alvitra.sef.network.utils;

import com.alvitra.Trace;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.tlp.SocketConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class NetworkUtils {

    private static final Method SET_RECEIVE_BUFFER_SIZE_METHOD;
    private static final Method SET_SEND_BUFFER_SIZE_METHOD;
    private static final Method SET_TRAFFIC_CLASS_METHOD;
    private static final Method SET_TCP_NO_DELAY_METHOD;
    private static final Method SET_KEEP_ALIVE_METHOD;

    static {
        // If any lookup fails, class initialization fails, because every setOption call depends on
        // these method handles.
        try {
            SET_RECEIVE_BUFFER_SIZE_METHOD = Socket.class.getMethod("setReceiveBufferSize", int.class);
            SET_SEND_BUFFER_SIZE_METHOD = Socket.class.getMethod("setSendBufferSize", int.class);
            SET_TRAFFIC_CLASS_METHOD = Socket.class.getMethod("setTrafficClass", int.class);
            SET_TCP_NO_DELAY_METHOD = Socket.class.getMethod("setTcpNoDelay", boolean.class);
            SET_KEEP_ALIVE_METHOD = Socket.class.getMethod("setKeepAlive", boolean.class);
        } catch (Exception exception) {
            throw new RuntimeException("Initialization of NetworkUtils failed.", exception);
        }
    }

    public static void configureSocket(Socket socket, SocketConfiguration configuration, boolean isOutgoing) throws FabricException {
        // The receive buffer size is applied only when isOutgoing is true; other sockets keep the
        // receive buffer size they already have.
        if (isOutgoing) {
            setOption(socket, "SO_RCVBUF", SET_RECEIVE_BUFFER_SIZE_METHOD, configuration.receiveBufferSize);
        }
        setOption(socket, "SO_SNDBUF", SET_SEND_BUFFER_SIZE_METHOD, configuration.sendBufferSize);
        setOption(socket, "IP_TOS", SET_TRAFFIC_CLASS_METHOD, configuration.trafficClass);
        setOption(socket, "TCP_NODELAY", SET_TCP_NO_DELAY_METHOD, configuration.tcpNoDelay);
        setOption(socket, "SO_KEEPALIVE", SET_KEEP_ALIVE_METHOD, configuration.keepAlive);
    }

    /**
     * Reflection unboxes optionValue to the setter's int or boolean parameter. An exception thrown
     * by the setter itself arrives wrapped in an InvocationTargetException.
     */
    private static void setOption(Socket socket, String optionName, Method method, Object optionValue) {
        try {
            method.invoke(socket, optionValue);

        } catch (Exception exception) {
            // A rejected traffic class of 0 is passed over silently; any other rejected value, for
            // example 184, is logged like the other options.
            if (method.equals(SET_TRAFFIC_CLASS_METHOD)
                    && (int)optionValue == 0) {
                // A failure to set a zero traffic class is not reported
                return;
            }

            // Logs the setter's own exception rather than the reflective wrapper, so the message
            // shows the real cause.
            Trace.logError(
                    NetworkUtils.class, "Setting socket option '" + optionName + "' failed. Cause: " +
                            (exception instanceof InvocationTargetException ? exception.getCause() : exception));
        }
    }

    /**
     * Reads the five options back from the socket. A SocketException, for example on a closed
     * socket, is rethrown unchecked.
     */
    public static String toString(Socket socket) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("socketReceiveBufferSize=")
                    .append(socket.getReceiveBufferSize());
            builder.append(", socketSendBufferSize=")
                    .append(socket.getSendBufferSize());
            builder.append(", socketTrafficClass=")
                    .append(socket.getTrafficClass());
            builder.append(", socketTcpNoDelay=")
                    .append(socket.getTcpNoDelay());
            builder.append(", socketKeepAlive=")
                    .append(socket.getKeepAlive());

            return builder.toString();

        } catch (SocketException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Parses each string into a LinkAddress. Entries that fail to parse are logged and skipped, so
     * the result can be shorter than the input. A null input gives an empty list.
     */
    public static List<LinkAddress> getLinkAddresses(List<String> from) {
        List<LinkAddress> result = new LinkedList<>();
        if (from != null) {
            for (String linkAddress : from) {
                try {
                    result.add(new LinkAddress(linkAddress));
                } catch (FabricException exception) {
                    Trace.logException(NetworkUtils.class, exception,false);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the input order; a null input gives an empty list.
     */
    public static List<String> getStrings(List<LinkAddress> from) {
        List<String> result = new ArrayList<>();
        if (from != null) {
            result.addAll(from.stream().map(LinkAddress::toString).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Checks the port by binding a ServerSocket to it and closing it at once. Any IOException,
     * such as the port already being bound, returns false. The answer can change as soon as the
     * probe socket is closed.
     */
    public static boolean isPortAvailable(int port) {
        try {
            ServerSocket ignored = new ServerSocket(port);
            ignored.close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
