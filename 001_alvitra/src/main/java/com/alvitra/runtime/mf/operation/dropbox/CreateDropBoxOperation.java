/*
 * Defines the grammar of the create dropbox statement, carries each parsed statement inside a
 * Definition, and on invoke builds a DropBox model from the parsed values and passes it to the
 * remote dropbox manager. The constructor assembles the syntax with the static helpers
 * createFoldersBlock and createAclBlock. Their postfix arguments are appended to block and
 * parameter names, and invoke, fillAcl, createFolder and fillFolder read values back by the same
 * composed names, so both sides must change together. The completion adviser suggests client
 * connection factories backed by a file-system connection class, plus two built-in factory names.
 * The helpers are public and static, and an alter flag makes the folder path and access optional.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.local.LocalFileSystemClientConnection;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtModifier;
import com.alvitra.runtime.mf.operation.acceptor.AlterAcceptorOperation;
import com.alvitra.runtime.mf.operation.factory.DescribeConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.ListConnectionFactoriesOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractDropBoxOperation;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxACL;
import com.alvitra.sef.dropbox.sdo.DropBoxACLBind;
import com.alvitra.sef.dropbox.sdo.DropBoxACLContext;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.sef.network.http.server.dropbox.FolderType;
import com.alvitra.sef.security.User;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.modifier.SetModifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.LocalPathParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.SizeUnitParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.TimeUnitParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Create DropBox component
 */
public class CreateDropBoxOperation extends AbstractDropBoxOperation <RuntimeContext> {

    /**
     * Used both as the statement name given to Definition's superclass and as the syntax name
     * passed to createDSLSyntax.
     */
    public static final String NAME = "create dropbox";

    /**
     * Carries the parsed DSLStatement unchanged from convertDslToSl to invoke, which casts the
     * SLStatement back to this type and reads the statement field directly.
     */
    public static class Definition extends AbstractSLStatement {

        private final DSLStatement statement;

        public Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }

        public DSLStatement getStatement() {
            return statement;
        }
    }

    /**
     * Suggests values for the FS CLIENT parameter by scanning client-scope connection factories
     * and keeping only those whose connection class is file-system based.
     */
    public static class DropBoxFsClientFactoryCompletionAdviser implements CompletionAdviser<RuntimeContext> {

        @Override
        public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
            // Filled by the loop below; the two built-in names are appended afterwards, so the
            // list is never empty.
            List<String> result = new ArrayList<String>();
            try {
                RepositoryAccessor repositoryAccessor = callable.getRepositoryAccessor();
                // Each full name is split into name and type, and the factory is loaded from the
                // repository so its connection class can be checked.
                for (String fullname : ListConnectionFactoriesOperation.listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.CLIENT, false)) {
                    try {
                        String name = ModeratorUtils.extractComponentNameName(fullname);
                        String type = ModeratorUtils.extractComponentNameType(fullname);
                        // A listed name that has no stored client factory is skipped, not
                        // reported.
                        if (!repositoryAccessor.existsClientFactory(name, type)) continue;
                        ClientFactory factory = repositoryAccessor.loadClientFactory(name, type);
                        // A factory passes if its connection class is exactly the local
                        // file-system client or its class name contains "FileSystem"; any other
                        // factory is left out.
                        if (!factory.getConnectionClassName().equals(LocalFileSystemClientConnection.class.getName()) &&
                                !factory.getConnectionClassName().contains("FileSystem")) continue;
                        result.add(fullname);
                    } catch (Exception e) {
                        Trace.logError(this, "Failed to process factory " + fullname + ". Cause: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                // When listing itself fails, the error is logged and the method still returns the
                // built-in names below.
                Trace.logError(this, "Failed to get list of factories. Cause: " + e.getMessage());
            }
            // The built-in local and STFS factory names are appended after the scanned ones on
            // every call, even when the scan throws.
            result.add(DropBox.LOCAL_FACTORY);
            result.add(DropBox.STFS_FACTORY);
            return result;
        }

        @Override
        public boolean isCaseSensitive() {
            // Reports completions as case sensitive.
            return true;
        }
    }

    /**
     * Shared help text: this constructor uses it as the start of its description and appends
     * create-specific notes to it.
     */
    public static String DROPBOX_CREATE_ALTER_DESCRIPTION =
            "Creates or alters Dropbox and its root folders. More than one folder can be specified in a single command.\n" +
            " \n" +
            "Folders are created with access for Upload, Download or Full capability to allow creation of sub-folders\n" +
            "by users. You may also disable folders without removing their content. This can be useful if access to\n" +
            "content needs to be temporarily disabled for specific owners.\n" +
            " \n" +
            "Quotas can set size limitations on files and folders. Retention period may be specified. However the\n" +
            "content is not currently removed, simply marked as expired. A retention of 0 means do not expire content.\n" +
            " \n" +
            "A folder with UPLOAD access allows users to create sub-folders. Folders that are for DOWNLOAD do not\n" +
            "allow users to create sub-folders.\n" +
            " \n" +
            "Access Control Lists can be set to allow for shared or group permissions on folder and sub-folder content in\n" +
            "addition to standard file creation privileges. Removing a folder with DELETE flag will also remove all of its\n" +
            "contents from disk.\n" +
            " \n" +
            "Note that Dropbox resources may be accessed and used by Filespace Collections and referenced in RPL\n" +
            "as well as queries. So check and validate references when moving or altering Dropboxes.\n\n" +

            "Dropbox Folders are considered file system mount points and may be defined with security permissions\n" +
            "and backed by different storage medium such as native File System, S3 or Hadoop.  As such they can\n" +
            "only be defined using CREATE and ALTER commands within a Dropbox.\n" +
            " \n" +
            "Inside a dropbox folder users can create directories and work with files using typical file system commands\n" +
            "such as CD, LS, COPY and DELETE.  Directories are distinct from Folders because they adopt the security\n" +
            "settings of the folder mount point and are used strictly to organize information.  Folders may be defined\n" +
            "as hierarchies with distinct permissions and may point to different underlying storage media.\n\n" +

            "Upload and Download permissions are set at the level of Resource Folders only. Meaning, you can add Resource Folders with specific\n" +
            "operational permissions to a Drop Box. This allows users to configure virtual file systems with fine-grained operational permissions that\n" +
            "map to complex hierarchies in underlying storage systems.  Resource Folder permissions only apply to Download and Upload operations against\n" +
            "a Drop Box. For example, you can GRANT write permissions on a Resource Folder that is for Download only and allow a specific user or group\n" +
            "to add files to the folder's contents using fileWrite(.) functions, File Table or Directory Table operations.\n\n" +

            "Access Control can be set at the level of Drop Box or Resource Folder and controls overall ability of a user to modify DropBox contents.\n" +
            "For example you can specify general access to Drop Box contents as Full, but then set a specific Resource Folder to be only for Download.\n" +
            "In this case the Access lets users modify the root level DropBox contents but not the contents of a specific Resource Folder. Furthermore,\n" +
            "if PUBLIC ACL permissions are granted, users or groups will have the same read/write (and upload/download) capabilities as those of the \n" +
            "Resource Folder. They are also limited to using File operations such as read or write according to Upload or Download permissions. However,\n" +
            "ACL permissions can alter access control for specific users or groups.\n\n" +

            "Granting ACL permissions supersedes the general Access permissions of a Resource Folder. For example a folder that has Download Access may\n" +
            "be given WRITE access for a specific user. This will allow that user to write and Upload content to a folder that is for Download. This\n" +
            "allows owners to delegate content management to specific users or groups. ACL permissions apply strictly to Resource Folder content.\n\n" +
            "User permissions:\n" +
            "   PUBLIC  - user can only read/write and list on DropBox directories according to directories access\n" +
            "   FULL    - user can do everything with DropBox like the owner\n" +
            "   WRITE   - user can write to any folder in DropBox regardless on it's type\n" +
            "   READ    - user can read from any folder in DropBox regardless on it's type\n" +
            "   LIST    \u2013 user can get list of files in DropBox\n\n" +

            "FS\n\n" +
            "Allows user to specify which File System (Connection Factory) is used by this DropBox. This value cannot be changed once a dropbox is established.\n\n" +

            "Currently there are two File System types supported. Local File System, managed by the Sysplex - which extends to any node in the domain,\n" +
            "and AWS S3 - which uses the AWS CLI interface and profiles to access the Simple Storage Services (S3) file system. \n\n" +
            "The FS parameter can specify a default FSClient.Local parameter to point to the local File Server. Alternatively if a Connection Factory\n" +
            "for AWS is created, the File System parameter can point to this configuration. For example AWS.MyFactory can be used if such a factory has\n" +
            "been created.\n\n" +

            "Please note that for AWS Dropbox Paths the full URL must be used starting with s3://<bucketname>[/<location>]\n\n" +

            "Please see CREATE AWS CONNECTION FACTORY and related commands to understand how access to AWS resources is configured.\n\n" +
            "Dropbox Notifications for GET, PUT and DELETE operations will work for all File System types as long as operations are performed via the\n" +
            "Data Fabric's client.  Native OS changes to any drop box content cannot generate File Server Notifications. However listing contents of a\n" +
            "Dropbox and comparing them via Dropbox commands or Directory Tables can allow users to easily create mechanisms for monitoring remote file\n" +
            "system changes.\n\n" +
            "All substitution macros can be used as root folder path names:\n\n" +
            "   $gvar:(mypool.myvar)\n" +
            "   $system:(myvar)\n";

    /**
     * Registers the grammar in the order name plus AT path, OWNER, FOLDER block, FS CLIENT, user
     * and group ACL blocks, then ENABLE. The parameter names given here are the ones invoke reads.
     */
    public CreateDropBoxOperation() {
        createDSLSyntax(NAME);
        // The action parameter "name" and the path parameter "path" become the dropbox name and
        // root folder in invoke.
        this.syntax
                .setAction("CREATE DROPBOX")
                .addActionParameter(new IdentifierParameter("name"))
                .addModifier(new CompoundModifier("AT_COMPOUND")
                        .addModifier(new AtModifier("PATH_AT"))
                        .addParameter(new LocalPathParameter("path"))
                        .setSyntaxHint(SyntaxHint.SPACE)
                );
        // The "owner" parameter completes user names; invoke treats its absence as the session
        // owner.
        this.syntax
                .addModifier(new Modifier("OWNER", false)
                        .addParameter(new IdentifierParameter("owner")
                                .setCompletionAdviser(new AlterAcceptorOperation.UserCompletionAdviser()))
                );
        // The postfix "create" names the folder block, and invoke fetches it with
        // getBlock("create"). Because alter is false, PATH and ACCESS are required on every folder
        // line.
        this.syntax
                .addModifier(createFoldersBlock("FOLDER", "create", false));
        // Optional. When it is given, invoke joins the FactoryType and FactoryName parameters as
        // "type.name" for the dropbox file-system client.
        this.syntax
                .addModifier(new Modifier("FS CLIENT")
                                .addParameter(new DescribeConnectionFactoryOperation.ConnectionFactoryTypeNameParameter()
                                                .setCompletionAdviser(new DropBoxFsClientFactoryCompletionAdviser())
                                ).setRequired(false)
                );
        // Dropbox-level ACL blocks are named "usersacl" and "groupsacl" with no postfix, which
        // matches invoke calling fillAcl with an empty postfix.
        this.syntax
                .addModifier(createAclBlock("USERS ACL", "usersacl", false, new AlterAcceptorOperation.UserCompletionAdviser())
                        .setRequired(false)
                );
        this.syntax
                .addModifier(createAclBlock("GROUPS ACL", "groupsacl", false, new AlterAcceptorOperation.GroupCompletionAdviser())
                        .setRequired(false)
                );
        // Only the presence of ENABLE matters: invoke sets enabled to true if it is present and
        // false if it is absent.
        this.syntax
                .addModifier(new Modifier("ENABLE")
                        .setRequired(false)
                );
        // The create-specific text explains that the dropbox becomes visible across the sysplex,
        // which users can reach it, and that the owner can grant access.
        this.syntax.setDescription(DROPBOX_CREATE_ALTER_DESCRIPTION + "\n\nDropbox created in the node" +
                " which connected to the sysplex, becomes available from any node in this sysplex.\n" +
                "Dropbox owner has full access to the folders. Admin users have access to all dropboxes. Dropbox owner can grant\n" +
                "access to other users or groups.");
        this.syntax.setExamples("create dropbox mys3box at 's3://mybucketname/mybucketpath'\n" +
                "    folder(folder1 path 'folder1' access full, folder2 path 'folder2' access upload)\n" +
                "    fs client AWS.Default\n" +
                "    enable\n\n" +
                "create dropbox mylocalbox at './mylocaldropboxpath'\n" +
                "    folder(folder1 path 'folder1' access full, folder2 path 'folder2' access upload)\n" +
                "    enable\n\n" +
                "create dropbox mylocalbox at '$system:(EVN_VAR)'\n" +
                "    folder(folder1 path 'folder1' access full, folder2 path 'folder2' access upload)\n" +
                "    enable\n\n"
        );
    }

    /**
     * Builds a block of repeatable folder lines named by postfixName. The postfix is appended to
     * every parameter and nested ACL block name, so with postfix "create" the name parameter is
     * "folder namecreate" and the user ACL block is "usersaclcreate". Readers must pass the same
     * postfix. When alter is true, PATH and ACCESS become optional.
     */
    public static BlockModifier createFoldersBlock(String modifier, String postfixName, boolean alter) {
        CompoundModifier foldersLine = new CompoundModifier("foldersline" + postfixName);
        foldersLine.addModifier(new CompoundModifier("NAME_" + postfixName)
                        .addParameter(new IdentifierParameter("name")
                                .setName("folder name" + postfixName))
        );
        // PATH takes a free string; createFolder trims it and turns an empty result into ".".
        foldersLine
                .addModifier(new Modifier("PATH", "PATH_" + postfixName)
                        .addParameter(new StringParameter("folder path")
                                .setName("folder path" + postfixName))
                        .setRequired(!alter)
                )
                .addModifier(new Modifier("ACCESS")
                        .addParameter(new EnumParameter("folder type")
                                .addPossibleValues("upload", "download", "full", "disabled")
                                .setName("folder type" + postfixName))
                        .setRequired(!alter)
                )
                .addModifier(createAclBlock("USERS ACL", "usersacl" + postfixName, false, new AlterAcceptorOperation.UserCompletionAdviser())
                        .setRequired(false)
                        .setSyntaxHint(new SyntaxHint("  ", true))
                )
                .addModifier(createAclBlock("GROUPS ACL", "groupsacl" + postfixName, false, new AlterAcceptorOperation.GroupCompletionAdviser())
                        .setRequired(false)
                        .setSyntaxHint(new SyntaxHint("  ", true))
                )
                .addModifier(new CompoundModifier("QUOTAS_COMP")
                        .setRequired(false)
                        .setSyntaxHint(new SyntaxHint("  ", true))
                        .addModifier(new Modifier("QUOTAS"))
                        .addModifier(new SetModifier("QUOTAS_SET")
                                .addModifier(new CompoundModifier("FILE_SIZE_COMP")
                                        .addModifier(new Modifier("FILE SIZE")
                                                .addParameter(new LongParameter("size")
                                                        .setName("fileSizeLimit" + postfixName))
                                        )
                                        .addParameter(new SizeUnitParameter().setName("fileSizeLimitUnit" + postfixName))
                                        .setRequired(false)
                                )
                                .addModifier(new CompoundModifier("FILE_SIZE_COMP")
                                        .addModifier(new Modifier("FOLDER SIZE")
                                                .addParameter(new LongParameter("size")
                                                        .setName("folderSizeLimit" + postfixName))
                                        )
                                        .addParameter(new SizeUnitParameter().setName("folderSizeLimitUnit" + postfixName))
                                        .setRequired(false)
                                )
                                .addModifier(new CompoundModifier("RETENTION_COMP")
                                        .addModifier(new Modifier("RETENTION")
                                                .addParameter(new LongParameter("0 means never expire")
                                                        .setName("expiration" + postfixName))
                                        )
                                        .addParameter(new TimeUnitParameter().setName("expirationUnit" + postfixName))
                                        .setRequired(false)
                                )
                        )
                )
        ;
        // The block name is the postfix, so getBlock(postfixName) on the parsed statement returns
        // the folder lines in the order they were written.
        return new BlockModifier(modifier)
                .setName(postfixName)
                .addModifier(new RepeatableModifier("foldersLineRepeatable" + postfixName)
                        .addModifier(foldersLine)
                );
    }

    /**
     * Builds a block of repeatable ACL lines named by postfixName. Each line is a principal name
     * followed by acl and a set of DropBoxAccessControlOperation values. The fixed names
     * "nameValue", "aclset" and "aclValue" are what addAcl reads, and the completion adviser
     * decides whether user or group names are suggested.
     */
    public static BlockModifier createAclBlock(String modifier, String postfixName, boolean alter,
                                               CompletionAdviser<RuntimeContext> completionAdviser) {
        CompoundModifier aclLine = new CompoundModifier("aclline" + postfixName);

        aclLine
                .addParameter(new IdentifierParameter("name")
                        .setCompletionAdviser(completionAdviser)
                        .setName("nameValue")
                )
                .addModifier(new Modifier("acl")
                        .addParameter(new SetParameter("aclset",
                                new EnumParameter("acl", DropBoxAccessControlOperation.class)
                                        .setName("aclValue")))
                )
        ;
        return new BlockModifier(modifier)
                .setName(postfixName)
                .addModifier(new RepeatableModifier("foldersLineRepeatable" + postfixName)
                        .addModifier(aclLine)
                );
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // No checks happen here; the whole statement is deferred to invoke.
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        try {
            Definition def = (Definition) definition;
            DSLStatement s = def.statement;

            // The caller must be flagged as a dropbox owner; an administrator without that flag is
            // rejected as well.
            User user = callable.getSecurityManager().lookupUser(session.getOwnerName());
            if (! user.isDropBoxOwner()) {
                throw new DropBoxException("User '" + session.getOwnerName() + "' is not DropBox owner.");
            }

            // A null default makes an absent OWNER come back as null. A different owner name,
            // compared without case, needs an administrator caller and an existing user; naming
            // oneself needs neither.
            String owner = s.getParameter("owner").getValue(null);
            if (owner != null) {
                if (! owner.equalsIgnoreCase(session.getOwnerName())) {
                    if (! user.isAdministrator()) {
                        throw new Exception("Only admin user can set DropBox owner.");
                    }
                    if (! callable.getSecurityManager().existsUser(owner)) {
                        throw new Exception("Specified owner user '" + owner + "' doesn't exist.");
                    }
                }
            } else {
                owner = session.getOwnerName();
            }

            // The name and path parameters are always read, since the grammar makes both part of
            // the statement.
            DropBox dropBox = new DropBox(s.getParameter("name").getValue());
            dropBox.setRootFolder(s.getParameter("path").getValue());
            // Without FS CLIENT the dropbox keeps whatever file-system client the DropBox model
            // has by default.
            if (s.existsParameter("FactoryType")) {
                dropBox.setFsClientFactory(
                        s.getParameter("FactoryType").getValue() + "." + s.getParameter("FactoryName").getValue());
            }

            // Reads the dropbox-level "usersacl" and "groupsacl" blocks by passing an empty
            // postfix.
            DropBoxACLContext acl = new DropBoxACLContext();
            fillAcl(s, acl, "");
            dropBox.setAclContext(acl);

            dropBox.setEnabled(s.existsModifier("ENABLE"));
            // The owner must be set before folders are created, because fillFolder compares folder
            // ACL entries against dropBox.getOwner().
            dropBox.setOwner(owner);

            // FOLDER is optional in practice: a missing block returns null and the dropbox is
            // created with no folders.
            StatementBlockValue folders = s.getBlock("create");
            if (folders != null) {
                for (StatementValueList folder : folders.getLines()) {
                    // Each line becomes a folder through createFolder with postfix "create". A
                    // rejected ACL on any folder throws before addDropBox runs.
                    dropBox.addFolder(createFolder(dropBox, folder, "create"));
                }
            }

            // Registration is the last step, so a failure in any earlier step leaves nothing
            // behind on the manager.
            callable.getDropBoxManagerRemote().addDropBox(dropBox);

        } catch (Exception e) {
            // The exception is logged and rethrown unchanged; only success reaches the empty
            // response below.
            Trace.logException(this, e, true);
            throw e;
        }
        return new SLResponse();
    }

    /**
     * Reads the user ACL block, then the group block, each named by its prefix plus postfix, into
     * the given context. Empty ACLs are pruned after each block, whether or not the block was
     * present.
     */
    public static void fillAcl(StatementValueList s, DropBoxACLContext acl, String postfix) {
        StatementBlockValue usersAcl = s.getBlock("usersacl" + postfix);
        if (usersAcl != null) {
            for (StatementValueList acllist : usersAcl.getLines()) {
                addAcl(acllist, acl.getUsers());
            }
        }
        acl.getUsers().removeEmptyAcls();
        StatementBlockValue groupsAcl = s.getBlock("groupsacl" + postfix);
        if (groupsAcl != null) {
            for (StatementValueList acllist : groupsAcl.getLines()) {
                addAcl(acllist, acl.getGroups());
            }
        }
        acl.getGroups().removeEmptyAcls();
    }

    /**
     * Converts one ACL line into a DropBoxACL bound to the line's name. Each aclValue is
     * upper-cased and resolved with Enum.valueOf, so "read" becomes READ, and a name with no
     * matching constant throws IllegalArgumentException.
     */
    private static void addAcl(StatementValueList acllist, DropBoxACLBind aclBinding) {
        StatementSetValue acls = acllist.getSet("aclset");
        DropBoxACL acl = new DropBoxACL();
        List<DropBoxAccessControlOperation> v = acls.getElements().stream().map(e ->
                DropBoxAccessControlOperation.valueOf(e.getParameter("aclValue").getValue().toUpperCase())).collect(Collectors.toList());
        acl.add(v.toArray(new DropBoxAccessControlOperation[0]));
        aclBinding.setAcl(acllist.getParameter("nameValue").getValue(), acl);
    }

    /**
     * Trims the folder name and path and turns a blank path into ".", so a path of '  ' maps the
     * folder to ".". The new folder is then passed to fillFolder for its type, quotas and ACLs.
     */
    public static DropBoxFolder createFolder(DropBox dropBox, StatementValueList folder, String postfix) {
        String folderName = folder.getParameter("folder name" + postfix).getValue().trim();
        String folderPath = folder.getParameter("folder path" + postfix).getValue().trim();
        if (folderPath.length() == 0) {
            folderPath = ".";
        }
        DropBoxFolder dropBoxFolder = new DropBoxFolder(folderName, folderPath);
        return fillFolder(dropBox, folder, postfix, dropBoxFolder);
    }

    public static DropBoxFolder fillFolder(DropBox dropBox, StatementValueList folder, String postfix, DropBoxFolder dropBoxFolder) {
        // When ACCESS is absent, the folder's current type name is used as the default, so an
        // existing type is kept. The value is upper-cased before parsing, so 'upload' becomes
        // UPLOAD.
        dropBoxFolder.setType(FolderType.parse(folder.getParameter("folder type" + postfix).getValue(dropBoxFolder.getType() != null ? dropBoxFolder.getType().name() : null).toUpperCase()));
        // Each set element holds exactly one of the three settings and is checked in order. A
        // later element of the same kind overwrites an earlier one, and an unreadable number falls
        // back to 0.
        StatementSetValue quotas = folder.getSet("QUOTAS_SET");
        for (StatementValueList quota : quotas.getElements()) {
            if (quota.existsParameter("fileSizeLimit" + postfix)) {
                dropBoxFolder.setFileSizeLimit(quota.getParameter("fileSizeLimit" + postfix).getValue(0));
                dropBoxFolder.setFileSizeLimitUnit(SizeUnitParameter.parseValue(quota.getParameter("fileSizeLimitUnit" + postfix).getValue()));
            } else if (quota.existsParameter("folderSizeLimit" + postfix)) {
                dropBoxFolder.setFolderSizeLimit(quota.getParameter("folderSizeLimit" + postfix).getValue(0));
                dropBoxFolder.setFolderSizeLimitUnit(SizeUnitParameter.parseValue(quota.getParameter("folderSizeLimitUnit" + postfix).getValue()));
            } else if (quota.existsParameter("expiration" + postfix)) {
                dropBoxFolder.setExpiration(quota.getParameter("expiration" + postfix).getValue(0));
                dropBoxFolder.setExpirationUnit(TimeUnitParameter.parseValue(quota.getParameter("expirationUnit" + postfix).getValue()));
            }
        }

        // Folder ACLs come only from the blocks inside this folder line, found through the
        // postfixed names.
        DropBoxACLContext acl = new DropBoxACLContext();
        fillAcl(folder, acl, postfix);
        // A folder entry for user admin, group admin or the dropbox owner is rejected unless it is
        // empty or allows FULL. For example, the owner listed with (read) throws, while the owner
        // listed with (full) passes.
        if (((!acl.getUsers().getAcl("admin").isEmpty()) && (!acl.getUsers().getAcl("admin").isAllowed(DropBoxAccessControlOperation.FULL))) ||
                ((!acl.getGroups().getAcl("admin").isEmpty()) && (!acl.getGroups().getAcl("admin").isAllowed(DropBoxAccessControlOperation.FULL))) ||
                ((!acl.getUsers().getAcl(dropBox.getOwner()).isEmpty()) && (!acl.getUsers().getAcl(dropBox.getOwner()).isAllowed(DropBoxAccessControlOperation.FULL)))
        ) {
            throw new DropBoxException("ACLs for admin or DropBox owner cannot be changed.");
        }
        // explicit entries for admin, the admin group and the owner are dropped
        acl.getUsers().setAcl("admin", new DropBoxACL());
        acl.getGroups().setAcl("Admins", new DropBoxACL());
        acl.getUsers().setAcl(dropBox.getOwner(), new DropBoxACL());
        // The entries blanked just above are now empty, so these calls remove them and they are
        // never stored on the folder, even when they granted FULL.
        acl.getUsers().removeEmptyAcls();
        acl.getGroups().removeEmptyAcls();
        // The pruned context replaces the folder's ACL context, and the same folder object is
        // returned so the caller can add it to the dropbox.
        dropBoxFolder.setAclFolderContext(acl);

        return dropBoxFolder;
    }

}
