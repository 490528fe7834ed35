/*
 * Base for help operations. It turns a parsed help command into a Definition statement that names
 * the requested operation, with flags for listing all, syntax-only output and complex responses.
 * convert decides whether the caller receives the full HelpSLResponse or its user form, and
 * subclasses carry out the actual lookup.
 */
package com.alvitra.slex;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.HelpDSLOperation;

import java.util.Set;

/**
 * <p>
 * Abstract help operation. Sets up the definition and converts help responses.
 */
public abstract class HelpOperation<T extends SLCallable> extends HelpDSLOperation<T>
{
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // ALL takes precedence: the statement becomes Definition("ALL") and any SYNTAX modifier is
        // dropped; otherwise the value of the operation parameter names the target.
        if (statement.existsModifier("ALL"))
        {
            return new Definition(
                    "ALL");
        }
        Definition result = new Definition(
                statement.getParameter("operation").getValue());
        result.setSyntaxOnly(statement.existsModifier("SYNTAX"));
        return result;
    }

    /**
     * Session and pattern are not used here; the given set of names is wrapped as it is.
     */
    protected SLResponse invokeHelpWithoutParameters(boolean isComplex, Set<String> operations,
            MFSession session, String pattern)
    {
        return convert(
                isComplex,
                new HelpSLResponse(
                        operations));
    }

    protected static SLResponse convert(boolean isComplex, HelpSLResponse response)
    {
        // A complex caller keeps the structured response; otherwise it is converted with
        // convertToUserResponse.
        return isComplex ? response : response.convertToUserResponse();
    }

    public static class Definition extends AbstractSLStatement
    {
        private String operationName = null;
        private boolean isComplex = false;
        private boolean syntaxOnly = false;

        public Definition(String operationName)
        {
            super(
                    "help");
            this.operationName = operationName;
        }

        /**
         * The only constructor that sets isComplex directly; otherwise setComplex can raise it
         * later, and nothing here lowers it.
         */
        public Definition(String operationName, boolean isComplex)
        {
            super(
                    "help");
            this.operationName = operationName;
            this.isComplex = isComplex;
        }

        public String getOperationName()
        {
            return operationName;
        }

        public boolean isComplex()
        {
            return isComplex;
        }

        public void setComplex()
        {
            isComplex = true;
        }

        public boolean isSyntaxOnly()
        {
            return syntaxOnly;
        }

        public void setSyntaxOnly(boolean syntaxOnly)
        {
            this.syntaxOnly = syntaxOnly;
        }

        /**
         * Names are compared ignoring case: Definition("all") counts as both a list and an all
         * request, while Definition(null) is a list but not all.
         */
        public boolean isList()
        {
            return operationName == null || operationName.equalsIgnoreCase("ALL");
        }

        public boolean isAll()
        {
            return operationName != null && operationName.equalsIgnoreCase("ALL");
        }

    }
}
