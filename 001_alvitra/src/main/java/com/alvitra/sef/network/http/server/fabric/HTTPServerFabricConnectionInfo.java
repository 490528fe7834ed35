/*
 * Plain holder of public, mutable fields describing an opened HTTP server fabric connection, as
 * returned by the open methods of HTTPServerFabricConnection; it has no behaviour, and callers
 * fill and read the fields directly.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.cli.http.HTTPClientComponent;
import com.alvitra.cli.tlp.ClientId;

public class HTTPServerFabricConnectionInfo {
    public HTTPClientComponent component = new HTTPClientComponent();
    public String sessionId;
    public ClientId clientId;
    public long leasePeriod;
    public long sessionTimeout;
    public long creationTime;
    public long lastAccessTime;
    public LinkMode openLinkMode;
    public LinkMode closeLinkMode;
    public int timeZoneOffset;
    public String userName;
    public long reverseConnectionHoldTimeout;
    public String hostTimezone;
    public String nodeTimezone;
}
