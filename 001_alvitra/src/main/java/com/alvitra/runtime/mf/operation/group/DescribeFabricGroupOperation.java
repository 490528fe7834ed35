/*
 * Handles "describe fabric group <name>" with an optional COMPONENTS or CONSUMERS word.
 * convertDslToSl turns the parsed statement into a Definition that holds the group name and two
 * flags. invoke looks the group up through the group manager and builds a RowSet whose shape
 * depends on those flags. Component and consumer tables reuse the column layout and row filling of
 * ListComponentsOperation and ListConsumersOperation. With neither flag, a two-column
 * property/value table is built. Name completion offers every group name the group manager lists.
 */
package com.alvitra.runtime.mf.operation.group;

import com.alvitra.runtime.mf.operation.moderator.ListComponentsOperation;
import com.alvitra.runtime.mf.operation.moderator.ListConsumersOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public class DescribeFabricGroupOperation extends AbstractGroupOperation {

    private static final String NAME = "describe fabric group";

    public DescribeFabricGroupOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE FABRIC GROUP");
        // The choice is optional; when it is omitted both flags stay false and createResult builds
        // the property/value table.
        syntax.setPredicate(new ChoiceModifier()
                .addPossibleValue("COMPONENTS")
                .addPossibleValue("CONSUMERS")
                .setRequired(false)
        );
        // The identifier is read back by the name "GroupName" in convertDslToSl, so the two names
        // must stay identical.
        syntax.setSubject(new Subject("").addParameter(new IdentifierParameter("GroupName")));
        syntax.setDescription("Shows information about the specified fabric group.");
        syntax.setExamples("describe fabric group ExampleGroup");
        syntax.addCompletionCommand("list fabric groups");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Each flag records whether its choice word appeared; for example "describe fabric group G
        // components" gives needComponents true and needConsumers false.
        return new DescribeFabricGroupOperation.Definition(statement.getParameter("GroupName").getValue(),
                statement.existsValue("COMPONENTS"),
                statement.existsValue("CONSUMERS")
        );
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        completions.addAll(callable.getGroupManager().listGroups());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The cast assumes the statement was produced by this operation's convertDslToSl.
        FabricGroup group = callable.getGroupManager().lookupGroup(((Definition)statement).groupName);

        // An unknown group name gives an unsuccessful response carrying a message rather than an
        // exception.
        return group != null ? new SLResponse(createResult(session, group, ((Definition)statement))) :
                new SLResponse("Group not found.", false);
    }

    RowSet createResult(MFSession session, FabricGroup group, Definition definition) throws Exception {
        RowSet result;

        // Components are checked first, so if both flags were set the component table would win
        // and consumers would be ignored.
        if (definition.needComponents)  {
            result = new RowSet(createResultDescriptorForComponents());
            addComponent(session, group.getMembers(), result);
        } else if (definition.needConsumers)  {
            result = new RowSet(createResultDescriptorForConsumers());
            // Consumers are fetched from the moderator by group name, not read from the group
            // object.
            addConsumers(callable.getModerator().getEventConsumers(group.getName()), session, result);
        } else {
            result = new RowSet(createResultDescriptor());
            result.addToRowSet(new Object[]{"Name", group.getName()});
            result.addToRowSet(new Object[]{"Description", skipNull(group.getDescription())});
            // The member listing goes into a single Value cell of the Members row.
            result.addToRowSet(new Object[]{"Members", group.listMembers()});
        }

        return result;
    }

    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Property");
        addColumn(result, "Value");
        return result;
    }

    /**
     * Overridable layout; it has to agree with the rows that addComponent writes.
     */
    protected RowMetaData createResultDescriptorForComponents() {
        return ListComponentsOperation.createResultDescriptor();
    }

    protected void addComponent(MFSession session, List<ComponentReference> components, RowSet result) throws Exception {
        ListComponentsOperation.addComponents(session, components, false, null, result);
    }

    protected static RowMetaData createResultDescriptorForConsumers() {
        return ListConsumersOperation.createResultDescriptor();
    }

    /**
     * Delegates to ListConsumersOperation so these rows match that operation's column layout.
     */
    protected void addConsumers(List<EventConsumerReference> consumers, MFSession session, RowSet result) throws Exception {
        ListConsumersOperation.addConsumers(consumers, null, session, callable.getModerator(), result);
    }


    /**
     * Parsed form of the statement; with the one-argument constructor both flags default to false.
     */
    public static class Definition extends AbstractSLStatement {
        private String groupName;
        private boolean needComponents;
        private boolean needConsumers;

        public Definition(String groupName) {
            super(NAME);
            this.groupName = groupName;
        }

        public Definition(String groupName, boolean needComponents, boolean needConsumers) {
            this(groupName);
            this.needComponents = needComponents;
            this.needConsumers = needConsumers;
        }

        public String getGroupName() {
            return groupName;
        }

        public boolean needComponents() {
            return needComponents;
        }

        public boolean needConsumers() {
            return needConsumers;
        }

    }

}
