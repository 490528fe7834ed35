/*
 * Builds the set of session-level DSL operations for one session, choosing which ones to register
 * by the session's type. The set and get operations first run their inherited local behaviour and
 * then mirror it through the session, held as callable. A set sends the resulting local value as
 * command text to all contexts. A get asks the remote side and prefers its answer.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.factory.connection.AbstractGetFetchSizeOperation;
import com.alvitra.sef.factory.connection.AbstractSetFetchSizeOperation;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.GetDataObjectNotationOperation;
import com.alvitra.slex.GetTransferBufferSizeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SetDataObjectNotationOperation;
import com.alvitra.slex.SetSessionContextOperation;
import com.alvitra.slex.SetTransferBufferSizeOperation;
import com.alvitra.slex.ShowSessionContextOperation;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.slang.SLSessionException;

import java.util.Arrays;

class SLSessionDSLProvider extends AbstractDSLProvider<GenericSLSession> {

    /**
     * Sessions that are not AbstractSLSession get 3 operations, AbstractSpecialSLSession gets 7,
     * and any other AbstractSLSession gets 12.
     */
    SLSessionDSLProvider(GenericSLSession session) {
        super(SLSessionDSLProvider.class.getSimpleName(), session, SuggestionGroup.SESSION_OPERATIONS);

        //always accessible operations
        registerOperation(new SLSessionListSearchTagsOperation());
        registerOperation(new SLSessionDescribeSearchTagOperation());
        registerOperation(new SLSessionHelpOperation());

        if (session instanceof AbstractSLSession) {
            registerOperation(new SLSessionSetTransferBufferSizeOperation());
            registerOperation(new SLSessionGetTransferBufferSizeOperation());
            registerOperation(new SLSessionSetSessionContextOperation());
            registerOperation(new SLSessionShowSessionContextOperation());
            if (!(session instanceof AbstractSpecialSLSession)) {
                registerOperation(new SLSessionUseOperation());
                registerOperation(new SLSessionSetFetchSizeOperation());
                registerOperation(new SLSessionGetFetchSizeOperation());
                registerOperation(new SLSessionSetDataObjectNotationOperation());
                registerOperation(new SLSessionGetDataObjectNotationOperation());
            }
        }
        // Activation comes after all registrations, so the activated provider already holds its
        // full operation set.
        activate(session);
    }

    /**
     * Unlike the other set operations, the remote responses matter here: the first one that is OK
     * and has a row set is returned instead of the local result.
     */
    static class SLSessionSetFetchSizeOperation extends AbstractSetFetchSizeOperation<GenericSLSession> {
        @Override
        public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
            SLResponse response = super.invoke(slStatement, session, timeout);
            // The command text reuses the fetch size that the local invoke has just stored, for
            // example the operation name, a space and 500; if no remote response qualifies, the
            // local response is returned.
            SLResponse[] otherSessionsResponses = invokeInAllContexts(callable, getName() + " " + session.getSLSessionData().getFetchSize(), timeout);
            return Arrays.stream(otherSessionsResponses).filter(rsp -> rsp != null && rsp.isOK() && rsp.getRowSet() != null).findFirst().orElse(response);
        }
    }

    static class SLSessionGetFetchSizeOperation extends AbstractGetFetchSizeOperation<GenericSLSession> {
        @Override
        public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
            // The local value is computed first and serves as the fallback when the remote reply
            // has no row set.
            return invokeGetCommand(super.invoke(slStatement, session, timeout), callable, this, timeout);
        }
    }

    static class SLSessionSetTransferBufferSizeOperation extends SetTransferBufferSizeOperation<GenericSLSession> {
        @Override
        public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
            // The broadcast value carries a " bytes" suffix, for example "4096 bytes".
            return invokeSetCommand(super.invoke(slStatement, session, timeout), callable, this, timeout, session.getSLSessionData().getTransferBufferSize() + " bytes");
        }
    }

    static class SLSessionGetTransferBufferSizeOperation extends GetTransferBufferSizeOperation<GenericSLSession> {
        @Override
        public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
            return invokeGetCommand(super.invoke(slStatement, session, timeout), callable, this, timeout);
        }
    }

    static class SLSessionSetSessionContextOperation extends SetSessionContextOperation<GenericSLSession> {
        @Override
        public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
            return invokeSetCommand(super.invoke(slStatement, session, timeout), callable, this, timeout, session.getSLSessionData().getSLFileSessionContext().toString());
        }
    }

    static class SLSessionShowSessionContextOperation extends ShowSessionContextOperation<GenericSLSession> {
        @Override
        public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
            return invokeGetCommand(super.invoke(slStatement, session, timeout), callable, this, timeout);
        }
    }

    static class SLSessionSetDataObjectNotationOperation extends SetDataObjectNotationOperation<GenericSLSession> {
        @Override
        public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
            return invokeSetCommand(super.invoke(slStatement, session, timeout), callable, this, timeout, session.getSLSessionData().getDataObjectNotation().toString());
        }
    }

    static class SLSessionGetDataObjectNotationOperation extends GetDataObjectNotationOperation<GenericSLSession> {
        @Override
        public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
            return invokeGetCommand(super.invoke(slStatement, session, timeout), callable, this, timeout);
        }
    }

    /**
     * Remote responses are discarded and the local one is always returned, but an exception from
     * the broadcast still propagates.
     */
    private static SLResponse invokeSetCommand(SLResponse localCallableResponse, GenericSLSession callable, AbstractDSLOperation<GenericSLSession> operation, long timeout, String parameters) throws Exception {
        invokeInAllContexts(callable, operation.getName() + " " + parameters, timeout);
        return localCallableResponse;
    }

    private static SLResponse invokeGetCommand(SLResponse localCallableResponse, GenericSLSession callable, AbstractDSLOperation<GenericSLSession> operation, long timeout) throws Exception {
        // The remote response wins whenever it has a row set; its isOK status is not checked.
        SLResponse remoteCallableResponse = callable.invokeRequest(operation.getName(), timeout);
        return (remoteCallableResponse.getRowSet() != null) ? remoteCallableResponse : localCallableResponse;
    }

    /**
     * Sends one command text through the session and returns the array of responses produced by
     * invokeSessionCommand.
     */
    private static SLResponse[] invokeInAllContexts(GenericSLSession callable, String command, long timeout) throws SLSessionException {
        return callable.invokeSessionCommand(command, timeout);
    }


}
