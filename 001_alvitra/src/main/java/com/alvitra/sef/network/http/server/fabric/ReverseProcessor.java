package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.servlet.http.HttpServletResponse;

public interface ReverseProcessor {

    /**
     * Hold reverse connection provided in HttpServletRequest.
     * This method should return only when connection is closed (timeout or some reverse message was sent).
     *
     * @param request  instance of FabricHTTPRequest
     * @param response instance of HttpServletResponse related to request.
     * @throws com.alvitra.cli.tlp.FabricConnectionException
     *          is thrown if connection has some problems.
     */
    void holdReverseConnection(FabricHTTPRequest request, HttpServletResponse response) throws FabricConnectionException;

    /**
     * Sends message to the underlying reverse connection.
     *
     * @param contents    message contents
     * @param closeOnSent set to true to close connection after sending this reverse message.
     */
    void sendReverseMessage(String contents, boolean closeOnSent);

    /**
     * Closes underlying connection if it is open.
     */
    void close();

}
