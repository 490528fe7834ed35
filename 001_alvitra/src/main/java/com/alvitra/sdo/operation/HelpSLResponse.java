/*
 * Holds operation names in four categories (context, foreign, session, console), plus optional
 * description and other text, and turns them into a table. convertToUserResponse adds up a rank
 * for each non-null category to get a type code. From that code, createResultDescriptor builds the
 * matching columns, fillOperations fills one column per set, and the row set is wrapped in a plain
 * SLResponse. Foreign operations never change the type code; they add a column beside the context
 * column only when present. Subclasses can override the context and foreign column names and the
 * way those sets are gathered.
 */
package com.alvitra.sdo.operation;

import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class HelpSLResponse extends SLResponse {
    public final static String EVENT_ID = "e.sys.sl.HelpResponse";

    protected Set<String> contextOperations;
    protected Set<String> foreignOperations;
    protected Set<String> sessionOperations; // Session Commands
    protected Set<String> consoleOperations; // Console Commands
    protected String description;
    protected String otherInfo; // Other Info

    /**
     * Each category owns its own decimal digit, so the sum of the ranks of the non-null sets names
     * the exact combination: context and session set gives 1 + 10 = 11, which is CONTEXT_SESSION.
     */
    private final static int CONTEXT = 1;
    private final static int SESSION = 10;
    private final static int CONSOLE = 100;

    private final static int CONTEXT_SESSION = CONTEXT + SESSION;
    private final static int SESSION_CONSOLE = SESSION + CONSOLE;
    private final static int ALL = CONTEXT + SESSION + CONSOLE;

    public HelpSLResponse() {
    }

    public HelpSLResponse(final Set<String> contextOperations) {
        this.contextOperations = contextOperations;
    }

    public HelpSLResponse(final Set<String> contextOperations, final Set<String> foreignOperations) {
        this(contextOperations);
        this.foreignOperations = foreignOperations;
    }

    public HelpSLResponse(final Set<String> contextOperations, final Set<String> foreignOperations, final Set<String> sessionOperations) {
        this(contextOperations, foreignOperations);
        this.sessionOperations = sessionOperations;
    }

    /**
     * Copies references, not contents, so the new response shares the same Set objects with the
     * source.
     */
    public HelpSLResponse(final HelpSLResponse response) {
        this.contextOperations = response.contextOperations;
        this.foreignOperations = response.foreignOperations;
        this.sessionOperations = response.sessionOperations;
        this.consoleOperations = response.consoleOperations;
        this.description = response.description;
        this.otherInfo = response.otherInfo;
    }

    public HelpSLResponse(String text, String description, String otherInfo) {
        super(text);
        this.description = description;
        this.otherInfo = otherInfo;
    }

    public HelpSLResponse(String text, boolean isOK) {
        super(text, isOK);
    }

    public Set<String> getContextOperations() {
        return contextOperations;
    }

    public HelpSLResponse setContextOperations(final Set<String> contextOperations) {
        this.contextOperations = contextOperations;
        return this;
    }

    public Set<String> getForeignOperations() {
        return foreignOperations;
    }

    public HelpSLResponse setForeignOperations(final Set<String> foreignOperations) {
        this.foreignOperations = foreignOperations;
        return this;
    }

    public Set<String> getSessionOperations() {
        return sessionOperations;
    }

    public HelpSLResponse setSessionOperations(final Set<String> sessionOperations) {
        this.sessionOperations = sessionOperations;
        return this;
    }

    public Set<String> getConsoleOperations() {
        return consoleOperations;
    }

    public HelpSLResponse setConsoleOperations(Set<String> consoleOperations) {
        this.consoleOperations = consoleOperations;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public String getOtherInfo() {
        return otherInfo;
    }


    @Override
    public String getEventId() {
        return HelpSLResponse.EVENT_ID;
    }

    /**
     * Foreign operations add nothing to this code, so they show up only in cases that include the
     * context column.
     */
    private int getResponseType() {
        return getRank(contextOperations, CONTEXT) +
                getRank(sessionOperations, SESSION) +
                getRank(consoleOperations, CONSOLE);
    }

    private int getRank(Set<String> operations, int rank) {
        return operations != null ? rank : 0;
    }

    /**
     * Returns this unchanged when no category is set; otherwise it returns a new SLResponse around
     * a row set, and the description and other info are not passed into it.
     */
    public SLResponse convertToUserResponse() {
        if (contextOperations == null &&
                foreignOperations == null &&
                sessionOperations == null &&
                consoleOperations == null) {
            return this;
        }

        int responseType = getResponseType();
        // Columns and row data must follow the same order: context, foreign if present, session,
        // console. The descriptor switch and the fill switch below handle the same cases in that
        // order to keep them aligned.
        RowMetaData descriptor = createResultDescriptor(responseType);
        RowSet rowSet = new RowSet(descriptor);

        // If only foreign operations are set, the code is 0, no case matches, and the returned row
        // set has no columns and no rows.
        switch (responseType) {
            case CONTEXT: {
                fillOperations(rowSet, getAllContextAndForeignOperations());
                break;
            }
            case SESSION: {
                fillOperations(rowSet, getList(sessionOperations));
                break;
            }
            case CONTEXT_SESSION: {
                fillOperations(rowSet, getList(getAllContextAndForeignOperations(), sessionOperations));
                break;
            }
            case CONSOLE: {
                fillOperations(rowSet, getList(consoleOperations));
                break;
            }
            case SESSION_CONSOLE: {
                fillOperations(rowSet, getList(sessionOperations, consoleOperations));
                break;
            }
            case ALL: {
                fillOperations(rowSet, getList(getAllContextAndForeignOperations(), sessionOperations, consoleOperations));
                break;
            }
        }


        return new SLResponse(rowSet);
    }

    protected RowMetaData createResultDescriptor(int responseType) {
        RowMetaData descriptor = new RowMetaData();

        switch (responseType) {
            case CONTEXT: {
                addContextAndForeignColumn(descriptor);
                break;
            }
            case SESSION: {
                addSessionColumn(descriptor);
                break;
            }
            case CONTEXT_SESSION: {
                addContextAndForeignColumn(descriptor);
                addSessionColumn(descriptor);
                break;
            }
            case CONSOLE: {
                addConsoleColumn(descriptor);
                break;
            }
            case SESSION_CONSOLE: {
                addSessionColumn(descriptor);
                addConsoleColumn(descriptor);
                break;
            }
            case ALL: {
                addContextAndForeignColumn(descriptor);
                addSessionColumn(descriptor);
                addConsoleColumn(descriptor);
                break;
            }
        }

        return descriptor;
    }

    protected void addContextAndForeignColumn(RowMetaData descriptor) {
        addContextColumn(descriptor);
        addForeignColumn(descriptor);
    }

    protected void addContextColumn(RowMetaData descriptor) {
        descriptor.addColumn(getContextColumnName(), SQLType.STRING);
    }

    /**
     * Overridable so a subclass can relabel the first column; the foreign column name below works
     * the same way.
     */
    protected String getContextColumnName() {
        return "Server Commands";
    }

    protected void addForeignColumn(RowMetaData descriptor) {
        // Mirrors getAllForeignOperations returning null, so the foreign column exists exactly
        // when its data set is appended.
        if (foreignOperations != null) {
            descriptor.addColumn(getForeignColumnName(), SQLType.STRING);
        }
    }

    protected String getForeignColumnName() {
        return "Runtime Commands";
    }

    private void addSessionColumn(RowMetaData descriptor) {
        descriptor.addColumn("Session Commands", SQLType.STRING);
    }

    private void addConsoleColumn(RowMetaData descriptor) {
        descriptor.addColumn("Console Commands", SQLType.STRING);
    }

    /**
     * Starts from the list given by getAllContextOperations and appends foreign sets to it, and
     * getList may append more later, so an override must return a new modifiable list on each
     * call.
     */
    protected List<Set<String>> getAllContextAndForeignOperations() {
        List<Set<String>> result = getAllContextOperations();

        List<Set<String>> allForeignOperations = getAllForeignOperations();
        if (allForeignOperations != null) {
            result.addAll(allForeignOperations);
        }

        return result;
    }

    protected List<Set<String>> getAllContextOperations() {
        return getList(contextOperations);
    }

    protected List<Set<String>> getAllForeignOperations() {
        return foreignOperations != null ? getList(foreignOperations) : null;
    }

    /**
     * Collects the given sets in argument order into a new modifiable list; a null set is added as
     * a null entry, so callers pass only sets the current type code proves non-null.
     */
    protected static List<Set<String>> getList(Set<String>... operations) {
        List<Set<String>> result = new ArrayList<>();
        Collections.addAll(result, operations);
        return result;
    }

    /**
     * Appends to the supplied list and returns that same list, creating one only when null; for
     * ALL the result is context, foreign if any, session, console.
     */
    protected static List<Set<String>> getList(List<Set<String>> result, Set<String>... operations) {
        if (result == null) {
            result = new ArrayList<>();
        }

        Collections.addAll(result, operations);
        return result;
    }

    /**
     * Lays the sets side by side as columns: the row count is the largest set size, and shorter
     * columns are padded with empty strings. With sets {a,b,c} and {x}, the rows are [a,x],
     * [b,""], [c,""].
     */
    private static void fillOperations(RowSet rowSet, List<Set<String>> operations) {
        final List<Iterator<String>> iters = operations.stream()
                .map(Set::iterator)
                .collect(Collectors.toList());

        // Every switch case passes at least one set, which the max needs in order to hold a value.
        int nOperations = operations.stream()
                .map(Set::size)
                .max(Integer::compare).get();

        for (int i = 0; i < nOperations; i++) {
            List<String> row = new ArrayList<>();
            for (int ii = 0; ii < operations.size(); ii++) {
                // next() is called only while i is below that set's size, so no iterator is
                // advanced past its end; values appear in each set's own iteration order.
                row.add(i < operations.get(ii).size() ? iters.get(ii).next() : "");
            }

            rowSet.addRow(row.toArray());
        }
    }
}
