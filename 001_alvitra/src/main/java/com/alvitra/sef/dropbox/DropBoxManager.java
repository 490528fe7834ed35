package com.alvitra.sef.dropbox;

import com.alvitra.sef.dropbox.sdo.DropBox;

import java.util.List;
import java.util.function.Consumer;

/**
 * Manages the drop boxes.
 *
 */
public interface DropBoxManager {

	/**
	 * Destroy the drop box manager and release all resources.
	 */
	public void destroy();

    /**
     * Creates an accessor for the named drop box.
     */
    public DropBoxAccessor createDropBoxAccessor(String dropBoxName);
	/**
	 * Register a new drop box.
	 *
	 * @param dropBox is the drop box
	 * @throws DropBoxFactoryException if the drop box cannot be registered
	 */
	public void addDropBox(DropBox dropBox) throws DropBoxFactoryException;

    /**
     * Returns all registered drop boxes.
     */
    public List<DropBox> getDropBoxes();

	/**
	 * Lookup a drop box.
	 *
	 * @param name is the drop box name
	 * @return the drop box
	 */
	public DropBox lookupDropBox(String name);

    /**
     * Applies updateFunction to the named drop box's settings.
     */
    public void updateDropBox(String dropBoxName, Consumer<DropBox> updateFunction);
	/**
	 * Unregister a drop box.
	 *
	 * @param name is the drop box name
	 */
	public void dropDropBox(String name, boolean noBackups);

	/**
	 * Enable the drop box.
	 *
	 * @param name is the drop box name
	 */
	public void enable(String name);

	/**
	 * Disable the drop box.
	 *
	 * @param name is the drop box name
	 */
	public void disable(String name);

    public List<String> listDropBoxes();

    /**
     * Lists only the drop box names the given user is allowed to see.
     */
    public List<String> listDropBoxesVisibleBy(String userName);

	/**
	 * Check if drop box is enabled.
	 *
     * @param dropBoxName is the drop box name
     * @return true if the drop box is enabled
	 */
	public boolean isEnabled(String dropBoxName);

}
