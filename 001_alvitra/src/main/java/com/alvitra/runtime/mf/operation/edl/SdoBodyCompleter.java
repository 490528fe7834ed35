/*
 * Supplies completions for an SDO body script by handing the whole script to a fresh
 * SdoBodyParser; the other arguments are ignored.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.parser.SdoBodyParser;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.tools.parser.ParserException;

public class SdoBodyCompleter implements ScriptCompleter<RuntimeContext> {
  @Override
  public DSLCompletion complete(String script, String processedParameters, RuntimeContext runtimeContext, MFSession session) {
    // A parser error produces null, meaning no completion is offered.
    try {
      return new SdoBodyParser()
              .complete(script);
    } catch (ParserException e) {
      // The body cannot be parsed or completed, return nothing.
      return null;
    }
  }
}
