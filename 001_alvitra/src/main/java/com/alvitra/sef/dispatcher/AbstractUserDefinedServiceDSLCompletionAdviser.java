/*
 * Supplies DSL completions for a user-defined service by running doGetCompletions on a pooled
 * service instance and returning the response's messages.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.CompletionAdviser;

import java.util.List;

public abstract class AbstractUserDefinedServiceDSLCompletionAdviser<T> implements CompletionAdviser<ServiceContext> {

    @Override
    public List<String> getCompletions(String line, String context, ServiceContext ctx, MFSession source) {
        // The cast sits outside the try, so a context of another type throws to the caller.
        ServiceContextImpl scontext = (ServiceContextImpl) ctx;

        try {
            return scontext.getServicePool().<T, SLResponse>invokeForDsl(inst -> {
                try {
                    // Errors inside the pooled call become a failed SLResponse that carries the
                    // formatted exception text instead of propagating.
                    return new SLResponse(doGetCompletions(line, context, (T) inst, source));
                } catch (Exception ex) {
                    return new SLResponse(Utils.formatExceptionWithUnrepeatedCauses(ex), false);
                }
            }).getMessages();
        } catch (Exception ex) {
            // Pool failures are logged and yield null rather than an empty list.
            Trace.logException(this, ex, true);
            return null;
        }
    }

    protected abstract List<String> doGetCompletions(String line, String context, T inst, MFSession source);
}
