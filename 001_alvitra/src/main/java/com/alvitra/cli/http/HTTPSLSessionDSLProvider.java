/*
 * Adds two session commands, SET SESSION TIMEOUT with an integer argument and GET SESSION TIMEOUT,
 * which read or write the timeout of the bound HTTPSLSession through callable rather than sending
 * a request. Each operation declares its syntax in its constructor and turns a parsed DSL
 * statement into a small Definition statement in convertDslToSl. Its invoke method then acts on
 * the session. The commands work in seconds while the session stores milliseconds, so values are
 * multiplied or divided by 1000 on the way through.
 */
package com.alvitra.cli.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.parameter.IntegerParameter;

public class HTTPSLSessionDSLProvider extends AbstractDSLProvider<HTTPSLSession> {

    /**
     * HTTPSLSession builds this provider with itself as the argument, so callable in both
     * operations is the owning session.
     */
    public HTTPSLSessionDSLProvider(HTTPSLSession callable) {
            super("HTTPSLSessionDSLProvider", callable, SuggestionGroup.SESSION_OPERATIONS);
            registerOperation(new HTTPSLSessionSetSessionTimeoutOperation());
            registerOperation(new HTTPSLSessionGetSessionTimeoutOperation());
            activate(callable);
    }

    static class HTTPSLSessionSetSessionTimeoutOperation extends AbstractDSLOperation<HTTPSLSession> {
        private static final String NAME = "set session timeout";

        HTTPSLSessionSetSessionTimeoutOperation(){
            createDSLSyntax(NAME);
            syntax.setAction("SET SESSION TIMEOUT").addActionParameter(new IntegerParameter("timeout"));
            syntax.setDescription("Sets session timeout in seconds.");
            syntax.addTag(OperationTag.session);
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
            // Converts seconds to milliseconds: an argument of 45 is stored as 45000.
            callable.setSessionTimeout(((Definition)statement).timeout*1000);
            return new SLResponse();
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
            // Takes the first value bound to the timeout parameter declared in the constructor.
            return new Definition((Integer)dslStatement.getParameter("timeout").getValue(0));
        }

        static class Definition extends AbstractSLStatement {
            /**
             * Held in seconds as parsed; it is converted only when invoke runs.
             */
            private final int timeout;
            Definition(int timeout) {
                super(NAME);
                this.timeout = timeout;
            }
        }
    }

    static class HTTPSLSessionGetSessionTimeoutOperation extends AbstractDSLOperation<HTTPSLSession> {
        private static final String NAME = "get session timeout";

        HTTPSLSessionGetSessionTimeoutOperation(){
            createDSLSyntax(NAME);
            syntax.setAction("GET SESSION TIMEOUT");
            syntax.setDescription("Returns session timeout in seconds.");
            syntax.addTag(OperationTag.session);
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
            // Integer division truncates toward zero, so 45500 ms is reported as the string "45".
            return new SLResponse("" + (int)(callable.getSessionTimeout()/1000));
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
            // The command takes no parameters, so the statement carries only its name.
            return new Definition();
        }

        static class Definition extends AbstractSLStatement {
            Definition() {
                super(NAME);
            }
        }
    }
}
