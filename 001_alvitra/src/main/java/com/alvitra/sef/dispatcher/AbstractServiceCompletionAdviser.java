/*
 * Supplies DSL completions for a service by running the subclass's doGetCompletions on a service
 * taken from the context's service pool. The resulting list is carried back inside an SLResponse
 * object.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.service.osf.Service;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.CompletionAdviser;

import java.util.List;

public abstract class AbstractServiceCompletionAdviser<T> implements CompletionAdviser<T> {

  @Override
  public List<String> getCompletions(String script, String processedScript, Object callable, MFSession session) {
    // The callable must be a ServiceContextImpl, otherwise the cast fails.
    ServiceContextImpl context = (ServiceContextImpl) callable;
    SLResponse response = null;

    try {
      // The lambda cannot throw checked exceptions, so failures from doGetCompletions are wrapped
      // in RuntimeException, and the outer catch wraps again.
      response = context.getServicePool().invokeForDsl(service -> {
        try {
          List l = doGetCompletions((T) service, script, processedScript, session);

          SLResponse r = new SLResponse();
          r.setObject(l);

          return r;
        }
        catch (Exception e) { throw new RuntimeException(e); }
      });
    }
    catch (Exception e) { throw new RuntimeException(e); }

    // The unchecked cast relies on the lambda having stored a List in the response.
    return (List<String>) response.getObject();
  }

  protected abstract List<String> doGetCompletions(T service, String script, String processedScript, MFSession session);
}
