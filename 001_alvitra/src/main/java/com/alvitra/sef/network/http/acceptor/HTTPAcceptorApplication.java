/*
 * Holds a named application entry with a cid and a URL that UriMatcher normalizes when the entry
 * is built. A leading '/' marks the URL as absolute. Otherwise the relative form can be placed
 * under a caller-given prefix.
 */
package com.alvitra.sef.network.http.acceptor;

import com.alvitra.sef.network.http.server.apicustomizer.UriMatcher;

public class HTTPAcceptorApplication {
    private String name;
    private String cid;
    private String url;

    public HTTPAcceptorApplication(String name, String cid, String url) {
        this.name = name;
        this.cid = cid;
        this.url = UriMatcher.normalizeUri(url);
    }

    public String getName() {
        return this.name;
    }

    public String getCid() {
        return this.cid;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isAbsoluteUrl() {
        return this.url.startsWith("/");
    }

    public String getRelativeUrl() {
        return isAbsoluteUrl() ? this.url.substring(1) : this.url;
    }

    /**
     * For url "crm" and dash "dashboard" this returns "dashboard/crm". For "/crm" it returns "crm"
     * and ignores dash.
     */
    public String getRelativeUrl(String dash) {
        return isAbsoluteUrl() ? this.url.substring(1) : (dash + "/" + this.url);
    }

}
