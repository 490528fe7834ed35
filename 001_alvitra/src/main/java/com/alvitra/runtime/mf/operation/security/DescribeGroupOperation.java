/*
 * Implements the "describe group" command. The constructor declares the syntax: a group name
 * followed by at most one of four options (ACL at a dataspace, ownership with an optional node or
 * domain scope, permissions, or members). convertDslToSl packs the parsed values into a
 * Definition. invoke sends that Definition to the node it names, where invokeLocal looks up the
 * group and fills a RowSet. The RowSet's columns come from createResultDescriptor, and each branch
 * of invokeLocal must add rows of the same width.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.security.AccessControlList;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.SecurityManager;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.sql.SQLException;

public class DescribeGroupOperation extends AbstractGroupOperation
{
    private static final String NAME = "describe group";

    public DescribeGroupOperation()
    {
        super(false, true);
        createDSLSyntax(NAME);
        // The option keywords are excluded as group names, so a statement such as "describe group
        // members" is rejected rather than read as a group named MEMBERS.
        syntax.setAction("DESCRIBE GROUP").addActionParameter(new IdentifierParameter("Name")
            .addExclusionValues("ACL", "OWNER", "OWNERSHIP", "PERMISSIONS", "MEMBERS"));

        // ChoiceModifier allows at most one option, and the false argument leaves the whole choice
        // optional. With no option given, the basic property view is produced.
        syntax.addModifier(new ChoiceModifier(false)
                    .addModifier(new Modifier("ACL AT").addParameter(new ExpressionParameter("Dataspace")))
                    .addModifier(new CompoundModifier("UserOwnership")
                        .addModifier(new Modifier("OWNERSHIP").setAlias("OWNER"))
                        .addModifier(new AtNodeOrAtDomainModifier()))
                    .addModifier(new Modifier("PERMISSIONS"))
                    .addModifier(new Modifier("MEMBERS"))
                    .setCompactSyntax("[{acl at <Dataspace> |\n  ownership | owner [{at | @} {node <NodeName> | domain}] |\n  permissions |\n  members}]")
            );
        syntax.setDescription("Shows information about the specified group.");
        syntax.setSyntaxDescription("Optional parameters:\n\n"
                + "   acl at <Dataspace> - Shows Access Control List of the group for the specified dataspace.\n"
                + "                        Parameter 'Dataspace' must have the following format: "
                + "[<NodeName>://]<DataspaceType>.<DataspaceName>" +"\n"
                + "   members            - Shows a list of all members of the group.\n"
                + "   ownership          - Shows all components that are owned by the group in the current node.\n"
                + "      at node <Node>  - Shows all owned components in the specified node.\n"
                + "      at domain       - Shows all owned components in the sysplex.\n"
                + "   permissions        - Shows all access permissions of the group.");
        syntax.setExamples("describe group Group1\n"
                + "describe group Group1 acl at TSPACE.Test\n"
                + "describe group Group1 owner\n"
                + "describe group Group1 ownership at domain\n"
                + "describe group Group1 members\n"
                + "describe group Group1 permissions");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dlStatement) throws ParsingException
    {
        // Dataspace is read only when the ACL AT option supplied it and is null otherwise. The
        // node name comes from the AT NODE / AT DOMAIN part of the ownership option.
        Definition definition = new Definition(dlStatement.getParameter("Name").getValue()
                , getOptionalParameter(dlStatement)
                , dlStatement.existsParameter("Dataspace") ? dlStatement.getParameter("Dataspace").getValue() : null
                , AtNodeOrAtDomainModifier.getValue(dlStatement));
        // The base class parses the dataspace string only after the Definition is fully built, so
        // it can see every field.
        parseDataspaceName(definition);
        return definition;
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long timeoutMs) throws Exception
    {
        // Routes execution by the Definition's node name and passes the statement, session and
        // timeout through to the base class overload.
        return invoke(((Definition)slStatement).getNodeName(), slStatement, session, timeoutMs, true, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference origin, SLStatement slStatement, AbstractMFSession session
                                , long timeoutMs) throws Exception
    {
        Definition definition = (Definition)slStatement;

        SecurityManager securityManager = getSecurityManager(session);
        // A missing group is reported by throwing, so none of the views below is built for an
        // unknown name.
        Group group = securityManager.lookupGroup(definition.getGroupName());
        if (group == null)
            throw new Exception("Group not found.");

        // ACL is handled before any RowSet is made because doInvokeAcl builds its own response
        // from the group name and dataspace.
        if (definition.getParameter() == OptionalParameter.ACL)
            return doInvokeAcl(group.getName().toString(), definition.getDataspace(), timeoutMs);

        // The columns are chosen from the same parameter that picks the branch below. Ownership
        // rows need six values, permissions two, members one and the basic view two.
        RowSet result = new RowSet(createResultDescriptor(definition.getParameter()));
        if (definition.getParameter() == OptionalParameter.OWNERSHIP)
            addOwnership(group.getName().toString(), result);
        else
        if (definition.getParameter() == OptionalParameter.PERMISSIONS)
        {
            AccessControlList permissions = securityManager.getGroupPermissions(group.getName().toString());
            addPermissions(permissions, result);
        }
        else
        if (definition.getParameter() == OptionalParameter.OTHER)
        {
            // Each user becomes a one-column row. The SQLException is caught inside the lambda
            // because forEach's Consumer cannot throw checked exceptions.
            group.listUsers().forEach(user -> {
                try {
                    result.addToRowSet(new Object[]{user});
                } catch (SQLException e) {
                }
            });
        }
        else    // Basic
        {
            // The basic view has five Property/Value rows. The Users row holds the whole user list
            // in a single cell.
            result.addToRowSet(new Object[]{"Name", group.getName()});
            result.addToRowSet(new Object[]{"Description", skipNull(group.getDescription())});
            result.addToRowSet(new Object[]{"Organization", group.getOrganization()});
            result.addToRowSet(new Object[]{"Valid", group.isValid()});
            result.addToRowSet(new Object[]{"Users", group.listUsers()});
        }
        return new SLResponse(result);
    }

    /**
     * The parameter is compared by identity against the enum constants. Any value other than
     * OWNERSHIP, PERMISSIONS or OTHER, including null, gets the Property/Value layout.
     */
    private static RowMetaData createResultDescriptor(OptionalParameter parameter)
    {
        RowMetaData result = new RowMetaData();

        if (parameter == OptionalParameter.OWNERSHIP)
        {
            addColumn(result, "Node");
            addColumn(result, "Type");
            addColumn(result, "Name");
            addColumn(result, "Model");
            addColumn(result, "Scope");
            addColumn(result, "Owner");
        }
        else
        if (parameter == OptionalParameter.PERMISSIONS)
        {
            addColumn(result, "Permission");
            addColumn(result, "Allowed");
        }
        else
        if (parameter == OptionalParameter.OTHER)    // Members
            addColumn(result, "Member");
        else    // Basic
        {
            addColumn(result, "Property");
            addColumn(result, "Value");
        }
        return result;
    }

    @Override
    protected OptionalParameter getOtherOptionalParameter(DSLStatement dlStatement)
    {
        // MEMBERS is the only modifier this command maps to OTHER. Without it the method returns
        // null.
        return dlStatement.existsModifier("MEMBERS") ? OptionalParameter.OTHER/*i.e., Members*/ : null;
    }

    /**
     * Carries the parsed statement from convertDslToSl to invokeLocal. getGroupName returns the
     * inherited owner field, and invokeLocal uses it as the name of the group to look up.
     */
    public static class Definition extends AbstractDescribeGroupUserDefinition
    {
        public Definition(String groupName, OptionalParameter parameter, String dataspace, String nodeName)
        {
            super(NAME, groupName, parameter, dataspace, nodeName);
        }

        public String getGroupName() {return owner;}
    }
}
