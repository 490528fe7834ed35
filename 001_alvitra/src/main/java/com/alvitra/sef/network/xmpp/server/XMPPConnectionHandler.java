package com.alvitra.sef.network.xmpp.server;

import java.net.Socket;

/**
 * Interface for handling protocol connection.
 * 
 * 
 */
public interface XMPPConnectionHandler
{
   /**
    * Handles connection (protocol connection).
    * 
    * @param server server to handle connection for.
    * @param connection protocol connection.
    */
   public void handleConnection(XMPPServer server, Socket connection);
}
