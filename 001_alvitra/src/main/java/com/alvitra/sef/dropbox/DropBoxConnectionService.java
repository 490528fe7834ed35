/*
 * Connection service that binds one user to one named DropBox. onInit builds the lexicon processor
 * and then the accessor: it looks the DropBox up through the runtime's remote manager, checks that
 * the user has some access, creates the accessor, and chooses the path notation from the user's
 * rights. destroy closes and clears the accessor, so getDropBoxAccessor returns null before onInit
 * and after destroy. The current path and the notation stay as mutable state that callers may read
 * and change.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractFactoryConnectionService;
import com.alvitra.sef.dropbox.dsl.DropBoxConnectionLexiconProcessor;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.slex.SemanticLexiconProcessor;

public class DropBoxConnectionService extends AbstractFactoryConnectionService {
	/**
	 * Public type name for DropBox connections.
	 */
	public static final String DROPBOX_TYPE_NAME = "DropBox";
	
	private DropBoxConnectionLexiconProcessor lexiconProcessor;
	private RuntimeContext context;
	private String dropBoxName;
	private String userName;
	private DropBoxAccessor accessor;
	/**
	 * Starts at "." and is only changed through setCurrentPath.
	 */
	private String currentPath = ".";
	/**
	 * FOLDERS until onInit runs, when it is recomputed from the user's rights.
	 */
	private DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation = DropBoxAccessor.DropBoxPathNotation.FOLDERS;
	
	public DropBoxConnectionService(RuntimeContext context, String dropBoxName, String userName) {
		this.context = context;
		this.dropBoxName = dropBoxName;
		this.userName = userName;
	}
	
	public RuntimeContext getContext() {
		return context;
	}

	@Override
	protected void onInit() throws Exception {
		// The lexicon processor is built from RuntimeContext.getInstance() and not from the
		// context field passed to the constructor.
		lexiconProcessor = new DropBoxConnectionLexiconProcessor(RuntimeContext.getInstance(), getDSLComponent(this));
		initDropBoxAccessor();
	}

	@Override
	public void destroy() {
		destroyDropBoxAccessor();
	}

	@Override
	public SemanticLexiconProcessor getLexiconProcessor() {
		return lexiconProcessor;
	}
	
	public DropBoxAccessor getDropBoxAccessor() {
		return accessor;
	}
	
	private void initDropBoxAccessor() throws Exception {
		DropBox dropBox = RuntimeContext.getInstance().getDropBoxManagerRemote().lookupDropBox(dropBoxName);
		if (dropBox == null) {
			// A missing DropBox fails here, before any access check, and leaves the accessor null.
			throw new DropBoxFactoryException("Dropbox '" + dropBoxName + "' does not exist.");
		}
		// Runs before the accessor is created, so if the check throws, no accessor is left to
		// close.
		DropBoxUtils.checkAccessAny(dropBox, userName);
		accessor = RuntimeContext.getInstance().getDropBoxManagerRemote().createDropBoxAccessor(dropBoxName);
		// owners and users with full access see OS paths, everyone else sees folders
		if (DropBoxUtils.isOwner(dropBox, userName)|| 
				DropBoxUtils.hasUserAccess(dropBox, userName, DropBoxAccessControlOperation.FULL)) {
			// For example, the DropBox owner, or a user granted FULL access, gets OS notation; a
			// user with narrower access keeps FOLDERS.
			dropBoxPathNotation = DropBoxAccessor.DropBoxPathNotation.OS;
		} else {
			dropBoxPathNotation = DropBoxAccessor.DropBoxPathNotation.FOLDERS;
		}
	}
	
	private void destroyDropBoxAccessor() {
		// The null check lets destroy run safely after a failed onInit or a second destroy.
		if(accessor != null) {
			accessor.close();
			accessor = null;
		}
	}

	@Override
	public ExternalParser getExternalParser() {
		// No external parser is supplied for DropBox connections.
		return null;
	}
	
	public String getCurrentPath() {
		return currentPath;
	}
	
	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}
	
	public String getDropBoxName() {
		return dropBoxName;
	}
	
	public void setDropBoxPathNotation(DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation) {
		this.dropBoxPathNotation = dropBoxPathNotation;		
	}
	
	public DropBoxAccessor.DropBoxPathNotation getDropBoxPathNotation() {
		return dropBoxPathNotation;
	}

}
