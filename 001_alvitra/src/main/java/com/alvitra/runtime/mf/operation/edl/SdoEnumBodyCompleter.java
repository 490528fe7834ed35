/*
 * Supplies completions for an SDO enum body script by passing it to a new SdoEnumBodyParser; the
 * processed parameters, context and session are ignored.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.parser.SdoEnumBodyParser;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.tools.parser.ParserException;

/**
 * Completes SDO enum body.
 */
public class SdoEnumBodyCompleter implements ScriptCompleter<RuntimeContext> {
  @Override
  public DSLCompletion complete(String script, String processedParameters, RuntimeContext runtimeContext, MFSession session) {
    // Any ParserException turns into a null result instead of being thrown.
    try {
      return new SdoEnumBodyParser()
              .complete(script);
    } catch (ParserException e) {
      // The body cannot be parsed or completed, return nothing.
      return null;
    }
  }
}
