/*
 * Defines what every operation exposes: a name with alias and hidden alias, per-session tags,
 * descriptive text and visibility, and two parallel execution paths. Text becomes an SLStatement
 * through parse and runs through the timed invoke, or becomes a DSLStatement through parseDsl and
 * runs through the DSL invoke; both parsers report bad input with ParsingException. activate binds
 * the operation to a callable of its type parameter, and completeDsl receives partial text along
 * with a mutable suggestion group.
 */
package com.alvitra.sdo.operation;

import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.SuggestionGroup;

import java.util.Set;

public interface Operation<T extends SLCallable> {

    String getName();

    String getAlias();

    String getHiddenAlias();

    Set<String> getTags(MFSession session);

    void addTag(String tag);

    String getDescription(MFSession session);

    String getSyntax(MFSession session);

    DSLStatementSyntax getDSLSyntax();

    String getSyntaxDescription(MFSession session);

    String getExamples(MFSession session);

    String getInitialVersion();

    String getStatus();

    boolean isVisible(MFSession session);

    boolean isVisible(MFSession session, SLStatement statement);

    boolean isVisibleForExecution(MFSession session);

    boolean isExportable();

    void activate(T callable);

    SLStatement parse(String statement, MFSession session) throws ParsingException;

    DSLStatement parseDsl(String statement, MFSession session) throws ParsingException;

    DSLStatement parseDsl(String statement) throws ParsingException;

    SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception;

    SLResponse invoke(DSLStatement statement, MFSession session) throws Exception;

    DSLCompletion completeDsl(String statement, MFSession session, SuggestionGroup mutableSuggestionGroup);
}
