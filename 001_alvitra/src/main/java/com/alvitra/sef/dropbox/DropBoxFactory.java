/*
 * Keeps this node's dropboxes in an in-memory map and keeps that map in step with a configuration
 * store under the dropboxes namespace. init builds an empty name-keyed map and a Configurator for
 * that namespace. It then loads every bound object, skipping invalid ones and filling in blank
 * folder names. The add, update and remove methods change the Configurator binding and the map
 * together, so both hold the same names. Lookup and change methods use the map created in init, so
 * init must run before them.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.Trace;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.utils.Configurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DropBoxFactory extends AbstractRuntimeFactory
{
	/**
	 * Root namespace for dropbox objects; the constructor copies it into namespace, which init
	 * then passes to the Configurator.
	 */
	public final static String DROPBOXES_NAMESPACE = "/sys/dropboxes/";
	
	protected String namespace;
	protected List<String> supportedModels;

	// Transient members are intentionally out of serializable interface of object.
	protected transient SemanticType semanticType;
	protected transient List<SemanticType> supportedTypes;
	protected transient Map<String, DropBox> objects;
	protected transient Configurator<DropBox> configurator;

	/**
	 * Checks the runtime context, then builds the supported model names right away, which in turn
	 * creates the semantic types.
	 */
	public DropBoxFactory ()
	{
		checkContext();
		this.namespace = DROPBOXES_NAMESPACE;
		listSupportedModels();
	}

	public void init(RuntimeContext ctx) throws FabricException
	{
	    AbstractRuntimeFactory.checkContext();
		try
		{
			// The map is created anew here, so calling init again drops the loaded entries and
			// reloads them from the store.
			objects = new HashMap<>();
			configurator = new Configurator<>(namespace);

			loadObjects();

		} catch (Exception e)
		{
			// Any failure, including one from loading, is wrapped in a FabricException that
			// carries the factory name; the success message is logged only after the try
			// completes.
			throw new FabricException("Initialization of " + getName() + " failed.", e);
		}
		Trace.logInfo(this, getName() + " initialized.");
	}

	public void destroy()
	{
	    // DO NOTHING.
	}

	public String getName()
	{
		return "DropBoxFactory";
	}

	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * @return
	 *	the list of SemanticType of the factory objects, built on first use.
	 */
	public List<SemanticType> getSupportedTypes ()
	{
	    // Built only on the first call; later calls return the same list instance.
	    if (supportedTypes == null)
	    {
	        supportedTypes = new ArrayList<SemanticType>();
	        addSupportedTypes();
	    }
        return supportedTypes;
	}

	public List<String> listSupportedModels ()
	{
		if (supportedModels == null)
		{
			supportedModels = new ArrayList<>();

			// Models are the type names of the supported types, sorted; with only the "DropBox"
			// type registered, the result is the single name "DropBox".
			for (SemanticType type: getSupportedTypes())
			    supportedModels.add(type.getTypeName());

		    Collections.sort(supportedModels);
	    }
		return supportedModels;
	}

	public List<DropBox> getDropBoxes()
	{
		// Returns a copy of the values, so callers can change the list without touching the map;
		// null means init has not run yet.
		return objects != null ? new ArrayList<>(objects.values()) : null;
	}

	public DropBox lookupDropBox(String name)
	{
	    return objects.get(name);
	}

	public List<String> listDropBoxes()
	{
		return new ArrayList<>(objects.keySet());
	}

	public boolean isDropBoxExists(String name)
	{
		return objects.containsKey(name);
	}

	/**
	 * Binds into the Configurator before putting into the map, so a failed bind leaves the map
	 * unchanged. Any failure, including the duplicate-name check, reaches the caller wrapped as
	 * "Adding dropbox ... failed", with the original exception as its cause.
	 */
	public DropBox addDropBox(DropBox db) throws DropBoxFactoryException
	{
		try
		{
			validateDropBox(db);
			if (isDropBoxExists(db.getName())) {
				throw new DropBoxFactoryException(6002, "DropBox '" + db.getName() + "' already exist.");
			}

			configurator.bindObject(db.getName(), db);
			putDropBox(db.getName(), db);

			return db;

		} catch (Exception e)  {
			throw new DropBoxFactoryException(6002, "Adding dropbox " + db.getName() + " failed.", e);
		}
	}

	/**
	 * Replaces an existing entry: unbinds and removes the old one, then binds and stores the new
	 * object under the same name. If the unbind succeeds but the bind then throws, the name is
	 * gone from both the store and the map.
	 */
	public DropBox updateDropBox(DropBox db) throws DropBoxFactoryException
	{
		try
		{
			validateDropBox(db);
			if (!isDropBoxExists(db.getName())) {
				throw new DropBoxFactoryException(6002, "DropBox '" + db.getName() + "' doesn't exist.");
			}

			configurator.unbindObject(db.getName());
			objects.remove(db.getName());

			configurator.bindObject(db.getName(), db);
			putDropBox(db.getName(), db);

			return db;

		} catch (Exception e)  {
			throw new DropBoxFactoryException(6002, "Updating dropbox " + db.getName() + " failed.", e);
		}
	}

	public void removeDropBox(String name) throws DropBoxFactoryException
	{
		try
		{
			// Unbinds from the store before checking the map, so a name missing from the map is
			// reported only after the unbind call has run.
			configurator.unbindObject(name);
			DropBox removed = objects.remove(name);
			if (removed == null) {
				throw new DropBoxFactoryException(6002, "DropBox '" + name + "' doesn't exist.");
			}
		} catch (ObjectConfigurationException e) {
			throw new DropBoxFactoryException(6002, "Removing dropbox '" + name + "' failed.", e);
		}
	}

	/**
	 * For each name bound in the store: skip it if it is already in the map or is the DropBoxTable
	 * configlet, load it, put it in the map, then fill in blank folder names.
	 */
	private void loadObjects() throws Exception
	{
        for (String objectName : configurator.listBoundNames())
        {
        	if (isDropBoxExists(objectName))
        		continue;

        	// The DropBoxTable configlet is not a dropbox.
        	if (DropBoxTable.class.getSimpleName().equals(objectName))
        		continue;

        	DropBox object;
        	try
        	{
    			object = (DropBox) configurator.loadObject (objectName);
        	}
        	catch (Throwable t)
        	{
        		// An object that fails to load is logged and skipped. The cause chain is walked to
        		// the first TFCacheException, and if one is found, its artifact is moved to junk.
        		// For example, a wrapper around a wrapper around a TFCacheException yields the
        		// inner one's artifact.
        		Trace.logException(this, t, false);
        		Trace.logError(this, "Object '" + objectName + "' is invalid. Skipping.");

        		String artifactPath = null;
        		Throwable cause = t.getCause();
        		while (cause != null)
        		{
        			if (cause instanceof TFCacheException)
        			{
        				artifactPath = ((TFCacheException)cause).getArtifact();
        				break;
        			}
        			cause = cause.getCause();
        		}
        		if (artifactPath != null)
           			configurator.moveObjectToJunk(artifactPath);
        		continue;
        	}
        	try
        	{
    			putDropBox (objectName, object);
        	}
        	catch (Exception e)
        	{
        		// A failure while storing is only logged; the object still goes on to the
        		// folder-name update.
        		processException(e, object);
        	}

        	updateDropBoxFolderNames(object);
        }
	}

    /**
     * Folders with a null or empty name get a name built from their path. If any folder changed,
     * updateDropBox rebinds the dropbox so the new names are saved in the store. That call needs
     * the dropbox to be in the map already, which putDropBox has done just before.
     */
    private DropBox updateDropBoxFolderNames(DropBox ds) throws DropBoxFactoryException {
        boolean changed = false;
        List<DropBoxFolder> folders = ds.getFolders();
        for (DropBoxFolder f : folders) {
            DropBoxFolder actualFolder = ds.getFolderByPath(f.getPath());
            if (actualFolder != null && (actualFolder.getName() == null || actualFolder.getName().length() == 0)) {
                // update folder name
                actualFolder.setName(DropBoxUtils.buildFolderNameFromPath(actualFolder.getPath()));
                changed = true;
            }
        }
        if (changed) {
            updateDropBox(ds);
        }
        return ds;
    }

	/**
	 * Stamps the dropbox with the runtime context's name before storing it; a null dropbox is
	 * stored as is, without stamping.
	 */
	private void putDropBox(String objectName,DropBox db) throws DropBoxFactoryException
	{
		if (db != null)
	    	db.setNodeName (((RuntimeContext) context).getName());

		objects.put(objectName, db);
	}

    private void processException(Exception e, DropBox object) throws Exception
    {
   		Trace.logException(this, e, true);
    }

	/**
	 * Only the name is checked: a null or empty name fails with code 6007.
	 */
	private static void validateDropBox(DropBox db) throws DropBoxFactoryException {
		if (db.getName() == null || db.getName().isEmpty()) {
			throw new DropBoxFactoryException(6007, "DropBox must have a name.");
		}
	}

	private void addSupportedTypes()
	{
		addSupportedType("DropBox", DropBox.class, "Core DropBox object.");

	}

	/**
	 * Creates the type through the base factory and appends it to supportedTypes, which
	 * getSupportedTypes has already created.
	 */
	private void addSupportedType(String typeName, Class objectClass, String description)
	{
		SemanticType type;
		type = createSemanticType(typeName, objectClass, true);
		type.setDescription(description);

		supportedTypes.add(type);
	}
}
