package com.alvitra.service.osf.transports;

/**
 * One broker address of a transport factory: protocol, host and port, written as
 * protocol://host:port.
 */
public class TransportURL {
    private final String protocol;
    private final String host;
    private final int port;

    public TransportURL(final String protocol, final String host, final int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    /**
     * Returns the URL as protocol://host:port, the form that TransportFactoryObject parses back.
     */
    @Override
    public String toString() {
        return protocol + "://" + host + ":" + port;
    }
}
