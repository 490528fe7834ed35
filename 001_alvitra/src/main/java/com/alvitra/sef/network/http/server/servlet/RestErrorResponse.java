/*
 * Turns a failure into an error response whose body is an HTTPException record holding prefix,
 * code, SQL-style state, severity, message and, sometimes, a stack trace. Both build methods first
 * fill defaults from a prefix and a formatted message. initFromException then overrides fields
 * from the first DataspaceException or SQLException in the cause chain, or from a framework or
 * SOAP fault exception. The status starts at 500, a ServletError supplies its own, and
 * customizeResponseStatus lets an Integer request attribute replace it. setState can be chained
 * after build.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.SoapFaultException;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.servlet.http.HttpServletResponse;
import java.sql.SQLException;

public class RestErrorResponse extends AbstractRestResponse
    {
        /**
         * The record returned as the response body; setState changes it after construction, so
         * later calls see the new state.
         */
        private HTTPException httpException;

        public interface ErrorPrefix
            {
                public static final String URL = "URL";     // URL mapping error
                public static final String SVC = "SVC";     // Service error
                public static final String SOR = "SOR";     // Sending object request error
                public static final String EXCH = "EXCH";   // Exchange Event error
                public static final String DSQL = "DSQL";   // Dataspace operation error
                public static final String OMF = "OMF";  // Object mapping error
            }

        public interface ErrorCode {
            int SERVLET = 1111;
        }

        public static class HttpStatus {
            public static final int UNKNOWN_DATASPACE = 424; // 424 UNKNOWN DATASPACE
            public static final int UNKNOWN_COLLECTION = 425; // 425 UNKNOWN COLLECTION
            public static final int UNDEFINED_ELEMENT = 426; // 426 UNDEFINED ELEMENT
            public static final int UNKNOWN_SERVICE = 427; // 427 UNKNOWN SERVICE
            public static final int INVALID_REQUEST = 400; // 400 INVALID REQUEST
            public static final int NOT_FOUND = 404; // 404 NOT FOUND
            public static final int PROCESSING_ERROR = 500; // 500 PROCESSING_ERROR
            public static final int DSQL_ERROR = 500; // 500 PROCESSING_ERROR
        }

        public static class HTTPException
        {
            private String errorPrefix;

            /**
             * Stays "1111" (ErrorCode.SERVLET) unless initFromException finds an exception that
             * carries a code.
             */
            private String errorCode = Integer.toString(ErrorCode.SERVLET);

            private String detailMessage = "";

            /**
             * "00000" means no state: toString leaves out the state part for this value and for
             * null.
             */
            private String state = "00000";

            private Severity severity = Severity.SEVERE;

            /**
             * Set only when the handled exception is a ServiceFrameworkException, otherwise null.
             */
            private StackTraceElement[] stackTrace = null;

            public String getErrorPrefix() {
                return errorPrefix;
            }

            public String getErrorCode() {
                return errorCode;
            }

            public String getDetailMessage() {
                return detailMessage;
            }

            public String getState() {
                return state;
            }

            public Severity getSeverity() {
                return severity;
            }

            public StackTraceElement[] getStackTrace() {
                return stackTrace;
            }

            public String toString() {
                // Example: prefix DSQL, code 42, state 42S02, message m gives "DSQL-42, state
                // 42S02 : m". With state "00000" it gives "DSQL-42 : m".
                return errorPrefix + '-' + errorCode
                        + ((this.state != null && !this.state.equals("00000")) ? ", state " + this.state : "")
                        + " : " + detailMessage;
            }
        }

        private RestErrorResponse(HTTPException httpException) {
            // Every error response starts at 500. build(ServletError) and customizeResponseStatus
            // may replace it.
            super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            this.httpException = httpException;
            this.isException = true;
        }

        @Override
        protected void customizeResponseStatus(FabricHTTPRequest url) {
            Object errorCode = null;
            // Only an Integer value under "API_CUSTOMIZER_ERROR_CODE" replaces the status. A
            // missing attribute or any other type keeps the current one.
            if  ((errorCode = url.getRequest().getAttribute("API_CUSTOMIZER_ERROR_CODE"))
                    != null && errorCode instanceof Integer)
                responseStatus = ((Integer)errorCode).intValue();
        }

        @Override
        protected Object getResponseObject() {
            return httpException;
        }

        public RestErrorResponse setState(String state) {
            // Null becomes "00000" so toString treats the state as absent.
            if (state == null) state = "00000";
            this.httpException.state = state;
            return this;
        }

        public static RestErrorResponse build(String errorPrefix, Exception exception) {
            // A ServletError goes to the other overload so its own prefix and status apply, and
            // the errorPrefix argument is ignored.
            if (exception instanceof ServletError)
                return build((ServletError)exception);

            HTTPException httpException;
            httpException = new HTTPException();

            // Default
            httpException.errorPrefix = errorPrefix;
            // The message is built from the whole exception and stays unchanged even when
            // initFromException later replaces prefix or code.
            httpException.detailMessage = Utils.formatExceptionWithUnrepeatedCauses(exception);

            // Specific
            initFromException(httpException, exception);

            return new RestErrorResponse(httpException);
        }

        public static RestErrorResponse build(ServletError error) {
            HTTPException httpException;
            httpException = new  HTTPException();

            // Default
            httpException.errorPrefix = error.getErrorPrefix();
            // The message comes from the ServletError, but the specific fields below come only
            // from its cause. A ServletError without a cause keeps its own prefix and code 1111.
            httpException.detailMessage = Utils.formatExceptionWithUnrepeatedCauses(error);

            // Specific
            initFromException(httpException, error.getCause());

            // The status is set after construction so it overrides the 500 default.
            RestErrorResponse result = new RestErrorResponse(httpException);

            // Explicit HTTP status
            result.setResponseStatus(error.getStatus());

            return result;
        }

        private static void initFromException(HTTPException httpException, Throwable exception) {
            // Null (for example a ServletError with no cause) keeps every default.
            if (exception == null) return;

            Throwable found;

            // The order decides the result. A DataspaceException anywhere in the chain wins over
            // an SQLException, and both win over the later branches, which test only the exception
            // itself and not its causes.
            if ((found = getCause(DataspaceException.class, exception)) != null)
            {
                httpException.errorPrefix = ErrorPrefix.DSQL;
                httpException.errorCode = Integer.toString(((DataspaceException)found).getErrorCode());
                // getSQLState may give null, and toString then leaves out the state.
                httpException.state = ((DataspaceException)found).getSQLState();
            }
            else if ((found = getCause(SQLException.class, exception)) != null)
            {
                httpException.errorPrefix = ErrorPrefix.DSQL;
                httpException.errorCode = Integer.toString(((SQLException)found).getErrorCode());
                httpException.state = ((SQLException)found).getSQLState();
            } else if (exception instanceof IAbstractExceptionEvent) {
                httpException.errorPrefix = ((IAbstractExceptionEvent)exception).getErrorPrefix();
                httpException.errorCode = Integer.toString(((IAbstractExceptionEvent)exception).getErrorCode());
                httpException.severity = ((IAbstractExceptionEvent)exception).getSeverity();
            } else if (exception instanceof SoapFaultException) {
                httpException.errorPrefix = "SVC-SOAP";
                httpException.errorCode = ((SoapFaultException) exception).getSoapFaultCode();
                httpException.state = "REST";
                httpException.severity = ((SoapFaultException) exception).getSeverity();
            }

            // This runs after the chain above, so if a ServiceFrameworkException's direct cause is
            // a SOAP fault, the SOAP values overwrite anything set there, even DSQL values found
            // deeper. The stack trace is the framework exception's own.
            if (exception instanceof ServiceFrameworkException) {
                httpException.stackTrace = exception.getStackTrace();

                Throwable cause = ((ServiceFrameworkException)exception).getCause();

                // A SOAP fault wrapped in a ServiceFrameworkException determines prefix, code and severity
                if (cause != null && cause instanceof SoapFaultException) {
                    httpException.errorPrefix = "SVC-SOAP";
                    httpException.errorCode = ((SoapFaultException) cause).getSoapFaultCode();
                    httpException.state = "REST";
                    httpException.severity = ((SoapFaultException) cause).getSeverity();
                }
            }
        }

        /**
         * Follows getCause links from the given exception and returns the first one that is an
         * instance of clazz or a subclass of it. Returns null when the chain ends without a match.
         */
        private static <T> T getCause(Class<T> clazz, Throwable exception) {
            while(exception != null)
            {
                if (clazz.isAssignableFrom(exception.getClass()))
                    return (T)exception;
                exception = exception.getCause();
            }
            return null;
        }
    }
