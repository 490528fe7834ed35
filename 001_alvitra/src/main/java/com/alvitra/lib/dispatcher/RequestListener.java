package com.alvitra.lib.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;

/**
 * Request handler.
 */
public interface RequestListener {
    /**
     * Called by request dispatcher when an event is received.
     * @param datagram Request datagram.
     * @return Response datagram.
     * @throws RequestException
     */
    ImmutableEventDatagram onRequest(ImmutableEventDatagram datagram) throws RequestException;
}
