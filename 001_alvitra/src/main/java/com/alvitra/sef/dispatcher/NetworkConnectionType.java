package com.alvitra.sef.dispatcher;

import com.alvitra.sef.network.tlp.ConnectionType;

/**
 * declares constants to define different roles of network connections.
 */
class NetworkConnectionType extends ConnectionType {

  /**
   * connection with fabric node
   */
  static final public byte NODE = 1;
  /**
   * connection with client
   */
  static final public byte CLIENT = 2;
  /**
   * connection for diagnostics purpose
   */
  static final public byte DIAGNOSTIC = 3;

}
