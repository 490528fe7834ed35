/*
 * Answers the "describe dropbox" command with one RowSet. The constructor builds the command
 * syntax: an optional dropbox name, then an optional choice of FOLDERS, FOLDER <name> ACL, ACL or
 * RESOURCES. Two nested advisers suggest dropbox names and folder names while the user types.
 * invoke unwraps the DSL statement held by a Definition and passes it to the inherited
 * invokeDropBox. invokeRemote forwards a fresh Definition to a node. invokeLocal resolves the
 * dropbox from the inherited callable, checks LIST access and picks the table layout from the
 * modifier present; getSizeOnDisk formats sizes for it.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.CIString;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxAccessor.DropBoxPathNotation;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.dsl.LsDropBoxOperation.DropBoxResourceType;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxACL;
import com.alvitra.sef.dropbox.sdo.DropBoxACLContext;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.lexer.BufferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generic over the SLCallable type; the inherited callable field is either a RuntimeContext or a
 * DropBoxConnectionService, and invokeLocal and the folder adviser branch on which one it is.
 */
public class AbstractDescribeDropBoxOperation<T extends SLCallable> extends AbstractDropBoxOperation<T> {
    
    /**
     * Serves as the syntax name, the Definition name and the command prefix the folder adviser
     * strips from the script before reading the dropbox name.
     */
    public static final String NAME = "describe dropbox";
    
    /**
     * Suggests names of dropboxes visible to the session owner, optionally narrowed by whether
     * each one is enabled.
     */
    public static class DropBoxNameAdviser implements CompletionAdviser<RuntimeContext> {

        /**
         * Null disables filtering; true or false selects dropboxes by the XOR test in
         * getCompletions.
         */
        private Boolean enabled;
        
        public DropBoxNameAdviser() {
        }
        
        public DropBoxNameAdviser(Boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
            
            // With no filter only the remote manager's list is returned, without merging the local
            // manager's names.
            if(enabled == null)
                return callable.getDropBoxManagerRemote().listDropBoxesVisibleBy(session.getOwnerName());
            
            // XOR keeps a name when the flag differs from its state: with enabled=true a disabled
            // dropbox is kept and an enabled one dropped. Local and remote names are merged in a
            // HashSet, so a name reported by both appears once, and both filters ask the remote
            // manager for the state.
            Set<String> result = new HashSet<>(callable.getDropBoxManagerRemote().listDropBoxesVisibleBy(session.getOwnerName())
                    .stream()
                    .filter(name -> enabled ^ callable.getDropBoxManagerRemote().isEnabled(name))
                    .collect(Collectors.toList()));
            
            result.addAll(callable.getDropBoxManager().listDropBoxesVisibleBy(session.getOwnerName())
                    .stream()
                    .filter(name -> enabled ^ callable.getDropBoxManagerRemote().isEnabled(name))
                    .collect(Collectors.toList()));
            
            // The order follows the HashSet, so it is not alphabetical or stable between calls.
            return new ArrayList<>(result);
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
        
    }
    
    /**
     * Suggests folder names of one dropbox, found either from the typed command or from the
     * dropbox a connection service is bound to.
     */
    public static class DropBoxFolderNameAdviser implements CompletionAdviser<Object> {

        private String commandName;
        
        public DropBoxFolderNameAdviser(String commandName) {
            this.commandName = commandName;
        }
        
        @Override
        public List<String> getCompletions(String script, String processedScript, Object callable, MFSession session) {
            DropBox dropBox = null;
            
            if(callable instanceof RuntimeContext) {
                // Matching is case-insensitive after normalization. For "describe dropbox inbox
                // folder", the text after the 16-character prefix is "inbox folder", and the cut
                // at the first space leaves "inbox".
                processedScript = BufferUtils.normalizeCommand(processedScript);
                if(processedScript.toLowerCase().startsWith(commandName.toLowerCase())) {
                    String name = processedScript.substring(commandName.length()).trim();
                    if(name.indexOf(" ") != -1)
                        name = name.substring(0, name.indexOf(" ")).trim();
                    
                    // An unknown name yields null here, and the adviser then returns an empty
                    // list.
                    dropBox = ((RuntimeContext)callable).getDropBoxManager().lookupDropBox(name);
                }
            } else if(callable instanceof DropBoxConnectionService) {
                // A connection service already holds its dropbox, so the script is not parsed in
                // this branch.
                dropBox = ((DropBoxConnectionService)callable).getDropBoxAccessor().getDropBox();
            }
            
            List<String> result = new ArrayList<>();
            if(dropBox != null)
                result.addAll(dropBox.getFolders().stream().map(f -> f.getName()).collect(Collectors.toList()));
            
            return result;
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
        
    }
    
    /**
     * Carries the parsed DSL statement from convertDslToSl to invoke, which casts back to this
     * type to reach it.
     */
    public static class Definition extends AbstractSLStatement {
        private DSLStatement statement;

        public Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }

    }    
    
    /**
     * With inDropbox true the name parameter is omitted, because the dropbox comes from the
     * connection. createDSLSyntax must run first, since it sets up the syntax used below.
     */
    public AbstractDescribeDropBoxOperation(boolean inDropbox) {
        
        createDSLSyntax(NAME); 
        
        syntax.setAction("DESCRIBE DROPBOX");
        
        if(!inDropbox)
            addNameAtNodeNameParameter(new DropBoxNameAdviser());
        
        // The whole choice is optional; with none of its modifiers invokeLocal falls through to
        // the property table. The ACL inside the compound is renamed FOLDERACL so invokeLocal can
        // tell it from the top-level ACL, and the folder parameter is registered as folderName,
        // the key read for FOLDERACL.
        syntax
            .addModifier(new ChoiceModifier("CHOICE_").setRequired(false)
                            .addModifier(new Modifier("FOLDERS"))
                            .addModifier(new CompoundModifier("FOLDER_ACL_COMPOUND")
                                    .addModifier(new Modifier("FOLDER").addParameter(new IdentifierParameter("name").setName("folderName").setCompletionAdviser(new DropBoxFolderNameAdviser(NAME))))
                                    .addModifier(new Modifier("ACL").setName("FOLDERACL")))
                            .addModifier(new Modifier("ACL"))
                            .addModifier(new Modifier("RESOURCES")));
                                       
        syntax.setDescription("Returns properties for specified dropbox.");       
        
    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement);     
    }

    @Override
    public SLResponse invoke(
            SLStatement statement,
            MFSession session,
            long timeout) throws Exception {
        
        // The cast holds only for statements produced by convertDslToSl.
        return invokeDropBox(((Definition)statement).statement, session, timeout);
        
    }

    @Override
    protected SLResponse invokeRemote(
            DSLStatement statement, 
            MFSession session, 
            long timeout, 
            String dropBoxName, 
            String nodeName) throws Exception {
        
        // The DSL statement is rewrapped in a Definition so the receiving node can run it through
        // invoke again.
        return invokeRemote(new Definition(statement), session, timeout, nodeName);
        
    }

    @Override
    protected SLResponse invokeLocal(
            DSLStatement statement, 
            MFSession session, 
            long timeout,
            String dropBoxName) throws Exception {
        
        RowSet slResponse;
        
        // Any callable that is not a RuntimeContext is cast to DropBoxConnectionService, so
        // another type fails here with a ClassCastException.
        DropBox dropBox = 
                (callable instanceof RuntimeContext 
                ? ((RuntimeContext)callable).getDropBoxManager().lookupDropBox(dropBoxName)
                : ((DropBoxConnectionService)callable).getDropBoxAccessor().getDropBox()
                );

        if(dropBox == null)
            throw new Exception("Drop Box with specified name doesn't exist.");
        
        // The LIST check runs before any table is built, so no variant returns rows without it.
        DropBoxUtils.checkUserAccess(dropBox, session.getOwnerName(), DropBoxAccessControlOperation.LIST);

        // Owners and FULL users see real folder paths in the folders table; everyone else sees a
        // dash.
        boolean isOwnerOrFull = DropBoxUtils.isOwner(dropBox, session.getOwnerName()) 
                || DropBoxUtils.hasUserAccess(dropBox, session.getOwnerName(), DropBoxAccessControlOperation.FULL);

        // FOLDERS and RESOURCES share this table; RESOURCES appends rows for directories no folder
        // claims.
        if(statement.existsModifier("FOLDERS") || statement.existsModifier("RESOURCES")) {
                        
            slResponse = new RowSet(new RowMetaData()
                    .addColumn("Name", String.class)
                    .addColumn("Path", String.class)
                    .addColumn("Type", String.class)
                    .addColumn("Permissions", String.class)
                    .addColumn("Size On Disk", String.class)
                    .addColumn("File Size Limit", String.class)
                    .addColumn("Folder Size Limit", String.class)
                    .addColumn("Expiration", String.class)
                    );

            // Failure to create the accessor is swallowed. The accessor and the file system then
            // stay null and every folder row gets type UNKNOWN.
            DropBoxAccessor accessor = null;
            String sizeOnDisk = "n/a";
            
            try {
                accessor = 
                    callable instanceof RuntimeContext 
                                ? ((RuntimeContext)callable).getDropBoxManager().createDropBoxAccessor(dropBox.getName())
                                : ((DropBoxConnectionService)callable).getDropBoxAccessor()
                                ;
            } catch(Exception e) {                
            }
                
            FileSystem fileSystem = null;
            
            try {
            
                if(accessor != null)
                    fileSystem = accessor.createFileSystem(session.getOwnerName(), DropBoxPathNotation.OS);
                
                for(DropBoxFolder folder : dropBox.getFolders()) {
                    
                    // With a null file system the call inside getSizeOnDisk throws, is caught
                    // there and yields "n/a".
                    sizeOnDisk = getSizeOnDisk(fileSystem, folder.getPath());                    
                    
                    // A path that exists and is a directory is MANAGED_RESOURCE, and a missing
                    // path or a plain file is MISSING_RESOURCE. If the check throws, the exception
                    // is logged and the type stays UNKNOWN.
                    DropBoxResourceType type = DropBoxResourceType.UNKNOWN;
                    if(fileSystem != null) {
                        try {
                            if(fileSystem.exists(folder.getPath())) {
                                FileInfo info = fileSystem.getInfo(folder.getPath());
                                if(info.isDirectory())
                                    type = DropBoxResourceType.MANAGED_RESOURCE;
                                else
                                    type = DropBoxResourceType.MISSING_RESOURCE;
                            }
                            else
                                type = DropBoxResourceType.MISSING_RESOURCE;
                        } catch(Exception exception) {
                            Trace.logException(this, exception, true);
                        }
                    }
                    
                    ((RowSet)slResponse).addToRowSet(new Object[] {
                        folder.getName(),
                        isOwnerOrFull ? folder.getPath() : '-',
                        type.getValue(),
                        folder.getType().getNameForDescribe(),
                        sizeOnDisk,
                        folder.getFileSizeLimitString(),
                        folder.getFolderSizeLimitString(),
                        folder.getExpirationString()                        
                    });
                }
                
                // Takes the top-level directories of the file system and keeps only those whose
                // name matches no folder path after DropBoxUtils.normalizePath, compared ignoring
                // case.
                if(statement.existsModifier("RESOURCES")) {
                    
                    List<FileInfo> directories = fileSystem.list(".")
                        .stream()
                        .filter(i -> i.isDirectory())
                        .filter(i -> dropBox.getFolders()
                                .stream()
                                .filter(f -> 
                                        DropBoxUtils.normalizePath(f.getPath()).equalsIgnoreCase(DropBoxUtils.normalizePath(i.getName()))
                                ).count() == 0
                         )
                        .collect(Collectors.toList());
                    
                    // Unmanaged directories have no folder, so name and permissions show a dash
                    // and the limit and expiration columns stay empty.
                    for(FileInfo directory : directories) {
                        ((RowSet)slResponse).addToRowSet(new Object[] {
                                "-",
                                directory.getName(),
                                DropBoxResourceType.UNMANAGED_RESOURCE.getValue(),
                                "-",
                                getSizeOnDisk(fileSystem, directory.getName()),
                                "",
                                "",
                                ""
                            });
                    }
                }

            } finally {
                // Closing in finally releases the file system even when listing or reading info
                // throws.
                if(fileSystem != null)
                    fileSystem.close();
            }            
        }
        else if(statement.existsModifier("ACL")) {

            // The owner and the Admins group always come first with FULL. Later entries equal to
            // either are skipped, so neither is listed twice.
            slResponse = new RowSet(new RowMetaData()
                    .addColumn("Type", String.class)
                    .addColumn("Name", String.class)
                    .addColumn("ACL", String.class)
                    );
            
            ((RowSet)slResponse).addToRowSet(new Object[] {"user", dropBox.getOwner(), "[" + DropBoxAccessControlOperation.FULL.toString() + "]"});
            ((RowSet)slResponse).addToRowSet(new Object[] {"group", "Admins", "[" + DropBoxAccessControlOperation.FULL.toString() + "]"});
            
            DropBoxACLContext aclContext = dropBox.getAclContext();
            
            for(Map.Entry<CIString, DropBoxACL> entry : aclContext.getUsers().getMap().entrySet()) {
                
                if(!entry.getKey().equals(dropBox.getOwner()))
                    ((RowSet)slResponse).addToRowSet(new Object[] {"user", entry.getKey().toString(), entry.getValue().getOperations().toString()});
                
            }
            
            for(Map.Entry<CIString, DropBoxACL> entry : aclContext.getGroups().getMap().entrySet()) {
                
                if(!entry.getKey().equals("Admins"))
                    ((RowSet)slResponse).addToRowSet(new Object[] {"group", entry.getKey().toString(), entry.getValue().getOperations().toString()});
                
            }
            
        }
        else if(statement.existsModifier("FOLDERACL")) {
        
            slResponse = new RowSet(new RowMetaData()
                    .addColumn("Type", String.class)
                    .addColumn("Name", String.class)
                    .addColumn("ACL", String.class)
                    );

            ((RowSet)slResponse).addToRowSet(new Object[] {"user", dropBox.getOwner(), "[" + DropBoxAccessControlOperation.FULL.toString() + "]"});
            ((RowSet)slResponse).addToRowSet(new Object[] {"group", "Admins", "[" + DropBoxAccessControlOperation.FULL.toString() + "]"});
            
            // Unlike the dropbox ACL above, the folder's user and group entries are listed without
            // skipping the owner or Admins.
            String folderName = statement.getParameter("folderName").getValue();
            DropBoxFolder folder = dropBox.getFolderByName(folderName);
            
            // Getting no folder for the name ends the call with an exception instead of returning
            // only the two fixed rows.
            if(folder == null)
                throw new Exception("Folder with name '" + folderName + "' does not exist.");
            
            DropBoxACLContext aclContext = folder.getAclFolderContext();
            
            for(Map.Entry<CIString, DropBoxACL> entry : aclContext.getUsers().getMap().entrySet()) {
                ((RowSet)slResponse).addToRowSet(new Object[] {"user", entry.getKey().toString(), entry.getValue().getOperations().toString()});
            }
            
            for(Map.Entry<CIString, DropBoxACL> entry : aclContext.getGroups().getMap().entrySet()) {
                ((RowSet)slResponse).addToRowSet(new Object[] {"group", entry.getKey().toString(), entry.getValue().getOperations().toString()});
            }
            
        }
        else
        {
            // Default when no choice modifier is given: one property per row.
            slResponse = new RowSet(new RowMetaData().addColumn("Property", String.class).addColumn("Value", String.class));

			DropBoxAccessor accessor = null;
            String sizeOnDisk = "n/a";
            
            try {

                // Errors from creating the accessor and from the file system are both swallowed
                // here. Size stays "n/a", and the accessor may still be set if only the file
                // system failed; try-with-resources closes the file system.
                accessor = 
                    callable instanceof RuntimeContext 
                                ? ((RuntimeContext)callable).getDropBoxManager().createDropBoxAccessor(dropBox.getName())
                                : ((DropBoxConnectionService)callable).getDropBoxAccessor()
                                ;
				
				try(FileSystem fileSystem = accessor.createFileSystem(session.getOwnerName(), DropBoxPathNotation.OS)) {
					sizeOnDisk = getSizeOnDisk(fileSystem, ".");
				}
			} catch(Exception e) {                
            }
			
            boolean isOwner = DropBoxUtils.isOwner(dropBox, session.getOwnerName());
            // Root Folder shows administrators an S3 path as stored or a local path made absolute,
            // owners the raw value and others "****". Status is ERROR only for an enabled dropbox
            // whose accessor is null or in error, and Last Error is empty for disabled dropboxes.
            // Path Notation is the connection's notation, or FOLDERS under a RuntimeContext.
            boolean isAdmin = DropBoxUtils.isAdmin(getRuntimeContext(), session.getOwnerName());
			
            ((RowSet)slResponse).addToRowSet(new Object[] {"Name", dropBox.getName()});
            ((RowSet)slResponse).addToRowSet(new Object[] {"Root Folder", isAdmin ? (DropBoxUtils.isS3Path(dropBox.getRootFolder()) ? dropBox.getRootFolder() : new File(dropBox.getRootFolder()).getAbsolutePath().toString()) : (isOwner ? dropBox.getRootFolder() : "****")});
            ((RowSet)slResponse).addToRowSet(new Object[] {"FS Client Factory", dropBox.getFsClientFactory()});
            ((RowSet)slResponse).addToRowSet(new Object[] {"Folders Count", dropBox.getFolders().size()});
            ((RowSet)slResponse).addToRowSet(new Object[] {"Owner", dropBox.getOwner()});
            ((RowSet)slResponse).addToRowSet(new Object[] {"Node", dropBox.getNodeName()});
            ((RowSet)slResponse).addToRowSet(new Object[] {"Enabled", dropBox.isEnabled()});
			((RowSet)slResponse).addToRowSet(new Object[] {"Size On Disk", sizeOnDisk});
			((RowSet)slResponse).addToRowSet(new Object[] {"Acceptors", DropBoxUtils.listAcceptorsForDropBox(RuntimeContext.getInstance(), dropBox.getName()).stream().collect(Collectors.joining(","))});
			((RowSet)slResponse).addToRowSet(new Object[] {"Status", dropBox.isEnabled() && (accessor == null || accessor.isError()) ? "ERROR" : "OK"});
			((RowSet)slResponse).addToRowSet(new Object[] {"Last Error", dropBox.isEnabled() ? (accessor == null ? "Accessor is null." : (accessor.getException() != null ? Utils.formatExceptionWithUnrepeatedCauses(accessor.getException()) : "")) : ""});
            ((RowSet)slResponse).addToRowSet(new Object[] {"Path Notation", 
                callable instanceof DropBoxConnectionService 
                            ? ((DropBoxConnectionService)callable).getDropBoxPathNotation().toString()
                            : DropBoxPathNotation.FOLDERS.toString()});
            
        }
        
        // Every branch assigns slResponse or throws, so the wrapped RowSet is always set here.
        return new SLResponse(slResponse);
        
    }
	
	/**
	 * Reports a path's size in the best-fitting unit with two decimals. A size of zero or less, or
	 * any exception, including a null file system, gives "n/a".
	 */
	private String getSizeOnDisk(FileSystem fileSystem, String path) {
		try {
			FileInfo rootInfo = fileSystem.getInfo(path);
            return rootInfo.getSize() <= 0 ? "n/a" : SizeUnit.convertToBestFractional(rootInfo.getSize(), SizeUnit.BYTES).toStringWithPrecision(2);
		} catch(Exception e) {
			return "n/a";
		}
	}

}
