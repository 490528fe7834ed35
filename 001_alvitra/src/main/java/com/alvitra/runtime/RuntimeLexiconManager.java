/*
 * Lexicon manager that delegates all lookups of exportable operations and tags to the
 * RuntimeLexiconProcessor passed to init. init must run before the other methods: processor is
 * null until then, so getBaseProcessor returns null and every other method fails when it
 * dereferences processor.
 */
package com.alvitra.runtime;

import com.alvitra.sdo.operation.Operation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconManager;
import com.alvitra.slex.SemanticLexiconProcessor;

import java.util.Set;

class RuntimeLexiconManager
        extends SemanticLexiconManager {

    RuntimeLexiconProcessor processor;

    protected void init(RuntimeLexiconProcessor p) {

        this.processor = p;
    }

    public SemanticLexiconProcessor getBaseProcessor() {

        return this.processor;
    }

    public Operation<?> getExportableOperation(String name, MFSession senssion) {

        return this.processor.getExportableOperation(name, senssion);
    }

    public Set<String> listExportableOperations(MFSession session, String filter) {

        return this.processor.listExportableOperations(session, filter);
    }

    public Set<String> listExportableOperationsByTag(String tag, MFSession session) {

        return this.processor.listExportableOperationsByTag(tag, session);
    }

    /**
     * Reports the processor's exportable tags as the foreign tags.
     */
    public Set<String> listForeignTags(MFSession session) {

        return this.processor.listExportableTags(session);
    }
}
