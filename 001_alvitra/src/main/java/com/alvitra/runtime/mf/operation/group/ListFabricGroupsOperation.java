/*
 * Handles "list fabric groups", which takes no parameters. invoke reads every group from the group
 * manager, sorts them, and emits one row per group with its name, its description and its member
 * count.
 */
package com.alvitra.runtime.mf.operation.group;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Collections;
import java.util.List;

public class ListFabricGroupsOperation extends AbstractGroupOperation {

    private static final String NAME = "list fabric groups";

    public ListFabricGroupsOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST FABRIC GROUPS");
        syntax.setDescription("Returns a list of all fabric groups in the sysplex.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Nothing is parsed from the statement; the Definition carries only the operation name.
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());

        List<FabricGroup> groups = callable.getGroupManager().getGroups();
        // Collections.sort uses FabricGroup's natural ordering and sorts the returned list in
        // place, so that list must be modifiable.
        Collections.sort(groups);

        for (FabricGroup group : groups) {
            // Values follow the column order of createResultDescriptor; Members holds a count, not
            // names.
            result.addToRowSet(new Object[] {
                    group.getName(),
                    group.getDescription(),
                    group.getMembers().size()
            });
        }

        return new SLResponse(result);
    }

    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Name");
        addColumn(result, "Description");
        addColumn(result, "Members");
        return result;
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super(NAME);
        }
    }
}
