package com.alvitra.slex.system;

import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.lang.HelpDSLOperation;

import java.util.Set;

/**
 * The operation for extracting help messages from the server.
 */
public class SystemHelpOperation extends HelpOperation<SemanticLexiconProcessor> {

    @Override
    public SLResponse invoke(SLStatement request, MFSession session, long timeout) throws Exception {
        // The cast assumes the request was parsed by this help operation.
        final Definition definition = (Definition) request;
        // A list request ignores any name and returns every visible operation plus every foreign
        // one, since the pattern is null.
        if (definition.isList()) {
            // list operations
            return invokeHelpWithoutParameters(definition.isComplex(),
                    callable.listVisibleOperations(session, null), session, null);
        }
        // An exact name match wins over pattern search; native operations are tried before foreign
        // ones.
        Operation op = getOperation(definition, session);
        if (op != null) { // operation found
            // Syntax-only mode shows just the syntax; otherwise full help is built with the
            // session.
            return definition.isSyntaxOnly() ?
                    HelpDSLOperation.internalInvokeHelpForOperationSyntax(definition.getOperationName(), op) :
                    HelpDSLOperation.internalInvokeHelpForOperation(
                            definition.getOperationName(), op, session);
        }
        // No exact match, so the name is reused as a search pattern.
        return invokeHelpWithPattern(definition, session);
    }


    /**
     * Creates an appropriate SLResponse for help from the given context operations and the foreign operations
     * matching the pattern, converted for complex or simple mode.
     *
     * @param complex a boolean value indicating whether the command (and response) is for complex or simple mode.
     * @param context a set of context operations.
     * @param session the session object for related information.
     * @param pattern the given pattern string (can be null), used to list the foreign operations.
     * @return an appropriate SLResponse for help.
     */
    @Override
    protected SLResponse invokeHelpWithoutParameters(boolean complex, Set<String> context, MFSession session,
                                                     String pattern) {
        // Foreign operations are matched with the same pattern as the context set; a null pattern
        // lists them all.
        return convert(complex, createSLResponse(context, callable.listForeignOperations(session, pattern)));
    }

    /**
     * Gets an {@link Operation} object for a SLStatement Definition and a session. The native (visible)
     * operation is tried first, then the foreign one.
     *
     * @param definition the SLStatement definition.
     * @param session the session that ran the command.
     * @return the Operation if found or null if not found.
     * @throws Exception if an error occurs while getting the operation.
     */
    protected Operation getOperation(Definition definition, MFSession session) throws Exception {
        Operation op = getNativeOperation(definition, session);
        // A native operation shadows a foreign one with the same name.
        return op != null ? op : getForeignOperation(definition, session);
    }

    protected Operation getNativeOperation(Definition definition, MFSession session) {
        return callable.getVisibleOperation(definition.getOperationName(), session);
    }

    protected Operation getForeignOperation(Definition definition, MFSession session) {
        return callable.getForeignOperation(definition.getOperationName(), session);
    }

    /**
     * Invokes the help command using the operation name of the definition as a pattern.
     *
     * @param definition the SLStatement definition holding the pattern and the complex flag.
     * @param session the session object that would indicate the session's related information.
     * @return the SLResponse for operation(s) matching the pattern if found or the one from
     * {@link #getHelpNotAvailableResponse} if not.
     */
    protected SLResponse invokeHelpWithPattern(Definition definition, MFSession session) {
        // The operation name serves as the pattern for both visible and foreign lookups.
        String pattern = definition.getOperationName();
        SLResponse response = invokeHelpWithoutParameters(definition.isComplex(),
                callable.listVisibleOperations(session, pattern), session, pattern);
        // Subclasses may return a plain row set response from the call above, so both shapes are
        // checked for emptiness.
        boolean empty;
        if (response instanceof HelpSLResponse) {
            empty = isEmpty((HelpSLResponse) response);
        } else {
            empty = (response.getRowSet() == null || response.getRowSet().isEmpty());
        }
        // An empty result becomes the standard "help not available" message instead of an empty
        // listing.
        return empty ? getHelpNotAvailableResponse(pattern) : response;
    }

    /**
     * A help response counts as empty only when all four operation groups are empty.
     */
    protected boolean isEmpty(HelpSLResponse hr) {
        return Utils.isEmpty(hr.getContextOperations())
                && Utils.isEmpty(hr.getForeignOperations())
                && Utils.isEmpty(hr.getSessionOperations())
                && Utils.isEmpty(hr.getConsoleOperations());
    }

    protected HelpSLResponse createSLResponse(Set<String> context) {
        return new HelpSLResponse(context);
    }

    protected HelpSLResponse createSLResponse(Set<String> context, Set<String> foreign) {
        return new HelpSLResponse(context, foreign);
    }

    protected HelpSLResponse createSLResponse(Set<String> context, Set<String> foreign, Set<String> sessionOperations) {
        return new HelpSLResponse(context, foreign, sessionOperations);
    }

    /**
     * Gets an SLResponse with a standard message indicating the help is not available.
     *
     * @param pattern the pattern or name of an operation for help.
     * @return an SLResponse with a given pattern in the message.
     */
    public static SLResponse getHelpNotAvailableResponse(String pattern) {
        // a fixed maximum length 10 for pattern.
        int maxLength = 10;
        // Longer patterns are cut to ten characters plus "...", e.g. "describeSearchTag" shows as
        // "describeSe...". A null pattern throws NullPointerException.
        String name = pattern.length() > maxLength ? pattern.substring(0, maxLength) + "..." : pattern;
        name = "{" + name + "}";
        return new HelpSLResponse("Help not available for " + name + ". "
                + "Check the command or try a different query.", false);
    }

}
