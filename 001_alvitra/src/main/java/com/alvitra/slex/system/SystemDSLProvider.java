/*
 * Registers three console operations with a SemanticLexiconProcessor under the CONSOLE_OPERATIONS
 * suggestion group: help, list search tags and describe search tag.
 */
package com.alvitra.slex.system;

import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.lang.completion.SuggestionGroup;

public class SystemDSLProvider extends AbstractDSLProvider<SemanticLexiconProcessor> {
    public SystemDSLProvider(SemanticLexiconProcessor processor) {
        super("SystemDSLProvider", processor, SuggestionGroup.CONSOLE_OPERATIONS);
        registerOperation(createHelpOperation());
        registerOperation(new SystemListSearchTagsOperation());
        registerOperation(new SystemDescribeSearchTagOperation());
    }

    /**
     * Subclasses can override this to register a different help operation. It runs inside the
     * constructor, before any subclass fields are set.
     */
    protected SystemHelpOperation createHelpOperation() {
        return new SystemHelpOperation();
    }
}
