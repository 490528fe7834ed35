/*
 * Answers HELP by combining local tool help, console help and, when connected, the session's help.
 * Disconnected tools use only local help. An anonymous login reports "create user" without asking
 * the session. Otherwise HELP ALL starts from local help and merges it into the session's answer,
 * while a specific help request asks the session first and then falls back to or merges in local
 * help. An OK HelpSLResponse is finally converted for the user, with a hint text appended.
 */
package com.alvitra.tools.slang;

import com.alvitra.ds.info.HelpRegistry;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.HelpDSLOperation;

import java.util.Collections;
import java.util.HashSet;

class SLANGToolHelpOperation extends HelpDSLOperation<SLANGTool> {

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        Definition definition = (Definition)statement;

        // Session request should be handled slightly differently from the standard version,
        // if tool is not connected.

        SLResponse response = null;

        // Without a connection the session is never queried; only local and console help are used.
        if (!callable.isConnected()) {
            response = internalInvoke(definition, session);
        } else if (callable.isAnonymous()) {
            // on anonymous login we need item CREATE USER reported
            // it should be reported by both HELP ALL and HELP CREATE USER
            // but should not count in session counters for context

            if (definition.isHelpByOperationName()) {
                // For an anonymous login, help on a named operation is answered locally.
                response = internalInvoke(definition, session);
            } else if (definition.isHelpAll()) {
                // For HELP ALL, "create user" is moved from the session operations into the
                // context operations, so it is listed but not counted with the session operations.
                response = internalInvoke(definition, session);

                ((HelpSLResponse)response).getSessionOperations().remove("create user");
                ((HelpSLResponse)response).setContextOperations(new HashSet<>(Collections.singletonList("create user")));
            } else {
                // Any other anonymous help request gets a response built solely from the single
                // name "create user".
                response = new HelpSLResponse(new HashSet<>(Collections.singletonList("create user")));
            }
        } else {
            // performing regular help processing

            if (definition.isHelpAll()) {
                // HELP ALL callable properties should be included in the help list

                response = internalInvoke(definition, session);
                // If local HELP ALL fails, the session's response replaces it entirely.
                if (!response.isOK()) {
                    response = callable.invokeSessionRequest(definition.getScript());
                } else if (response instanceof HelpSLResponse) {
                    // When the session answer is an OK HelpSLResponse, the local session
                    // operations are added to it (or become its set when it has none), and the
                    // local console operations are copied over. Otherwise the local response
                    // stays.
                    SLResponse sessionResponse = callable.invokeSessionRequest(definition.getScript());

                    if (sessionResponse instanceof HelpSLResponse && sessionResponse.isOK()) {
                        // Merge local operations into session response
                        if (((HelpSLResponse) sessionResponse).getSessionOperations() != null) {
                            ((HelpSLResponse) sessionResponse).getSessionOperations().addAll(((HelpSLResponse) response).getSessionOperations());
                        }
                        else
                            ((HelpSLResponse) sessionResponse).setSessionOperations(((HelpSLResponse) response).getSessionOperations());
                        ((HelpSLResponse) sessionResponse).setConsoleOperations(((HelpSLResponse) response).getConsoleOperations());
                        response = sessionResponse;
                    } else if (response instanceof HelpSLResponse) {
                        // leave the local response
                    } else {
                        response = sessionResponse;
                    }
                }
            } else {
                // session help is supplemented with local help if not found

                response = callable.invokeSessionRequest(definition.getScript());
                // The session answer is accepted when it is OK and either has text or the request
                // is not by operation name. Example: "help connect" returning OK with null text
                // falls through to local help.
                if ((response.getText() != null || !definition.isHelpByOperationName()) && response.isOK()) {
                    // OK
                } else {
                    SLResponse localResponse = internalInvoke(definition, session);

                    // When both answers are OK HelpSLResponses, local operations are merged into
                    // the session answer. Otherwise the local answer is used only if it is OK, and
                    // if not, the session answer is kept.
                    if (response instanceof HelpSLResponse && localResponse instanceof HelpSLResponse &&
                            localResponse.isOK() && response.isOK()) {
                        if (((HelpSLResponse)response).getSessionOperations() != null) {
                            ((HelpSLResponse) response).getSessionOperations().addAll(((HelpSLResponse) localResponse).getSessionOperations());
                        }
                        else
                            ((HelpSLResponse) response).setSessionOperations(((HelpSLResponse) localResponse).getSessionOperations());
                        ((HelpSLResponse) response).setConsoleOperations(((HelpSLResponse) localResponse).getConsoleOperations());
                    } else if (localResponse.isOK()) {
                        response = localResponse;
                    }
                }
            }
        }

        // build final response

        if (response instanceof HelpSLResponse && response.isOK()) {
            // Only OK HelpSLResponse results reach this conversion; other responses are returned
            // as they are.
            response = ((HelpSLResponse)response).convertToUserResponse();
            String help = "";

            // Example: "help connect" on a native console gets "Use '? all' or 'help console' to
            // see additional commands."; HELP ALL gets no hint.
            if (!definition.isHelpAll())
                help = "Use '? all'" + (callable.isNativeConsole() ? " or 'help console'" : "") + " to see additional commands." ;

            // addModuleHelp is skipped for HELP ALL, so the analyze text only follows a specific
            // help request.
            if (!definition.isHelpAll())
                help = addModuleHelp(help, definition.getOperationName());

            // For HELP ALL the help string stays empty, so the response text is left untouched.
            if (help != null && help.length() > 0) {
                response.setText(help);
            }
        }

        return response;
    }

    /**
     * Appends the analyze module help only when the operation name equals "analyze" ignoring case;
     * a null name returns the hint unchanged.
     */
    private String addModuleHelp(String help, String operationName) {
        // Adding module-specific help for analyze command
        if (operationName != null && operationName.equalsIgnoreCase("analyze"))
            help += "\n\n" + HelpRegistry.ANALYZE_MODULE_SLANG_HELP;

        return help;
    }

    @Override
    protected SLResponse internalInvoke(Definition definition, MFSession session) throws Exception {
        // The base local help comes first; console operations are then attached to it when it is a
        // HelpSLResponse.
        SLResponse response = super.internalInvoke(definition, session);

        if (response instanceof HelpSLResponse) {
            SLResponse consoleResponse = null;
            // HELP ALL asks "help console" and named help asks "help console <name>". Any other
            // request leaves consoleResponse null, so console operations are not set.
            if (definition.isHelpAll())
                consoleResponse = callable.invokeConsoleCommand("help console");
            else if (definition.isHelpByOperationName())
                consoleResponse = callable.invokeConsoleCommand("help console " + definition.getOperationName());
            // The instanceof check is false for null, so the console operations are only copied
            // when the console returned a help response.
            if (consoleResponse instanceof HelpSLResponse)
                ((HelpSLResponse) response).setConsoleOperations(((HelpSLResponse)consoleResponse).getConsoleOperations());
        }

        return response;
    }

}
