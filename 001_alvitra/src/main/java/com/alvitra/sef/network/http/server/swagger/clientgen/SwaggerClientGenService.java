/*
 * Contract for the two generation paths called by SwaggerClientGenResource. Both get the servlet
 * response and return nothing.
 */
package com.alvitra.sef.network.http.server.swagger.clientgen;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SwaggerClientGenService {
    public void generateFromUrl(final String url, final String language,
                                final String properties, final HttpServletRequest request, final HttpServletResponse response);
    /**
     * Here request precedes properties, unlike in generateFromUrl.
     */
    public void generateFromDefinition(final String language, final HttpServletRequest request, final String properties,
                                       final HttpServletResponse response);
}
