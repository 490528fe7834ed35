/*
 * Builds the command syntax for granting or revoking a dropbox permission and applies the change
 * to the access list of a dropbox or one of its folders. The constructor defines the grammar for
 * each instance. A parsed statement is wrapped in Definition and passed back to invoke, which
 * hands it to the base class to route to invokeLocal or invokeRemote. Locally, the grantee is
 * checked against existing users and groups, and the ACL is edited inside an update callback given
 * to the dropbox manager. A grant then also gives the grantee connection factory use.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxACL;
import com.alvitra.sef.dropbox.sdo.DropBoxACLBind;
import com.alvitra.sef.dropbox.sdo.DropBoxACLContext;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class AbstractGrantRevokeDropBoxOperation<T extends SLCallable> extends AbstractDropBoxOperation<T> {

    public static final String DROPBOX_GRANT_DESCRIPTION = "Grant/revoke permissions of specified dropbox or dropbox folder.";

    /**
     * Selects grant (true) or revoke (false), which fixes the command name, the TO/FROM keyword
     * and whether the permission is added to or removed from the ACL.
     */
    private boolean grant;

    public AbstractGrantRevokeDropBoxOperation(boolean inDropbox, boolean grant) {
        this.grant = grant;

        // grant must already be assigned here, because getOperationName reads it to build the
        // syntax name.
        createDSLSyntax(getOperationName());
        syntax.setAction(getOperationName());

        // Only when the command is not issued inside a dropbox does the syntax take the dropbox
        // name, with a node part, as a parameter.
        if (!inDropbox)
            addNameAtNodeNameParameter(new AbstractDescribeDropBoxOperation.DropBoxNameAdviser(null));

        syntax.addModifier(new Modifier("FOLDER")
                .addParameter(new IdentifierParameter("name").setName("folderName")
                        .setCompletionAdviser(new AbstractDescribeDropBoxOperation.DropBoxFolderNameAdviser(getOperationName())))
                .setRequired(false));

        // The chosen token is a DropBoxAccessControlOperation constant name, which invokeLocal
        // turns back into the constant with valueOf.
        syntax.addModifier(new ChoiceModifier("PERMISSION_CHOICE")
                .addPossibleValues(DropBoxAccessControlOperation.class));

        // The keyword follows the mode, giving for example "GRANT DROPBOX ... TO grantee" or
        // "REVOKE DROPBOX ... FROM grantee".
        syntax.addModifier(new CompoundModifier()
                .setSyntaxHintSpace()
                .addModifier(new Modifier(grant ? "TO" : "FROM"))
                .addParameter(new IdentifierParameter("Grantee")
                        .setCompletionAdviser(new UserGroupCompletionAdviser())));

        if (inDropbox) {
            syntax.setDescription(DROPBOX_GRANT_DESCRIPTION);
        } else {
            syntax.setDescription(DROPBOX_GRANT_DESCRIPTION + "\n\n" +
                    "If there is only one DropBox with specified name in the Sysplex, this DropBox will be altered.\n" +
                    "If there are several DropBoxes with specified name, node name should be specified.");
        }
    }

    private String getOperationName() {
        // For example, grant=false yields "REVOKE DROPBOX".
        return (grant ? "GRANT" : "REVOKE") + " DROPBOX";
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(getOperationName(), statement);
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        // The statement must come from this class's convertDslToSl, because any other SLStatement
        // type fails the cast.
        return invokeDropBox(((Definition) definition).statement, session, timeout);
    }

    @Override
    protected SLResponse invokeRemote(DSLStatement statement, MFSession session, long timeout, String dropBoxName, String nodeName) throws Exception {
        // The statement already carries the dropbox name, so it is re-wrapped and sent to nodeName
        // as it is.
        return invokeRemote(new Definition(getOperationName(), statement), session, timeout, nodeName);
    }

    @Override
    protected SLResponse invokeLocal(DSLStatement statement, MFSession session, long timeout, String dropBoxName) throws Exception {
        String grantee = statement.getParameter("Grantee").getValue();
        // Both lookups are kept, and a name that is both a user and a group is treated as a user
        // when the bind is chosen below.
        boolean isUser = getRuntimeContext().getSecurityManager().existsUser(grantee);
        boolean isGroup = getRuntimeContext().getSecurityManager().existsGroup(grantee);

        if (!isUser && !isGroup)
            throw new DropBoxException("Invalid user/group specified.");

        // The session owner needs FULL access to the dropbox itself, even when only a folder's
        // permissions change.
        Consumer<DropBox> updateFunction = dropBox -> {
            DropBoxUtils.checkUserAccess(dropBox, session.getOwnerName(), DropBoxAccessControlOperation.FULL);

            DropBoxFolder folder = null;

            if (statement.existsParameter("folderName")) {
                folder = dropBox.getFolderByName(statement.getParameter("folderName").getValue());

                if (folder == null)
                    throw new DropBoxException("Folder '" + statement.getParameter("folderName").getValue() + "' does not exist.");
            }

            // A named folder has its own ACL context, and without FOLDER the dropbox-level context
            // is edited instead.
            DropBoxACLContext aclContext = folder != null ? folder.getAclFolderContext() : dropBox.getAclContext();

            DropBoxAccessControlOperation operation = DropBoxAccessControlOperation.valueOf(statement.getModifier("PERMISSION_CHOICE").getToken());
            DropBoxACLBind bind = isUser ? aclContext.getUsers() : aclContext.getGroups();

            DropBoxACL acl = bind.getAcl(grantee);

            if (grant) {
                acl.add(operation);
            } else {
                acl.remove(operation);
            }

            // The ACL is written back to the bind, and the context to its folder or dropbox, so
            // the change holds whether or not the getters return copies.
            bind.setAcl(grantee, acl);

            // Revoking a grantee's last permission leaves an empty ACL, which is pruned here.
            bind.removeEmptyAcls();

            if (folder != null) {
                folder.setAclFolderContext(aclContext);
            } else {
                dropBox.setAclContext(aclContext);
            }
        };

        getRuntimeContext().getDropBoxManagerRemote().updateDropBox(dropBoxName, updateFunction);

        if (grant) {
            // Revoke leaves the connection factory use permission in place.
            grantUseOn(session, grantee);
        }

        return new SLResponse();
    }

    // A grantee also receives the connection factory use permission.
    private void grantUseOn(MFSession session, String grantee) throws Exception {
        com.alvitra.sef.security.SecurityManager securityManager = getSecurityManager(session);

        securityManager.addUserPermission(grantee, AccessControlOperation.CONNECTION_FACTORY_USE);
    }

    /**
     * Carries the parsed DSL statement unchanged from parsing to invocation, including the remote
     * path.
     */
    public static class Definition extends AbstractSLStatement {
        private DSLStatement statement;

        public Definition(String name, DSLStatement statement) {
            super(name);
            this.statement = statement;
        }
    }

    /**
     * Offers every user name followed by every group name as grantee completions. If the security
     * manager fails, an empty list is returned.
     */
    public static class UserGroupCompletionAdviser implements CompletionAdviser<RuntimeContext> {
        @Override
        public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
            try {
                List<String> result = new ArrayList<>();

                result.addAll(callable.getSecurityManager().getUsers().stream()
                        .map(u -> u.getName().toString()).collect(Collectors.toList()));

                result.addAll(callable.getSecurityManager().getGroups().stream()
                        .map(g -> g.getName().toString()).collect(Collectors.toList()));

                return result;
            } catch (SecurityManagerException e) {
                return Collections.emptyList();
            }
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
    }
}
