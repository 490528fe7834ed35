/*
 * Plugs the Activator into the lexicon processor. The base DSL provider is an ActivatorDSLProvider
 * built from the base component's callable. The system provider is the standard one, except that
 * its help operation comes from that base provider.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.system.SystemDSLProvider;
import com.alvitra.slex.system.SystemHelpOperation;

class ActivatorLexiconProcessor extends AbstractLexiconProcessor<Activator> {

    ActivatorLexiconProcessor(Activator callable) {
        super(null, callable);
    }

    protected DSLProvider createBaseProvider(DSLComponent<Activator> baseComponent) {
        return new ActivatorDSLProvider(baseComponent.getCallable());
    }

    protected DSLProvider createSystemProvider() {
        return new SystemDSLProvider(this) {
            /** {@inheritDoc} */
            protected SystemHelpOperation createHelpOperation() {
                // The cast needs baseProvider to hold an ActivatorDSLProvider. The help operation
                // is an inner-class instance, so it is bound to that provider object.
                return ((ActivatorDSLProvider)baseProvider).new ActivatorSystemHelpOperation();
            }
        };
    }

}
