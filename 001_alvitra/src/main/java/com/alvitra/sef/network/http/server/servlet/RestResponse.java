/*
 * Wraps any object as the body of a successful REST response. build is the public factory, and
 * getResponseObject hands that object back unchanged.
 */
package com.alvitra.sef.network.http.server.servlet;

public class RestResponse extends AbstractRestSuccessResponse
    {
        private Object responseObject;

        protected RestResponse(Object responseObject) {
            this.responseObject = responseObject;
        }

        protected Object getResponseObject() {
            return responseObject;
        }

        public static RestResponse build(Object responseObject) {
            return new RestResponse(responseObject);
        }
    }
