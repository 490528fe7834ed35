/*
 * Defines a session operation that lists the operations carrying a given search tag. The
 * constructor builds its grammar: action words, the alias "#", one expression parameter named tag,
 * and "list search tags" as a completion command. A parsed query becomes a Definition, and
 * internalInvoke asks the provider for matching operation names and returns them as a one-column
 * row set. The helpers merge two such responses into a sorted union, and they also turn a response
 * into completion commands.
 */
package com.alvitra.slex.lang;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class DescribeSearchTagOperation<T extends SLCallable> extends AbstractDSLOperation<T> {
    protected static final String NAME = "describe search tag";

    public DescribeSearchTagOperation() {
        createDSLSyntax(NAME);
        this.syntax.setAction("DESCRIBE SEARCH TAG");
        this.syntax.setAlias("#");
        this.syntax.addActionParameter(new ExpressionParameter("tag"));
        this.syntax.addCompletionCommand("list search tags");
        this.syntax.setDescription("Shows all operations with the specified search tag that are available in the current context.\n");
        this.syntax.addTag(OperationTag.session);
    }

    @Override
    public boolean isVisible(MFSession session) {
        return true;
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement query) throws ParsingException {
        // Keeps only the value of the tag parameter; everything else in the parsed query is
        // discarded.
        return new Definition(query.getParameter("tag").getValue());
    }

    protected SLResponse internalInvoke(SLStatement query, MFSession session) throws Exception {
        // The column header contains the tag, for example "Commands with 'admin' tag".
        RowSet result = new RowSet(createResultDescriptor(((Definition)query).tag));

        for (String name : this.provider.listOperationsByTag(((Definition)query).tag, session))
            result.addToRowSet(new String[]{name});

        return new SLResponse(result);
    }

    protected static RowMetaData createResultDescriptor(String tagName) {
        RowMetaData descriptor = new RowMetaData();
        addColumn(descriptor, "Commands with '" + tagName + "' tag");
        return descriptor;
    }

    /**
     * Both responses are read through their first column into a TreeSet, so the merged result is
     * sorted and free of duplicates. A name that fails to be added with an SQLException is
     * skipped.
     */
    protected SLResponse mergeResponses(SLResponse leftResponse, SLResponse rightResponse, String tagName) {
        Set<String> names = new TreeSet<String>();
        addColumnsToSet(names, leftResponse);
        addColumnsToSet(names, rightResponse);

        RowSet result = new RowSet(createResultDescriptor(tagName));

        for (String name : names) {
            try {
                result.addToRowSet(new String[]{name});
            }
            catch (SQLException e) {
                // ignore
            }
        }

        return new SLResponse(result);
    }

    protected void addColumnsToSet(Set<String> names, SLResponse response) {
        // A missing response or row set contributes nothing. If reading fails, the error is logged
        // and the names already read are kept.
        if (response == null || response.getRowSet() == null)
            return;
        RowSet result = response.getRowSet();
        try {
            result.beforeFirst();
            while (result.next()) {
                names.add(result.getString(1));
            }
        }
        catch (Exception ex) {
            Trace.logException(this, ex, false);
        }
    }

    @Override
    protected void doInternalParseCompletionResponse(SLResponse response, List<String> commands) {
        RowSet result = response.getRowSet();
        try {
            // The cursor is reset first, so the row set can be read even if it was already read
            // before.
            result.beforeFirst();
            while (result.next()) {
                commands.add(result.getString(1));
            }
        }
        catch (Exception ex) {
            Trace.logException(this, ex, false);
        }
        // The whole list is sorted, including any entries the caller added before this call.
        Collections.sort(commands);
    }

    static public class Definition extends AbstractSLStatement {
        String tag;

        Definition(String tag) {
            super(NAME);
            this.tag = tag;
        }

        public String getTag() {
            return this.tag;
        }

        public String getScript() {
            // Produces the operation name followed by the tag, for example "describe search tag
            // admin".
            return getName() + " " + this.tag;
        }
    }
}
