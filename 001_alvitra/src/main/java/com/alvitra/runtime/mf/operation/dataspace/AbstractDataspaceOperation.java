/*
 * Common base for dataspace operations. It fixes the base constructor's second flag to false, lets
 * subclasses choose the administrative flag, and adds the dataspace tag to every syntax built
 * through createDSLSyntax. DataspaceName is a reusable choice of three ways to write a dataspace
 * name: a bare identifier, a [bracketed] string or a "quoted" string. Its postfix lets several
 * names coexist in one syntax, and its static getter reads back whichever form was parsed.
 */
package com.alvitra.runtime.mf.operation.dataspace;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.trie.TrieNode;

public abstract class AbstractDataspaceOperation extends AbstractOperation<RuntimeContext> {

    public static class DataspaceName extends ChoiceModifier {
        public DataspaceName() {
            this(null, "");
        }

        public DataspaceName(String namePostfix) {
            this(null, namePostfix);
        }

        /**
         * The postfix is appended to the modifier name and to all three parameter names, so a
         * syntax holding two names, with postfixes "" and "2", keeps their parameters apart. The
         * same adviser completes every form.
         */
        public DataspaceName(CompletionAdviser<?> nameCompletionAdviser, String namePostfix) {
            super("DATASPACE_NAME_CHOICE" + namePostfix);

            addParameter(new IdentifierParameter("DataspaceName" + namePostfix).setCompletionAdviser(nameCompletionAdviser));
            addParameter(new StringParameter("DataspaceNameInBrackets" + namePostfix, '[', ']').setCompletionAdviser(nameCompletionAdviser));
            addParameter(new StringParameter("DataspaceNameQuoted" + namePostfix, '"', '"').setCompletionAdviser(nameCompletionAdviser));
            setSyntaxHint(SyntaxHint.SPACE);
            setCompactSyntax("<DataspaceName>");
        }

        public static String getDataspaceName(DSLStatement statement) {
            return getDataspaceName(statement, "");
        }

        /**
         * Checks the identifier first, then the bracketed form, and otherwise returns the quoted
         * parameter's value without checking its presence. The postfix must match the one used at
         * construction.
         */
        public static String getDataspaceName(DSLStatement statement, String namePostfix) {
            return (statement.getParameter("DataspaceName" + namePostfix).isPresent()) ?
                    statement.getParameter("DataspaceName" + namePostfix).getValue() : (statement.getParameter("DataspaceNameInBrackets" + namePostfix).isPresent() ?
                    statement.getParameter("DataspaceNameInBrackets" + namePostfix).getValue() :
                    statement.getParameter("DataspaceNameQuoted" + namePostfix).getValue());
        }

        @Override
        public TrieNode buildTrie(TrieNode node) {
            // Only the first alternative, the identifier parameter, is used to build the trie, so
            // the bracketed and quoted forms are not added to it.
            return modifiers.get(0).buildTrie(node);//quick path, IDENTIFIER is simplest alternative
        }
    }

    protected AbstractDataspaceOperation() {
        super(false, false);
    }

    /**
     * isAdministrative is forwarded to the base; check dataspace passes true.
     */
    protected AbstractDataspaceOperation(boolean isAdministrative) {
        super(isAdministrative, false);
    }

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.dataspace);
    }

}
