/*
 * Callbacks that a MulticastConnection makes: onOpen and onClose around the socket's lifetime, and
 * onPacket with each received datagram's bytes.
 */
package com.alvitra.sef.network.udp;

import com.alvitra.sef.FabricException;

public interface MulticastConnectionHandler {

    void onOpen(MulticastConnection connection) throws FabricException;

    void onClose(MulticastConnection connection);

    void onFailure(MulticastConnection connection);

    void onPacket(byte[] packet) throws FabricException;
}
