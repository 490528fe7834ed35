/*
 * Lexicon processor for a management node. The base provider is an MNodeDSLProvider built from the
 * component's callable. The system provider takes its help operation from that base provider, and
 * the runtime provider is the only other provider registered.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeLexiconProcessor;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.system.SystemDSLProvider;
import com.alvitra.slex.system.SystemHelpOperation;

class MNodeLexiconProcessor extends RuntimeLexiconProcessor {

  MNodeLexiconProcessor(RuntimeContext context) {
    super(context);
  }

  protected DSLProvider createBaseProvider(DSLComponent<RuntimeContext> component) {
    // The component's callable must be an MNodeRuntimeContext, or the cast throws.
    return new MNodeDSLProvider((MNodeRuntimeContext)component.getCallable());
  }

  protected DSLProvider createSystemProvider() {
    return new SystemDSLProvider(this) {
      protected SystemHelpOperation createHelpOperation() {
        // Relies on baseProvider already holding an MNodeDSLProvider when createHelpOperation is
        // called; the inner class is created through that instance.
        return (((MNodeDSLProvider)MNodeLexiconProcessor.this.baseProvider)).new MNodeSystemHelpOperation();
      }
    };
  }

  protected void registerOtherProviders(DSLComponent<RuntimeContext> component) {
    registerProvider(createRuntimeProvider(component));
  }

  protected boolean isMnode() {
    return true;
  }

}
