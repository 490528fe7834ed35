package com.alvitra.sef.scheduler;

import com.alvitra.Trace;
import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.security.ComponentOwner;

import java.util.Date;
import java.util.UUID;

/**
 * SchedulerObject abstract class. All scheduler objects extend this class.
 */
abstract class AbstractSchedulerObject extends CloneableDataObject implements SchedulerObject {
	/** Scheduler. */
	transient SchedulerImpl scheduler;

	/** Object ID */
	private UUID oid;
	/** Name */
	private String name;
	/** Description */
	private String description;
	/** Author. */
	private String author;
	/** Owner. */
	private String owner;
	/** Creation time. */
	private Date creationTime;
	/** Last update time. */
	private Date lastUpdateTime;

	/**
	 * Creates an instance with the given name and author.
	 * @param name Name.
	 * @param author Author.
	 */
	protected AbstractSchedulerObject(String name, String author) {
		// The author also becomes the first owner.
		this(name, author, author);
	}
	
	/**
	 * Creates an object as a copy of another one.
	 * @param name New name.
	 * @param object Object to be copied.
	 * @param owner New owner.
	 */
	protected AbstractSchedulerObject(String name, AbstractSchedulerObject object, String owner) {
		// A copy gets a new OID and new creation and update times, and only the author and
		// description come from the source.
		this(name, object.author, owner);
		description = object.description;
	}
	
	/**
	 * Creates an instance as a copy of another one.
	 * @param object Instance to be copied.
	 */
	protected AbstractSchedulerObject(AbstractSchedulerObject object) {
		// This copy keeps the OID, so it is equal to the source under equals.
		this.scheduler = object.scheduler;
		this.oid = object.oid;
		this.name = object.name;
		this.description = object.description;
		this.author = object.author;
		this.owner = object.owner;
		this.creationTime = object.creationTime;
		this.lastUpdateTime = object.lastUpdateTime;
	}
	
	/**
	 * Creates an object with a unique identifier and creation time.
	 */
	private AbstractSchedulerObject() {
		// Each new object gets a random UUID, and equals compares objects by this UUID alone.
		setOID();
		this.creationTime = new Date();
		this.lastUpdateTime = new Date();
	}
	
	/**
	 * Creates an instance with the given name, author and owner.
	 * @param name Name.
	 * @param author Author.
	 * @param owner Owner.
	 */
	private AbstractSchedulerObject(String name, String author, String owner) {
		this();
		doSetName(name);
		doSetAuthor(author);
		doSetOwner(owner);
	}
	
	/* ========== Constructors Section End ========== */ 

	
	/**
	 * Updates the object with another one. Changes the name if it
	 * differs from the name of the instance to be copied from.
	 * @param another Another instance to update from.
	 * @throws SchedulerException If updating the object fails.
	 */
	protected void update(AbstractSchedulerObject another) throws SchedulerException {
		// check the name uniqueness, if needed
		if (!Utils.equalsNullSafe(this.name, another.name)) {
			// Uniqueness is checked only when the name actually changes, so an update that keeps
			// the name does not fail against the object itself.
			checkNameUniqueness(another.name);
			doSetName(another.name);
		}
		this.description = another.description;
		onUpdate();
	}
	
	/**
	 * Initializes the object with a scheduler.
	 * @param scheduler Scheduler.
	 */
	protected void init(SchedulerImpl scheduler) {
		this.scheduler = scheduler;
	}
	
	/**
	 * Performs the necessary init and checks when loaded from file storage.
	 * @param scheduler Scheduler to initialize the object with.
	 * @param oldFormatVersion Old format version.
	 * @throws SchedulerException If the init failed. 
	 */
	void initOnLoad(SchedulerImpl scheduler, OldFormatVersion oldFormatVersion) throws SchedulerException {
		init(scheduler);
		// init runs first because checkOnLoad may use the scheduler, for example to get the
		// default owner name.
		boolean needUpdate = checkOnLoad(oldFormatVersion);
		if (needUpdate) {
			updateInStorage();
		}
	}

	/**
	 * Performs the necessary checks when loaded from file storage. Returns
	 * <code>true</code> to trigger object update in storage if any changes
	 * are made.
	 * @param version Old format version.
	 * @return <code>true</code> if object update in storage is required, <code>false</code> otherwise.
	 * @throws SchedulerException If the checks fail.
	 */
	protected boolean checkOnLoad(OldFormatVersion version) throws SchedulerException {
		// Stored data without an owner gets the scheduler's default owner, and the object is saved
		// again.
		if (owner == null) {
			doSetOwner(scheduler.getDefaultOwnerName());
			return true;
		}
		return false;
	}

	/**
	 * Returns the unique identifier of this scheduler object.
	 * @return Unique identifier of this scheduler object.
	 */
	@Override
	public UUID getOID() {
		return oid;
	}
	
	/**
	 * Creates a unique identifier for this scheduler object.
	 */
	void setOID() {
		this.oid = UUID.randomUUID();
	}

	/**
	 * Returns the unique name of this scheduler object.
	 * @return Unique name of this scheduler object.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets a name for this scheduler object.
	 * @param name Name to be set.
	 * @throws SchedulerException If the name is not valid.
	 */
	@Override
	public synchronized void setName(String name) throws SchedulerException {
		// setName checks the name format only, not whether it is unique.
		SchedulerImpl.checkName(name);
		doSetName(name);
		onUpdate();
	}
	
	/**
	 * Sets the name for this scheduler object to the given value.
	 * @param name Name to be set.
	 */
	void doSetName(String name) {
		this.name = name;
	}

	/**
	 * Returns the description of this scheduler object.
	 * @return Description of this scheduler object.
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Sets a description for this scheduler object.
	 * @param description Description to be set.
	 */
	@Override
	public synchronized void setDescription(String description) {
		this.description = description;
		onUpdate();
	}

	/**
	 * Returns author of this scheduler object.
	 * @return Author of this scheduler object.
	 */
	@Override
	public String getAuthor() {
		return author;
	}
	
	/**
	 * Sets author to this scheduler object.
	 * @param author Author to be set.
	 */
	private void doSetAuthor(String author) {
		this.author = author;
	}

	/**
	 * Returns owner of this scheduler object.
	 * @return Owner of this scheduler object.
	 */
	@Override
	public String getOwner() {
		return owner;
	}
	
	/**
	 * Sets the owner of this scheduler object.
	 * @param owner Owner to be set.
	 * @throws SchedulerException If the object cannot be changed.
	 */
	void setOwner(ComponentOwner owner) throws SchedulerException {
		// The owner can change only while the object is disabled.
		checkDisabled();
		doSetOwner(owner.getName().toString());
		onUpdate();
	}
	
	/**
	 * Sets the owner of this scheduler object to the given value.
	 * @param owner Owner to be set.
	 */
	private void doSetOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Returns the creation time of this scheduler object.
	 * @return Creation time of this scheduler object.
	 */
	@Override
	public Date getCreationTime() {
		return creationTime;
	}

	/**
	 * Returns the last update time of this scheduler object.
	 * @return Last update time of this scheduler object.
	 */
	@Override
	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	/**
	 * Checks if this scheduler object is disabled.
	 * Throws an exception if the scheduler object cannot be changed.
	 * @throws SchedulerException If the scheduler object is not disabled.
	 */
	abstract protected void checkDisabled() throws SchedulerException;
	
	/**
	 * Throws an exception if an object with the same name
	 * as the received one exists.
	 * @param name Name to be used to check the database for
	 * 		  correct name uniqueness. Can be different than the object name.
	 */
	abstract protected void checkNameUniqueness(String name) throws SchedulerException;

	/**
	 * Sets the last update time to this scheduler object to the current time
	 * and updates the object in storage.
	 */
	protected void updateInStorage() {
		// The update time is set before saving, so the stored copy has the new time.
		onUpdate();
		doUpdateInStorage();
	}
	
	/**
	 * Updates the object in storage.
	 */
	abstract protected void doUpdateInStorage();

	/**
	 * Sets the last update time for this scheduler object.
	 */
	protected void onUpdate() {
		lastUpdateTime = new Date();
	}
	
	/**
	 * Logs the given message at info level.
	 * @param message Message to be traced.
	 */
	protected void logInfo(String message) {
		Trace.logInfo(this, toLogName() + " " + message);
	}
	
	/**
	 * Logs the given exception.
	 * @param exception Exception to be traced.
	 */
	protected void logException(Throwable exception) {
		Trace.logException(this, exception, false);
	}
	
	/**
	 * Logs the given error message.
	 * Prefixes the message with the object name.
	 * @param errorMessage Error message to be traced.
	 */
	protected void logError(String errorMessage) {
		Trace.logError(this, toLogName() + " " + errorMessage);
	}
	
	/**
	 * Logs the given exception and error message.
	 * Prefixes the message with the object name.
	 * @param exception Exception to be traced.
	 * @param errorMessage Error message to be traced.
	 */
	protected void logError(Throwable exception, String errorMessage) {
		logException(exception);
		logError(errorMessage);
	}
	
	/**
	 * Returns the name of this object enclosed in square brackets
	 * intended for logging.
	 * @return Name of this object enclosed in square brackets intended for logging.
	 */
	protected String toLogName() {
		return toLogName(getName());
	}
	
	/**
	 * Returns the according name of the object enclosed in square brackets
	 * intended for logging.
	 * @param object Scheduler object with the name to be formatted.
	 * @return The scheduler object name, enclosed in square brackets.
	 */
	protected static String toLogName(NamedObject object) {
		return toLogName(object.getName());
	}
	
	/**
	 * Returns the given name enclosed in square brackets intended for logging.
	 * @param name Name to be formatted.
	 * @return The scheduler object name, enclosed in square brackets.
	 */
	protected static String toLogName(String name) {
		return "[" + name + "]";
	}
	
	/**
	 * Returns the name of this object enclosed in square brackets, prefixed by
	 * type name, e.g. "Job [myJob]" or "Task List [myTaskList]".
	 * @return Name of this object enclosed in square brackets prefixed by the object type.
	 */
	abstract String toLogNameWithPrefix();
	
	/**
	 * Returns a detailed string representation of this scheduler object.
	 * @return A string representation of this scheduler object.
	 */
	@Override
	public String toString() {
		return "author=" + author;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		// Equality depends only on the OID, not on the name or other fields. Two objects with null
		// OIDs are treated as equal.
		return 
			this == other ||
			(other instanceof AbstractSchedulerObject &&
			Utils.equalsNullSafe(oid, ((AbstractSchedulerObject) other).oid));
	}
}
