/*
 * Sets up the language of a drop box connection. The base provider is a
 * DropBoxConnectionDSLProvider built around the component's connection service. The system
 * provider is the standard one, except that its help operation produces DropBoxHelpSLResponse
 * objects. The lexicon manager is taken from the runtime context passed to the constructor.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.system.SystemDSLProvider;
import com.alvitra.slex.system.SystemHelpOperation;

import java.util.Set;

/**
 * The lexicon Processor for a Drop Box connection.
 */
public class DropBoxConnectionLexiconProcessor extends AbstractLexiconProcessor<DropBoxConnectionService> {

    public DropBoxConnectionLexiconProcessor(RuntimeContext runtimeContext, DSLComponent<DropBoxConnectionService> dslComponent) {
        super(runtimeContext.getLexiconManager(), dslComponent);
    }

    @Override
    protected DSLProvider createBaseProvider(DSLComponent<DropBoxConnectionService> context) {
        return new DropBoxConnectionDSLProvider(context.getCallable());
    }

    @Override
    protected SystemDSLProvider createSystemProvider() {
        // Each of the three createSLResponse overloads passes the same operation sets to the
        // matching DropBoxHelpSLResponse constructor, so help output carries the drop box event id
        // and the DropBox Commands column title.
        return new SystemDSLProvider(this) {
            @Override
            protected SystemHelpOperation createHelpOperation() {
                return new DropBoxSystemHelpOperation();
            }

            class DropBoxSystemHelpOperation extends SystemHelpOperation {
                @Override
                protected HelpSLResponse createSLResponse(Set<String> contextOperations) {
                    return new DropBoxHelpSLResponse(contextOperations);
                }

                @Override
                protected HelpSLResponse createSLResponse(Set<String> contextOperations, Set<String> foreignOperations) {
                    return new DropBoxHelpSLResponse(contextOperations, foreignOperations);
                }

                @Override
                protected HelpSLResponse createSLResponse(Set<String> contextOperations, Set<String> foreignOperations, Set<String> sessionOperations) {
                    return new DropBoxHelpSLResponse(contextOperations, foreignOperations, sessionOperations);
                }
            }
        };
    }
}
