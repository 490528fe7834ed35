package com.alvitra.sef.network.http.server.html;

/**
 * Holds the URL a page should be redirected to.
 */
public class RedirectPageResponse
{
    private String url;
    
    public RedirectPageResponse(String url) {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }
}
