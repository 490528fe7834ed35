/*
 * Implements the "describe organization" command. The constructor declares a name parameter and an
 * optional MEMBERS keyword, and convertDslToSl records both in a Definition. invoke looks the
 * organization up locally. If it exists, createResult separates its member names into groups and
 * users by checking each one against the security manager's group list, then builds either a
 * two-column Group/User table or a Property/Value table.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.SecurityManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DescribeOrganizationOperation extends AbstractOrganizationOperation
{
    private static final String NAME = "describe organization";

    public DescribeOrganizationOperation()
    {
        super(false, true);
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE ORGANIZATION").addActionParameter(new IdentifierParameter("Name"));
        // The false argument makes MEMBERS optional. Without it the basic property view is
        // returned.
        syntax.addModifier(new Modifier("MEMBERS", false).setSyntaxHintSpace());
        syntax.setDescription("Shows information about the specified organization.");
        syntax.setSyntaxDescription("Optional parameters:\n\n   members - Shows a list of all members of the organization.");
        syntax.setExamples("describe organization Org1\n"
                + "describe organization Org1 members");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        return new Definition(dslStatement.getParameter("Name").getValue()
                , dslStatement.existsModifier("MEMBERS"));
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long timeoutMs) throws Exception
    {
        Definition definition = (Definition)slStatement;

        SecurityManager securityManager = getSecurityManager(session);
        Organization organization = securityManager.lookupOrganization(definition.organizationName);

        // An unknown organization yields a response carrying a message and false instead of an
        // exception.
        return (organization != null) ? new SLResponse(createResult(securityManager, organization, definition.members))
                                      : new SLResponse("Organization not found.", false);
    }

    private RowSet createResult(SecurityManager securityManager, Organization organization, boolean needMembers)
        throws Exception
    {
        RowSet result = new RowSet(createResultDescriptor(needMembers));
        List<String> groups = new ArrayList<>();
        // listMembers returns groups and users mixed together. splitMembers moves the group names
        // into groups, leaving only non-group names in users.
        List<String> users = organization.listMembers();
        splitMembers(securityManager, groups, users);

        if (needMembers)
            fillMembers(groups, users, result);
        else
        {
            result.addToRowSet(new Object[]{"Name", organization.getName()});
            result.addToRowSet(new Object[]{"Description", skipNull(organization.getDescription())});
            result.addToRowSet(new Object[]{"Domain", organization.getDomain()});
            result.addToRowSet(new Object[]{"Valid", organization.isValid()});
            result.addToRowSet(new Object[]{"Groups", groups});
            result.addToRowSet(new Object[]{"Users", users});
        }
        return result;
    }

    /**
     * Walks users with an explicit Iterator so that matched names can be removed during the loop
     * without a ConcurrentModificationException. Collections.binarySearch gives a defined answer
     * only when listGroups returns a list sorted in natural String order. A name found there is
     * treated as a group.
     */
    private void splitMembers(SecurityManager securityManager, List<String> groups, List<String> users) throws Exception
    {
        List<String> allGroups = securityManager.listGroups();
        Iterator<String> iterator = users.iterator();
        while (iterator.hasNext())
        {
            String member = iterator.next();
            if (Collections.binarySearch(allGroups, member) >= 0)
            {
                groups.add(member);
                iterator.remove();
            }
        }
    }

    /**
     * Pairs groups and users by index into one row each, padding the shorter list with empty
     * strings. For example, 2 groups and 3 users give 3 rows, and the third row's Group cell is
     * "".
     */
    private static void fillMembers(List<String> groups, List<String> users, RowSet result) throws Exception
    {
        int nGroups = groups.size();
        int nUsers = users.size();
        for (int i = 0, nMax = Math.max(nGroups, nUsers); i < nMax; i++)
            result.addToRowSet(new Object[]{i < nGroups ? groups.get(i) : "",
                                            i < nUsers ? users.get(i) : ""});
    }

    /**
     * The members flag selects between the Group/User layout filled by fillMembers and the
     * Property/Value layout used for the six basic rows.
     */
    private static RowMetaData createResultDescriptor(boolean members)
    {
        RowMetaData result = new RowMetaData();

        if (members) {
            addColumn(result, "Group");
            addColumn(result, "User");
        } else {
            addColumn(result, "Property");
            addColumn(result, "Value");
        }
        return result;
    }

    /**
     * Carries the organization name and the MEMBERS flag from convertDslToSl to invoke. invoke
     * reads both fields directly rather than through the getters.
     */
    public static class Definition extends AbstractSLStatement
    {
        private String organizationName;
        private boolean members;

        public Definition(String groupName, boolean members)
        {
            super(NAME);
            this.organizationName = groupName;
            this.members = members;
        }

        public String getUserName() {return organizationName;}
        public boolean isMembers() {return members;}
    }
}
