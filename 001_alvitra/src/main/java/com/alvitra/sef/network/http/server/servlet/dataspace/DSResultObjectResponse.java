/*
 * Wraps any object as a dataspace result by handing it directly to the generic REST success
 * response builder.
 */
package com.alvitra.sef.network.http.server.servlet.dataspace;

import com.alvitra.sef.network.http.server.servlet.AbstractRestResponse;
import com.alvitra.sef.network.http.server.servlet.RestResponse;

public class DSResultObjectResponse implements DSResult {

    public static AbstractRestResponse build(Object object) {
        return RestResponse.build(object);
    }

}
