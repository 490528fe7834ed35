/*
 * Contract for a source of DSL operations: name lookup and listing, session-filtered visibility,
 * registration and activation against a callable, and two execution paths, one for SL statements
 * and one for DSL statements. As a Completer, each provider also supplies completions.
 */
package com.alvitra.slex;

import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.tools.console.autocompletion.Completer;

import java.util.Set;

/**
 * Provider of DSL operations. Extends the Completer interface, so it performs
 * completions as well as parsing and invocation of operations.
 */

public interface DSLProvider<T extends SLCallable> extends Completer
{
    String getName();

    // Intrinsic Operations
    Operation<T> lookupOperation(String name);

    Operation<T> lookupMoreSuitableOperation(String name);

    boolean hasOperation(String name);

    /**
     * AbstractLexiconProcessor passes null here to get every operation name it maps, and a pattern
     * when listing.
     */
    Set<String> listOperations(String name);

    Set<String> listOperationsByTag(String tag, MFSession session);

    Set<String> listTags(MFSession session);

    Operation<T> getVisibleOperation(String name, MFSession session);

    Operation<T> getVisibleOperation(SLStatement operation, MFSession session);

    boolean hasVisibleOperation(String name, MFSession session);

    Set<String> listVisibleOperations(MFSession session, String name);

    /**
     * AbstractLexiconProcessor activates its system provider with the processor itself as the
     * callable.
     */
    void activate(T callable);

    void registerOperation(Operation<T> operation);

    // Parsing and Invocation
    SLStatement parse(String operation, MFSession session) throws ParsingException;

    /**
     * The lexicon processor calls this once the statement's trimmed name maps to this provider; it
     * treats a null result from parse as text this provider does not recognize.
     */
    SLResponse invoke(SLStatement operation, MFSession session, long timeout);

    // DSL Operations 
    DSLStatement parseDsl(String command, MFSession session) throws ParsingException;

    SLResponse invoke(DSLStatement statement, MFSession session);
}
