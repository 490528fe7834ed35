/*
 * Provides the shared logic for "alter dropbox", which changes an existing DropBox's owner,
 * folders and user/group ACLs, and validates a requested new name. The constructor builds the
 * grammar, adding a name-at-node parameter only when the operation does not already run in a
 * DropBox context. convertDslToSl wraps the parsed statement in a Definition, and invoke passes it
 * to the inherited invokeDropBox. That method is expected to reach either invokeRemote, which
 * re-wraps the statement for another node, or invokeLocal. invokeLocal builds a Consumer and hands
 * it to the remote DropBox manager's updateDropBox, which applies it to the named DropBox. Inside
 * the consumer the steps run in a fixed order: access check, rename validation, ACL rewrite,
 * folder removal, folder alteration, folder creation, and finally the owner change.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.runtime.mf.operation.acceptor.AlterAcceptorOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxACL;
import com.alvitra.sef.dropbox.sdo.DropBoxACLContext;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public abstract class AbstractAlterDropBoxOperation<T extends SLCallable> extends AbstractDropBoxOperation<T>
{
	//
	// Constants
	//
	
	public static final String NAME = "alter dropbox";
	
	//
	// Constructors
	//

	public AbstractAlterDropBoxOperation(boolean dropBoxContext)
	{
		super();
		
		createDSLSyntax(NAME);
		
		syntax.setAction(NAME.toUpperCase());
		
		// In a DropBox context the target is already implied, so no name parameter is added to the
		// grammar.
		if (!dropBoxContext)
		{
			addNameAtNodeNameParameter(new AbstractDescribeDropBoxOperation.DropBoxNameAdviser(null));
		}
		
		// The parameter name "dropBoxNameNew" is the key invokeLocal reads when validating a
		// rename.
		syntax.addModifier(
			new Modifier("SET NAME")
				.addParameter(
					new IdentifierParameter("new name")
						.setName("dropBoxNameNew"))
				.setRequired(false));
		
		syntax.addModifier(
			new Modifier("SET OWNER", false)
				.addParameter(
					new IdentifierParameter("owner")
						.setCompletionAdviser(new AlterAcceptorOperation.UserCompletionAdviser())));
		
		// The block names "create" (ADD FOLDER) and "alter" (SET FOLDER) are the keys invokeLocal
		// passes to existsBlock and getBlock.
		syntax.addModifier(
				CreateDropBoxOperation
					.createFoldersBlock(
						"ADD FOLDER",
						"create",
						false)
						.setRequired(false));
		
		syntax.addModifier(
				CreateDropBoxOperation
					.createFoldersBlock(
						"SET FOLDER",
						"alter",
						true)
						.setRequired(false));
		
		// REMOVE FOLDER produces the set "drop", with one "folderName" per element. The optional
		// DELETE keyword is named "withContent" and makes invokeLocal also erase each removed
		// folder's files.
		syntax.addModifier(
			((CompoundModifier) 
				new CompoundModifier("DROP_COMPO")
					.addModifier(
						new CompoundModifier("REMOVE_FOLD_COMP")
							.addModifier(
								new Modifier("REMOVE FOLDER"))
							.addParameter(
								((SetParameter) new SetParameter("folders")
									.setName("drop"))
									.addParameter(
										new IdentifierParameter("folder name").setName("folderName"))))
					.setRequired(false))
				.addModifier(
					new Modifier("DELETE")
						.setName("withContent")
						.setRequired(false)));
		
		syntax.addModifier(
			CreateDropBoxOperation
				.createAclBlock(
					"SET USERS ACL",
					"usersacl",
					true,
					new AlterAcceptorOperation.UserCompletionAdviser()).setRequired(false));
		
		syntax.addModifier(
				CreateDropBoxOperation
					.createAclBlock(
						"SET GROUPS ACL",
						"groupsacl",
						true,
						new AlterAcceptorOperation.GroupCompletionAdviser()).setRequired(false));
		
		// Only the form that takes a DropBox name gets the extra note on disambiguating by node
		// name.
		if (dropBoxContext)
		{
			syntax.setDescription(CreateDropBoxOperation.DROPBOX_CREATE_ALTER_DESCRIPTION);
		}
		else
		{
			syntax.setDescription(CreateDropBoxOperation.DROPBOX_CREATE_ALTER_DESCRIPTION + 
				"\n" +
				"\n" +
				"If there is only one DropBox with specified name in the Sysplex, this " +
				"DropBox will be altered.\n" +
				"If there are several DropBoxes with specified name, node name should be specified."
			);
		}
	}
	
	//
	// AbstractSELOperation Implementation
	//
	
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		return new Definition(dslStatement);
	}
	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession session, long asyncWait) throws Exception
	{
		Definition definition = (Definition) slStatement;
		
		return invokeDropBox(definition.statement, session, asyncWait);
	}
	
	@Override
	protected SLResponse invokeRemote(DSLStatement dslStatement, MFSession session, long asyncWait, String dropBoxName, String remoteNodeName) throws Exception
	{
		// The dropBoxName argument is not used here; the same statement is re-wrapped and sent to
		// remoteNodeName.
		return invokeRemote(new Definition(dslStatement), session, asyncWait, remoteNodeName);
	}
	
	@Override
	protected SLResponse invokeLocal(DSLStatement statement, MFSession session, long asyncWait, String dropBoxName) throws Exception
	{
		// Full access is checked first, so a user without it changes nothing. Any DropBoxException
		// thrown later stops the remaining steps of this consumer.
		Consumer<DropBox> updateFunction = dropBox ->
		{
			DropBoxUtils.checkUserAccess(dropBox, session.getOwnerName(), DropBoxAccessControlOperation.FULL);
			
			// A null value is treated as no rename requested.
			String dropBoxNameNew = statement.getParameter("dropBoxNameNew").getValue(null);
			
			// A rename is allowed only when the DropBox is disabled, no local DropBox has the new
			// name, and the remote DropBox table has no entry for it on any node.
			if (dropBoxNameNew != null)
			{
				if (dropBox.isEnabled())
				{
					throw new DropBoxException("DropBox should be disabled to change its name.");
				}
				
			    if (getRuntimeContext().getDropBoxManager().lookupDropBox(dropBoxNameNew) != null)
			    {
					throw new DropBoxException("DropBox with specified new name '" + dropBoxNameNew + "' already exist.");
			    }
			    
			    Set<String> nodes = 
			    	getRuntimeContext().getDropBoxManagerRemote().getDropBoxTableManager().getDropBoxTable()
			    		.listDropBoxTableItemsSortedDesc(dropBoxNameNew)
			    		.stream()
			    			.map(i -> i.getDropBoxNodeName())
			    			.collect(Collectors.toSet());
			    
			    // Nodes are collected into a set, so each node is named once. For example, entries
			    // on nodes A and B give "... already exist in nodes [A, B]", while a single node
			    // gives "in node [A]".
			    if (nodes.size() > 0)
			    {
			    	throw new DropBoxException(
			    		"DropBox with specified new name '" + dropBoxNameNew + "' already exist in node" +
			    			(nodes.size() > 1 ? "s " : " ") +
			    			nodes);
			    }
			}
			
			DropBoxACLContext dropBoxACLContext = dropBox.getAclContext();
			
			// Clear the admin and owner ACLs so that any attempt to redefine them is detected below
			dropBoxACLContext.getUsers().setAcl("admin", new DropBoxACL());
			dropBoxACLContext.getGroups().setAcl("Admins", new DropBoxACL());
			dropBoxACLContext.getUsers().setAcl(dropBox.getOwner(), new DropBoxACL());
			
			// Dropping empty ACLs also removes the three entries just reset, so they stay empty
			// unless the statement's ACL blocks define them again.
			dropBoxACLContext.getUsers().removeEmptyAcls();
			dropBoxACLContext.getGroups().removeEmptyAcls();
			
			CreateDropBoxOperation.fillAcl(statement, dropBoxACLContext, "");
			
			// A non-empty ACL here can only have come from fillAcl, which means the statement
			// tried to redefine the admin user, the Admins group or the current owner, so the
			// whole change is rejected.
			if (!dropBoxACLContext.getUsers().getAcl("admin").isEmpty() ||
				!dropBoxACLContext.getGroups().getAcl("Admins").isEmpty() ||
				!dropBoxACLContext.getUsers().getAcl(dropBox.getOwner()).isEmpty() )
			{
				throw new DropBoxException("ACLs for admin or DropBox owner cannot be changed.");
			}
			
			dropBox.setAclContext(dropBoxACLContext);
			
			// Folders are removed before any are altered or created. For example, REMOVE FOLDER x
			// together with ADD FOLDER x first removes x and then creates it again.
			if (statement.existsSet("drop"))
			{
				StatementSetValue setValue = statement.getSet("drop");
				
				boolean deleteWithContent = statement.existsModifier("withContent");
				
				for (StatementValueList value : setValue.getElements())
				{
					String folderName = value.getParameter("folderName").getValue();
					
					// Files are erased only with DELETE and only when the folder exists;
					// removeFolderByName is called either way. The delete is recursive on the
					// folder's path, through a file system opened as the session owner. The
					// accessor is closed in finally even if the delete fails, and any failure is
					// rethrown as DropBoxException.
					if (deleteWithContent)
					{
						DropBoxFolder folder = dropBox.getFolderByName(folderName);
						
						if (folder != null)
						{
							DropBoxAccessor dropBoxAccessor = 
								getRuntimeContext().getDropBoxManagerRemote().createDropBoxAccessor(dropBox.getName());
							
							try
							{
								try (FileSystem fs =
									dropBoxAccessor.createFileSystem(session.getOwnerName(), DropBoxAccessor.DropBoxPathNotation.OS))
								{
									fs.delete(folder.getPath(), true);
								}
								finally
								{
									dropBoxAccessor.close();	
								}
							}
							catch (Exception exception)
							{
								throw new DropBoxException("os failed", exception);
							}
						}
					}
					
					dropBox.removeFolderByName(folderName);
				}
			}
			
			if (statement.existsBlock("alter"))
			{
				StatementBlockValue blockValue = statement.getBlock("alter");
			
				for (StatementValueList value : blockValue.getLines())
				{
					// SET FOLDER updates an existing folder in place. For an unknown name it
					// requires a path and adds a new folder instead.
					String folderNameAlter = value.getParameter("folder namealter").getValue("name");
					
					DropBoxFolder alterFolder = dropBox.getFolderByName(folderNameAlter);
					
					if (alterFolder == null)
					{
						String folderPathAlter = value.getParameter("folder pathalter").getValue("name"); 
						
						if (folderPathAlter == null)
						{
							throw new DropBoxException("Folder path is not set for folder " + folderNameAlter);
						}
						
						alterFolder = new DropBoxFolder(folderNameAlter, folderPathAlter);
						
						alterFolder = CreateDropBoxOperation.fillFolder(dropBox, value, "alter", alterFolder);
						
						dropBox.addFolder(alterFolder);
					}
					else
					{
						CreateDropBoxOperation.fillFolder(dropBox, value, "alter", alterFolder);
					}
				}
			}
			
			if (statement.existsBlock("create"))
			{
				StatementBlockValue blockValue = statement.getBlock("create");
			
				for (StatementValueList value : blockValue.getLines())
				{
					DropBoxFolder createFolder = CreateDropBoxOperation.createFolder(dropBox, value, "create");
					
					// ADD FOLDER with a name that already exists fills the existing folder instead
					// of adding a duplicate; the freshly built folder is then discarded.
					if (dropBox.getFolderByName(createFolder.getName()) != null)
					{
						createFolder = dropBox.getFolderByName(createFolder.getName());
						
						CreateDropBoxOperation.fillFolder(dropBox, value, "create", createFolder);
					}
					else
					{
						dropBox.addFolder(createFolder);
					}

				}
			}
			
			// The owner changes last, so the earlier ACL check used the previous owner's name.
			// Only administrators may change the owner.
			if (statement.existsParameter("owner"))
			{
				if (!session.getOwner().isAdministrator())
				{
					throw new DropBoxException("Only administrator user can change owner of DropBox account.");
				}
				
				dropBox.setOwner(statement.getParameter("owner").getValue());
			}
		};
		
        getRuntimeContext()
        	.getDropBoxManagerRemote()
        		.updateDropBox(dropBoxName, updateFunction);
        
		// The response has no rows; errors surface only as exceptions from updateDropBox.
		return new SLResponse();
	}
	
	//
	// Definition
	//
	
	public static class Definition extends AbstractSLStatement
	{
		//
		// Fields
		//

		private DSLStatement statement;
		
		//
		// Constructors
		//

		public Definition(DSLStatement statement)
		{
			super(NAME);
			
			// The whole parsed statement is kept so that invokeLocal and invokeRemote can read any
			// modifier from it.
			this.statement = statement;
		}
	}
	
}
