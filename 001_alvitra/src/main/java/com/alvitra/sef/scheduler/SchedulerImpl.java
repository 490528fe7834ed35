/*
 * Keeps the scheduler's metasets, task lists, jobs, triggers, time windows, notify templates and
 * execution history in a SchedulerStore and offers package-level operations on them. Most changing
 * operations run in one sequence: take the shared mutex, require the ACTIVE state, look the object
 * up by name or OID, check the caller's rights against its owner, change it, write it back to the
 * store and hand out a copy. Execution is prepared under the mutex but run outside it, either on
 * the caller's thread or on a new fabric thread. Completion, advisory and mail events are built
 * here, and mail text is expanded through macros, named templates and @-placeholders.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.dispatcher.AbstractSchedulerImpl;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.User;
import com.alvitra.sef.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

/**
 * Lifecycle: init, then open to reach ACTIVE. A failed store setup leaves SUSPENDED, from which
 * recover retries, and destroy ends in DESTROYED.
 */
public class SchedulerImpl extends AbstractSchedulerImpl {

	/**
	 * Maps each known parameter name to its raw value. setParameter only accepts names already
	 * present here, and getResolvedParameter passes the value through the macro processor on every
	 * read.
	 */
	private Map<String, String> parameters = new HashMap<>();

	/**
	 * Backing store for every scheduler object. recover replaces it, and destroy sets it to null,
	 * after which the delegating methods below have no store to call.
	 */
	private transient SchedulerStore store;
 
	private transient MacroProcessor macroProcessor;

	private transient JSONSerializer emailSerializer;

	/**
	 * Lifecycle state read by checkState: only ACTIVE lets guarded operations through, and recover
	 * accepts only SUSPENDED.
	 */
	private transient SchedulerState state = SchedulerState.NOT_INITIALIZED;
	/**
	 * Guards changes to scheduler objects and lifecycle transitions. Java monitors are reentrant,
	 * so a method already holding it can call helpers such as doUpdateWithException that
	 * synchronize on it again.
	 */
	private transient Object mutex = new Object();
	/**
	 * Separate lock for template add, remove and set, so template edits do not wait on the main
	 * mutex.
	 */
	private transient Object templateMutex = new Object();

	/**
	 * A template reference is written TEMPLATE_START + name + TEMPLATE_END, so "$t:{Default}"
	 * refers to the template named Default.
	 */
	private static final String TEMPLATE_START = "$t:{";
	private static final String TEMPLATE_END = "}";
	private static final String DEFAULT_TEMPLATE_NAME = "Default";
	
	/**
	 * Default notify subject, stored as the SUBJECT template named Default. Its @-placeholders are
	 * replaced by resolveSpecialMacros when a mail is built.
	 */
	private static final String DEFAULT_NOTIFY_SUBJECT_TEMPLATE_VALUE = new StringBuilder()
			.append("[$gvar:(SYS.system)]")
			.append(" [$gvar:(SYS.sys_type)]")
			.append(" [@nodeName]")
			.append(" [@advisoryType]")
			.append(" [JOB:@jobName]")
			.append(" Scheduler Status")
			.toString(); 
	private static final String DEFAULT_NOTIFY_BODY_TEMPLATE_VALUE =
			"@fullAdvisory";

	/**
	 * Evaluates to "$t:{Default}". It is the fallback subject or body when the caller's text is
	 * empty or resolves to empty.
	 */
	private static final String DEFAULT_TEMPLATE_PARAMETER = TEMPLATE_START + DEFAULT_TEMPLATE_NAME + TEMPLATE_END;

	protected SchedulerImpl() {
		super();
	}

	protected void initEmailSerializer(JSONSerializer emailSerializer) {
		this.emailSerializer = emailSerializer.withPrettyPrint(true);
	}

	@Override
	protected void init() throws Exception {
		// super.init runs before the state moves to INITIALIZING and before the store is built.
		super.init();

		state = SchedulerState.INITIALIZING;

		this.macroProcessor = new MacroProcessor();
		// init assigns a fresh macro processor and fresh lock objects, and every synchronized
		// block after init uses these instances.
		this.mutex = new Object();
		this.templateMutex = new Object();
		// A store failure here does not propagate: initStore logs it and marks the scheduler
		// SUSPENDED, leaving recover as the way back.
		initStore(false);
	}

	/**
	 * Builds and initializes a new store, then seeds the default notify templates. The recovery
	 * flag only decides what happens when something fails.
	 */
	private void initStore(boolean recovery) throws Exception {
		try {
			store = new SchedulerStore(this);
			store.init();
			initTemplates();
		}
		catch (Exception e) {
			// During recovery the exception reaches recover's caller and the state stays
			// SUSPENDED. On first initialization the exception is logged and swallowed, and the
			// state is set to SUSPENDED.
			if (recovery) {
				//throw any exception on recovery
				Trace.logError(this, "Scheduler recovery failed.");
				throw e;
			}
			else {
				setState(SchedulerState.SUSPENDED);
				Trace.logException(this, e, true);
				Trace.logError(this, "Initialization of Scheduler failed.");
			}
		}
	}

	@Override
	protected void open() {
		/* start scheduling */
		synchronized (this.mutex) {
			// store.open comes before the state change, so ACTIVE is set only when store.open
			// returns normally.
			store.open();
			state = SchedulerState.ACTIVE;
		}
	}

	@Override
	protected void destroy() {

		/* stop scheduling */
		synchronized (this.mutex) {
			// From here on checkState rejects operations, including addTemplate and addExecution,
			// which check the state without taking the mutex.
			state = SchedulerState.DESTROYING;

			// The null check skips teardown when no store is assigned, for example after an
			// earlier destroy.
			if (store != null) {
				store.destroy();
				store = null;
			}

			super.destroy();

			state = SchedulerState.DESTROYED;
		}
	}

	@Override
	protected Scheduler getScheduler(String userName) {
		// Each call wraps this scheduler in a new SchedulerProxy bound to the given user name.
		return new SchedulerProxy(this, userName);
	}

	protected void setState(SchedulerState state) {
		this.state = state;
	}

	@Override
	protected SchedulerState getState() {
		return state;
	}

	/**
	 * Guard used by most operations. Any state other than ACTIVE fails with code 6151 and names
	 * the current state; a call made while SUSPENDED, for example, reports SUSPENDED.
	 */
	protected void checkState() throws SchedulerException {
		if (state != SchedulerState.ACTIVE) {
			throw new SchedulerException(6151,
					"Scheduler not active (in " + state + " state).");
		}
	}

	@Override
	protected void recover() throws Exception {
		// The mutex is held for the whole recovery, so guarded operations wait until the rebuilt
		// store is open.
		synchronized (this.mutex) {
			if (state != SchedulerState.SUSPENDED) {
				throw new SchedulerException(6151,
						"Scheduler not in SUSPENDED state.");
			}

			Trace.logInfo(this, "Scheduler Recovery...");

			//reinitialize the store
			initStore(true);

			// open sets ACTIVE only after the rebuilt store opens. A failing initStore(true)
			// throws before this point and leaves the state SUSPENDED.
			this.open();

			Trace.logInfo(this, "Scheduler recovered.");

		}
	}


	/* Parameters */
	private void initParameters() {
		// A missing map is replaced and update runs only in that case. An existing map keeps its
		// entries and nothing is written.
		boolean save = false;
		if (this.parameters == null) {
			this.parameters = new HashMap<>();
			save = true;
		}

		if (save) {
			update();
		}
	}
	
	/**
	 * Adds the entry only when the name is absent and returns true in that case. An existing value
	 * is never overwritten.
	 */
	private boolean setDefaultParameter(String name, String defaultValue) {
		if (!this.parameters.containsKey(name)) {
			this.parameters.put(name, defaultValue);
			return true;
		}
		return false;
	}
	
	String getParameter(String name) {
		return this.parameters.get(name);
	}
	
	/**
	 * Reads the raw value and runs it through the macro processor on each call; no resolved value
	 * is cached.
	 */
	String getResolvedParameter(String name) {
		return this.macroProcessor.process(parameters.get(name));
	}
	
	void setParameter(String name, String newValue, String userName) throws SchedulerException {
		synchronized (this.mutex) {
			// A name missing from the map, or mapped to null, is reported as unknown with code
			// 6008.
			String currentValue = getParameter(name);
			if (currentValue == null) {
				throw new SchedulerException(6008,
						"Unknown Scheduler parameter '" + name +"'.");
			}
			// Setting the current value again changes nothing and skips the administrator check.
			// Only a real change requires an administrator and is persisted through update.
			if (!currentValue.equals(newValue)) {
				User user = getUser(userName);
				if (!user.isAdministrator()) {
					throwInsufficientRights("User '" + userName +"' has insufficient rights for this operation.");
				}
				parameters.put(name, newValue);
				update();
			}
		}
	}
	
	/**
	 * Returns a new list of the names, so callers can change the list without touching the
	 * parameter map.
	 */
	List<String> listParameters() {
		return new ArrayList<>(this.parameters.keySet());
	}

	/* Session */
	long getSessionId() throws SchedulerException  {
		// The session and describe methods delegate straight to the store, with no state or rights
		// checks.
		return store.getSessionId();
	}

	RowSet describeSession() throws SchedulerException {
		return store.describeSession();
	}

	RowSet describeDataspace() throws SchedulerException {
		return store.describeDataspace();
	}
	
	RowSet describeDataspaceHealth() throws SchedulerException {
		return store.describeDataspaceHealth();
	}

	RowSet describeDataspaceConsistency() throws SchedulerException {
		return store.describeDataspaceConsistency();
	}

	RowSet describeCollections() throws SchedulerException {
		return store.describeCollections();
	}

	RowSet describeCollectionsHealth() throws SchedulerException {
		return store.describeCollectionsHealth();
	}

	RowSet describeCollectionsConsistency() throws SchedulerException {
		return store.describeCollectionsConsistency();
	}

	/* Time Windows */
	@Override
	protected void addTimeWindow(TimeWindow timeWindow) throws SchedulerException {
		super.addTimeWindow(timeWindow);
	}

	@Override
	protected void doAddTimeWindow(TimeWindow timeWindow) throws SchedulerException {
		store.addTimeWindow(timeWindow);
	}

	@Override
	protected void removeTimeWindow(String timeWindowName) throws SchedulerException {
		super.removeTimeWindow(timeWindowName);
	}

	@Override
	protected boolean doRemoveTimeWindow(String timeWindowName) throws SchedulerException {
		return store.removeTimeWindow(timeWindowName);
	}

	@Override
	protected void setTimeWindow(TimeWindow timeWindow) throws SchedulerException {
		super.setTimeWindow(timeWindow);
	}

	@Override
	protected boolean doSetTimeWindow(TimeWindow timeWindow) throws SchedulerException {
		return store.setTimeWindow(timeWindow);
	}

	boolean existsTimeWindow(String timeWindowName) {
		return store.existsTimeWindow(timeWindowName);
	}

	TimeWindow getTimeWindow(String timeWindowName) {
		return store.getTimeWindow(timeWindowName);
	}
	
	List<TimeWindow> getTimeWindows() {
		return store.getTimeWindows();
	}
	
	List<String> listTimeWindows() {
		return store.listTimeWindows();
	}

	/* Sysplex */
	@Override
	protected Map<String, TimeWindow> getTimeWindowsMap() {
		// Returns the store's own map. synchronizeTimeWindowsInSysplex also passes this map to
		// Utils.removeAll.
		return store.getTimeWindowMap();
	}

	@Override
	protected void synchronizeTimeWindowsInSysplex(Map<String, TimeWindow> timeWindows, boolean newOnly) throws SchedulerException {
		// When newOnly is false, Utils.removeAll is applied to the incoming map and the store's
		// map before the add loop. When newOnly is true, every incoming window goes straight to
		// store.addTimeWindow.
		if (!newOnly) {
			Utils.removeAll(timeWindows, store.getTimeWindowMap());
		}

		for (TimeWindow timeWindow : timeWindows.values()) {
			store.addTimeWindow(timeWindow);
		}
	}

	@Override
	protected void synchronizeTimeWindowsInNode(Map<String, TimeWindow> timeWindows) throws SchedulerException {
		// Node-level synchronization calls store.addOrUpdateTimeWindow for each incoming window,
		// whereas the sysplex variant calls addTimeWindow.
		for (TimeWindow timeWindow : timeWindows.values()) {
			store.addOrUpdateTimeWindow(timeWindow);
		}
	}

	/* Metasets */
	Metaset createMetaset(String name, String description, Map<String, Object> predefinedValues,
			boolean staticMetaset, String userName) throws SchedulerException {

		// Sequence: state check, name validation and uniqueness (6154 on a duplicate), build with
		// the calling user as owner, init, store under an unused OID, then return a clone rather
		// than the stored instance.
		synchronized (mutex) {
			checkState();

			checkMetasetName(name);

			// The owner recorded is the name of the User returned by getUser, not the raw userName
			// argument.
			Metaset metaset = new Metaset(name, getUser(userName).getName().toString(), staticMetaset);
			metaset.setDescription(description);
			// The false flag here and the true flag in updateMetaset are the only difference in
			// how predefined values are added on create and on update.
			metaset.addPredefinedValues(predefinedValues, false);

			metaset.init(this);

			addMetaset(metaset);
			
			return doCopy(metaset);
		}
	}

	Metaset updateMetaset(String name, String description, Map<String, Object> predefinedValues,
			Boolean staticMetaset, String userName) throws SchedulerException {
		synchronized (this.mutex) {
			checkState();

			// The lookup throws 6153 for an unknown name and then applies the owner rights check.
			Metaset metaset = getExistingMetaset(name, getUser(userName));

			// Each null argument leaves its attribute unchanged, so a caller can update only the
			// description by passing null for the rest.
			if (description != null) {
				metaset.setDescription(description);
			}

			if (predefinedValues != null) {
				metaset.addPredefinedValues(predefinedValues, true);
			}

			if (staticMetaset != null) {
				metaset.setStatic(staticMetaset);
			}

			// onUpdate runs after all field changes and before the store write.
			metaset.onUpdate();
			
			return doUpdateWithException(metaset);
		}
	} 

	private Metaset getExistingMetaset(String metasetName, User user) throws SchedulerException {
		Metaset metaset = doGetMetaset(metasetName);
		if (metaset == null) {
			throw new SchedulerException(6153,
					Metaset.toLogNameWithPrefix(metasetName) + " does not exist.");
		}
		return checkRights(user, metaset);
	}
	
	Metaset createMetaset(String name, String sourceName, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			checkMetasetName(name);

			// Either copies the existing metaset named by sourceName or builds an empty one; in
			// both cases the calling user is the owner.
			Metaset metaset = createMetasetInstance(name, sourceName, getUser(userName).getName().toString());

			metaset.init(this);

			addMetaset(metaset);

			return doCopy(metaset); 
		}
	}

	private void checkMetasetName(String metasetName) throws SchedulerException {

		checkName(metasetName);

		if (store.existsMetaset(metasetName)) {
			throw new SchedulerException(6154,
					Metaset.toLogNameWithPrefix(metasetName) + " already exists.");
		}
	}

	private void addMetaset(Metaset metaset) throws SchedulerException {

		// OIDs are regenerated until no stored metaset has the same one, so store.addMetaset is
		// never handed a duplicate OID.
		while (store.existsMetaset(metaset.getOID())) {
			// newly generated OID can be equal to OID of existing metaset -> change OID in such case
			metaset.setOID();
		}

		store.addMetaset(metaset);
	}

	private Metaset createMetasetInstance(String metasetName, String sourceMetasetName, String owner) throws SchedulerException {
		Metaset sourceMetaset = null;
		// A null source name means a fresh metaset. A source name that does not resolve fails with
		// 6153 and does not fall back to a fresh one.
		if (sourceMetasetName != null) {
			sourceMetaset = doGetMetaset(sourceMetasetName);
			if (sourceMetaset == null) {
				throw new SchedulerException(6153,
						Metaset.toLogNameWithPrefix(sourceMetasetName) + " does not exist.");
			}
		}

		return sourceMetaset != null ?  new Metaset(metasetName, sourceMetaset, owner) :
				new Metaset(metasetName, owner);
	}

	Metaset updateMetaset(Metaset metaset, Boolean staticMetaset, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			// Only the OID of the caller's copy is used to locate the stored metaset; the copy
			// itself is just the source of the changes that update applies.
			Metaset updatedMetaset = getExistingMetaset(metaset.getOID(), getUser(userName));

			updatedMetaset.update(metaset);
			
			if (staticMetaset != null) {
				updatedMetaset.setStatic(staticMetaset);
			}

			return doUpdateWithException(updatedMetaset);
		}
	}

	private Metaset getExistingMetaset(UUID oid, User user) throws SchedulerException {
		Metaset metaset = doGetMetaset(oid);
		if (metaset == null) {
			throw new SchedulerException(6153,
					Metaset.toLogNameWithPrefix(oid.toString()) + " does not exist.");
		}
		return checkRights(user, metaset);
	}

	void dropMetaset(String metasetName, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			// An unknown name is a silent no-op. For an existing metaset the caller must be an
			// administrator.
			Metaset metaset = doGetMetaset(metasetName);
			if (metaset != null) {
				checkRights(userName);
				// Task lists refer to a metaset by OID and dataspaces refer to it by name, so both
				// kinds of reference are checked before removal; either one fails the drop with
				// 6152.
				if (hasAssociatedTaskList(metaset) || hasAssociatedDataspace(metaset)) {
					throw new SchedulerException(6152,
							metaset.toLogNameWithPrefix() + " attached at least to one Task List or Dataspace and cannot be dropped.");
				}

				store.removeMetaset(metaset.getOID());
			}
		}
	}

	boolean existsMetaset(String metasetName) {
		return store.existsMetaset(metasetName);
	}

	/**
	 * Both getMetaset variants return a clone of the stored metaset, or null when it does not
	 * exist, with no rights check.
	 */
	Metaset getMetaset(String metasetName) {
		return newMetasetInstance(metasetName);
	}
	
	Metaset newMetasetInstance(String metasetName) {
		return doCopy(doGetMetaset(metasetName));
	}
	
	Metaset getMetaset(UUID metasetOID) {
		return newMetasetInstance(metasetOID);     
	}     
	
	Metaset newMetasetInstance(UUID metasetOID) {
		return doCopy(doGetMetaset(metasetOID));
	}

	/**
	 * The list holds the clones made by doCopy, not the stored instances.
	 */
	List<Metaset> getMetasets() {
		return store.getMetasets().stream()
				.map(this::doCopy)
				.collect(Collectors.toList());
	}

	List<String> listMetasets() {
		return store.listMetasetNames();
	}

	Metaset doGetMetaset(UUID metasetOID) {
		return store.getMetaset(metasetOID);
	}

	Metaset doGetMetaset(String metasetName) {
		return store.getMetaset(metasetName);
	}

	/**
	 * Central copy point for metasets: null stays null, otherwise Metaset.clone is returned.
	 */
	Metaset doCopy(Metaset metaset) {
		return metaset != null ? metaset.clone() : null;
	}
	
	/**
	 * Writes the stored instance and returns a clone of it, so the caller never receives the
	 * stored object.
	 */
	private Metaset doUpdateWithException(Metaset metaset) throws SchedulerException {
		store.updateMetaset(metaset);
		return this.doCopy(metaset);
	}

	private boolean hasAssociatedTaskList(Metaset metaset) {
		return this.store.getTaskLists().stream()
				.anyMatch(tl -> Utils.equalsNullSafe(tl.getMetasetOID(), metaset.getOID()));
	}

	/**
	 * Each dataspace is cast to AbstractDataspace to read its metaset name, and the names are
	 * compared null-safely.
	 */
	private boolean hasAssociatedDataspace(Metaset metaset) {
		return this.getContext().getDataspaceManager().getDataspaces().stream()
				.anyMatch(ds -> Utils.equalsNullSafe(((AbstractDataspace) ds).getMetasetName(), metaset.getName()));
	}

	/* Metaset Instances */

	void setMetasetInstance(String taskListName, Metaset metasetInstance, String userName) throws SchedulerException {
		// Goes through the task list after the caller's rights are checked; the task list decides
		// what to do with the instance.
		getExistingTaskList(taskListName, userName).setMetasetInstance(metasetInstance);
	}

	void setMetasetInstance(UUID taskListOID, Metaset metasetInstance) throws SchedulerException {
		// A null instance removes the stored instance for the task list instead of storing null.
		if (metasetInstance != null) {
			store.setMetasetInstance(taskListOID, metasetInstance);
		} else {
			store.removeMetasetInstance(taskListOID);
		}
	}

	Metaset getMetasetInstance(String taskListName) throws SchedulerException {
		return getMetasetInstance(getExistingTaskListOID(taskListName));
	}

	Metaset getMetasetInstance(UUID taskListOID) throws SchedulerException {
		// An instance read from the store is initialized against this scheduler before it is
		// returned; null means no instance is stored.
		Metaset metaset = store.getMetasetInstance(taskListOID);
		if (metaset != null) {
			metaset.init(this);
		}
		return metaset;
	}

	boolean existsMetasetInstance(String taskListName) throws SchedulerException {
		return store.existsMetasetInstance(getExistingTaskListOID(taskListName));
	}

	boolean existsMetasetInstance(UUID taskListOID) {
		// Store errors are logged and answered with false.
		try {
			return store.existsMetasetInstance(taskListOID);
		} catch (SchedulerException exception) {
			Trace.logException(this, exception, true);
			return false;
		}
	}

	Map<UUID, Metaset> getAllMetasetInstances() throws SchedulerException {
		Map<UUID, Metaset> metasetInstances = store.getAllMetasetInstances();
		// Every instance in the returned map is initialized in place before the map is handed out.
		metasetInstances.forEach((key, value) -> value.init(this));
		return metasetInstances;
	}


	/* Task Lists */
	TaskList createTaskList(String taskListName, String sourceTaskListName, String userName) throws SchedulerException {
		// Copies by source name and never as a model; the TaskList overload below is the only way
		// to request asModel.
		return doCreateTaskList(taskListName, sourceTaskListName, null, false, userName);
	}

	TaskList createTaskList(String taskListName, TaskList sourceTaskList, boolean asModel, String userName) throws SchedulerException {
		return doCreateTaskList(taskListName, null, sourceTaskList, asModel, userName);
	}

	private TaskList doCreateTaskList(String taskListName, String sourceTaskListName, TaskList sourceTaskList, boolean asModel, String userName) throws SchedulerException {

		// Same sequence as createMetaset: state, name check (6136 on a duplicate), build, init,
		// unused OID, store, and a per-user copy.
		synchronized (mutex) {
			checkState();

			checkTaskListName(taskListName);

			TaskList taskList = createTaskListInstance(taskListName, sourceTaskListName, sourceTaskList, asModel,
					getUser(userName).getName().toString());

			taskList.init(this);

			addTaskList(taskList);

			return doCopy(taskList, userName);
		}
	}

	private TaskList createTaskListInstance(String taskListName, String sourceTaskListName, TaskList sourceTaskList, boolean asModel, String owner) throws SchedulerException {
		// A source name overrides any sourceTaskList argument and must resolve, otherwise 6135 is
		// thrown. asModel only matters when a source exists.
		if (sourceTaskListName != null) {
			sourceTaskList = doGetTaskList(sourceTaskListName);
			if (sourceTaskList == null) {
				throw new SchedulerException(6135,
						TaskList.toLogNameWithPrefix(sourceTaskListName) + " does not exist.");
			}
		}

		return sourceTaskList != null ?  new TaskList(taskListName, sourceTaskList, asModel, owner) :
				new TaskList(taskListName, owner);
	}

	private void addTaskList(TaskList taskList) throws SchedulerException {

		// Regenerates the OID until no stored task list uses it.
		while (store.existsTaskList(taskList.getOID())) {
			// newly generated OID can be equal to OID of existing task list -> change OID in such case
			taskList.setOID();
		}

		store.addTaskList(taskList);
	}

	private void checkTaskListName(String taskListName) throws SchedulerException {

		checkName(taskListName);

		if (store.existsTaskList(taskListName)) {
			throw new SchedulerException(6136,
					TaskList.toLogNameWithPrefix(taskListName) + " already exists.");
		}
	}

	void dropTaskList(String taskListName, String userName) throws SchedulerException {

		synchronized (this.mutex) {
			checkState();

			// A missing task list is a silent no-op; an existing one requires owner rights.
			TaskList taskList = getTaskListOrNull(taskListName, userName);
			if (taskList != null) {
				// Only DISABLED task lists can be dropped; any other state fails with 6138.
				if (taskList.getState() != TaskListState.DISABLED) {
					throw new SchedulerException(6138,
							taskList.toLogNameWithPrefix() + " is enabled and cannot be dropped.");
				}

				// The store entry is removed before onDrop runs on the removed instance.
				store.removeTaskList(taskList.getOID());
				taskList.onDrop();
			}
		}
	}

	void updateTaskList(TaskList taskList, String userName) throws SchedulerException {

		synchronized (this.mutex) {
			checkState();

			User user =	getUser(userName);

			// The caller's object only supplies the OID and the new values. The stored instance is
			// looked up, rights-checked and required to be disabled before update copies the
			// changes into it and it is written back.
			TaskList updatedTaskList = getExistingTaskList(taskList.getOID(), user);

			updatedTaskList.checkDisabled();

			updatedTaskList.update(taskList);

			doUpdateWithException(updatedTaskList);
		}
	}

	void setTaskListOwner(String taskListName, String ownerName,  String userName) throws SchedulerException {

		synchronized (this.mutex) {
			checkState();

			User user = getUser(userName);

			// Changing the owner requires an administrator; getOwner(user, ownerName) fails for
			// anyone else before the task list is looked up.
			ComponentOwner newOwner = getOwner(user, ownerName);

			TaskList taskList = getExistingTaskList(taskListName, user);

			ScheduledJob job = taskList.getJob();
			// When a job runs this task list, the job's owner must hold rights over the new owner.
			// For example, a job owned by group G cannot keep a list handed to a user outside G,
			// unless G is an administrator.
			if (job != null) {
				if (!hasRights(job.getOwner(), newOwner)) {
					throwInsufficientRights(TaskList.toLogNameWithPrefix(taskListName) +
							" is set for " + AbstractJob.toLogNameWithPrefix(job.getName()) +
							". Owner of this Job has insufficient rights compared to the new owner of the Task List.");
				}
			}

			taskList.setOwner(newOwner);
		}
	}

	void enableTaskList(String taskListName, String userName) throws SchedulerException {

		synchronized (this.mutex) {
			checkState();

			TaskList taskList = getExistingTaskList(taskListName, userName);

			taskList.enable();
		}
	}

	void disableTaskList(String taskListName, boolean forced, String userName) throws SchedulerException {

		synchronized (this.mutex) {
			checkState();

			TaskList taskList = getExistingTaskList(taskListName, userName);

			taskList.disable(forced);
		}
	}

	boolean existsTaskList(String taskListName) {
		return store.existsTaskList(taskListName);
	}

	/**
	 * Copies are built per user through the TaskList copy constructor. The result is null for an
	 * unknown name, and no rights check is made.
	 */
	TaskList getTaskList(String taskListName, String userName) {
		return doCopy(doGetTaskList(taskListName), userName);
	}

	TaskList getTaskList(UUID taskListOID, String userName) {
		return doCopy(doGetTaskList(taskListOID), userName);
	}

	List<TaskList> getTaskLists(String userName) {
		return store.getTaskLists().stream()
				.map(taskList -> doCopy(taskList, userName))
				.collect(Collectors.toList());
	}

	List<String> listTaskListNames() {
		return store.listTaskListNames();
	}

	/* Task List and Task Execution */
	TaskListState executeTaskList(String taskListName, Metaset metasetInstance, ExecutionListener executionListener,
			Date validUntil, boolean autoExpire, String userName) throws SchedulerException {

		// Preparation runs under the mutex, but executeDirect is called after the mutex is
		// released, on the calling thread, and its resulting state is returned.
		TaskList taskList = prepareExecution(taskListName, metasetInstance, userName, validUntil, autoExpire);

		return taskList.executeDirect(executionListener);
	}

	TaskListState executeTask(String taskListName,  String taskName, Metaset metasetInstance,
			ExecutionListener executionListener, Date validUntil, boolean autoExpire, String userName) throws SchedulerException {

		AbstractTask task = prepareExecution(taskListName, taskName, metasetInstance, userName, validUntil, autoExpire);

		return task.executeDirect(executionListener);
	}

	/**
	 * Lets startObject run either the task list preparation or the task preparation through one
	 * code path.
	 */
	private interface ExecutableObjectPreparer {
		AbstractExecutableObject prepare() throws SchedulerException;
	}

	private String startObject(ExecutableObjectPreparer preparer, String userName, String watchName) throws SchedulerException {
		AbstractExecutableObject object = preparer.prepare();

		// The EID is read after preparation and before the thread starts, so the caller gets it
		// back at once while execution continues in the background.
		String eid = object.getEID().toString();

		executeInThread(object, watchName);

		return eid;
	}

	String startTaskList(String taskListName,  Metaset metasetInstance, Date validUntil,
			boolean autoExpire,  String userName) throws SchedulerException {
		return startObject(() -> prepareExecution(taskListName,  metasetInstance, userName, validUntil, autoExpire),
				userName, "TaskList");
	}

	String startTask(String taskListName, String taskName, Metaset metasetInstance,
			Date validUntil, boolean autoExpire, String userName) throws SchedulerException {

		return startObject(() -> prepareExecution(taskListName, taskName, metasetInstance, userName, validUntil, autoExpire),
				userName, "Task");
	}


	private TaskList prepareExecution(String taskListName, Metaset metasetInstance, String userName,
			Date validUntil, boolean autoExpire) throws SchedulerException {
		synchronized (mutex) {
			checkState();

			TaskList taskList = getExistingTaskList(taskListName, userName);

			// Direct starts pass no execution mode and no start time; only the package-level
			// prepareExecution lets callers set those.
			prepareExecution(taskList, metasetInstance, userName, null, null,
					validUntil, autoExpire);

			return taskList;
		}
	}

	private AbstractTask prepareExecution(String taskListName,  String taskName, Metaset metasetInstance,
			String userName, Date validUntil, boolean autoExpire) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			TaskList taskList = getExistingTaskList(taskListName, userName);

			// A missing task name fails with 6145, naming both the task and its task list.
			AbstractTask task = getExistingTask (taskList, taskName);

			prepareExecution(task, metasetInstance, userName, null, null,
					validUntil, autoExpire);

			return task;
		}
	}

	void prepareExecution(AbstractExecutableObject object, Metaset metasetInstance, String userName,
			ExecutionMode executionMode, Date startTime, Date validUntil,
			boolean autoExpire) throws SchedulerException {

		// Takes the mutex itself, so the object is locked whether or not the caller already holds
		// it; the calls above re-enter the same monitor.
		synchronized(mutex) {
			object.prepareExecution(metasetInstance, userName, executionMode,
					startTime, validUntil, autoExpire);
		}
	}

	private void executeInThread(AbstractExecutableObject object, String watchName) {
		// The thread is named FSYS:Scheduler.Executor: plus the watch name, for example
		// FSYS:Scheduler.Executor:Task, and the description uses the watch name in lower case.
		FabricThread thread = FabricThreadManager.getInstance().createThread("FSYS:Scheduler.Executor:" + watchName, "Directly executes a " + watchName.toLowerCase() + ".", () -> {

			/* short delay before the execution starts */
			Utils.sleep(100);

			// setExecutionThread runs inside the new thread before executeDirect, which is given
			// no execution listener.
			object.setExecutionThread();
			object.executeDirect(null);

		});

		thread.start();
	}

	void stopTaskList(String taskListName, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			TaskList taskList = getExistingTaskList(taskListName, userName);

			// checkRunning is called before stop, so an exception from checkRunning leaves the
			// task list untouched.
			taskList.checkRunning();

			taskList.stop();
		}
	}

	void stopTask(String taskListName,  String taskName, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			TaskList taskList = getExistingTaskList(taskListName, userName);

			AbstractTask task = getExistingTask (taskList, taskName);

			task.checkRunning();

			task.stop();
		}
	}

	void completeTask(String nodeName, String taskListName, String taskName, String userName, Map<String, Object> taskOutputValues,
			boolean failed, boolean expired) throws SchedulerException {
		try {
			// Any exception while the event is built or raised, including a failed cast of the
			// created event, is rethrown as SchedulerException 6151.
			SchedulerCompletionEvent event = (SchedulerCompletionEvent)EventDatagramFactory.getInstance().createEvent("event.Scheduler.Completion");
			// Node and task names are optional and are left unset when null; the list and user
			// names are always set.
			if (nodeName != null) {
				event.setEventStringProperty("nodeName", nodeName);
			}
			event.setEventStringProperty("listName", taskListName);
			if (taskName != null) {
				event.setEventStringProperty("taskName", taskName);
			}
			event.setEventStringProperty("userName", userName);
			event.setFailed(failed);
			event.setExpired(expired);
			// Each output value becomes a separate event property keyed by its name; a null or
			// empty map adds none.
			if (MapUtils.isNotEmpty(taskOutputValues)) {
				for (Map.Entry<String, Object> entry : taskOutputValues.entrySet()) {
					String paramName = entry.getKey();
					Object paramValue = entry.getValue();
					event.setObject(paramName, paramValue);
				}
			}

			raiseEvent(event, EventScope.GLOBAL);
		}
		catch (Exception e) {
			throw new SchedulerException(6151, e);
		}
	}

	@Override
	protected EventReceiver createCompletionEventReceiver(TaskList taskList) throws SchedulerException {
		return super.createCompletionEventReceiver(taskList);
	}


	/* Task List execution history */
	void setPostCompleteState(String taskListName, String eid, String taskName, Date endTime, String userName) throws SchedulerException {

		// The task list is looked up with the caller's rights checked, which validates the name
		// and yields its OID.
		setPostCompleteState(getExistingTaskList(taskListName, userName).getOID(), eid, taskName, endTime);
	}

	void setPostCompleteState(UUID taskListOID, String eid, String taskName, Date endTime, String userName) throws SchedulerException {
		// The OID lookup only confirms that the task list exists and that the user has rights; the
		// same OID is passed on.
		setPostCompleteState(getExistingTaskList(taskListOID, userName).getOID(), eid, taskName, endTime);
	}

	private void setPostCompleteState(UUID taskListOID, String eid, String taskName, Date endTime) throws SchedulerException {

		// A null eid selects the last execution. A non-null eid must parse as a UUID, otherwise
		// UUID.fromString throws IllegalArgumentException.
		TaskListExecution taskListExecution = eid != null ? getExecution(taskListOID, eid) : getLastExecution(taskListOID);

		// The checks run in this order: existence (6166), completed (6167), not auto-complete
		// (6168).
		if (taskListExecution == null) {
			throw new SchedulerException(6166,
					"Execution does not exist.");
		}

		if (!taskListExecution.isCompleted()) {
			throw new SchedulerException(6167,
					"Execution is running.");
		}

		if (taskListExecution.isAutoComplete()) {
			throw new SchedulerException(6168,
					"Execution is auto-complete and cannot be post-completed.");
		}

		// Without an end time, the current time is used for both the task and the task list
		// execution.
		if (endTime == null) {
			endTime = new Date();
		}

		// With a task name, that task's execution is also marked POST_COMPLETE; the task list
		// execution is marked in every case.
		if (taskName != null) {
			TaskExecution taskExecution = taskListExecution.getTaskExecution(taskName);
			if (taskExecution == null) {
				throw new SchedulerException(6145,
						AbstractTask.toLogNameWithPrefix(taskName) + " does not exist in Execution.");
			}
			taskExecution.doSetCompletionState(TaskState.POST_COMPLETE);
			taskExecution.doSetCompletionEndTime(endTime);
		}

		taskListExecution.doSetState(TaskListState.POST_COMPLETE);
		taskListExecution.doSetEndTime(endTime);

		// doUpdate logs a store failure rather than propagating it.
		doUpdate(taskListOID, taskListExecution);
	}


	/* finding TaskList objects */
	private AbstractTask getExistingTask(TaskList taskList, String taskName) throws SchedulerException {
		AbstractTask task = (AbstractTask)taskList.getTask(taskName);
		if (task == null) {
			throw new SchedulerException(6145,
					AbstractTask.toLogNameWithPrefix(taskName) + " does not exist in " +
							taskList.toLogNameWithPrefix() + ".");
		}
		return task;
	}

	/* propagating Task List changes to the store */
	TaskList doCopy(TaskList taskList, String userName) {
		// Each copy is made for the given user through the copy constructor; null stays null.
		return taskList != null ? new TaskList(taskList, userName) : null;
	}

	/**
	 * Logs a failed task list write together with the task list OID instead of throwing.
	 */
	void doUpdate(TaskList taskList) {
		try {
			doUpdateWithException(taskList);
		} catch (SchedulerException exception) {
			Trace.logException(this, exception, true);
			Trace.logError(this, "Update Task List [" + taskList.getOID() +"] failed.");
		}
	}

	private void doUpdateWithException(TaskList taskList) throws SchedulerException {
		synchronized (mutex) {
			store.updateTaskList(taskList);
		}
	}

	/* propagating history changes to the store */
	void addExecution(UUID taskListOID, TaskListExecution taskListExecution, long backlogInterval) throws SchedulerException {
		// checkState runs without the mutex, and backlogInterval is passed to the store unchanged.
		checkState();
		store.addExecution(taskListOID, taskListExecution, backlogInterval);
	}

	TaskListExecution getExecution(UUID taskListOID, UUID eID) throws SchedulerException {
		return store.getExecution(taskListOID, eID);
	}

	TaskListExecution getExecution(String taskListName, UUID eID) throws SchedulerException {
		return getExecution(getExistingTaskListOID(taskListName), eID);
	}

	TaskListExecution getExecution(UUID taskListOID, String eID) throws SchedulerException {
		return getExecution(taskListOID, UUID.fromString(eID));
	}

	TaskListExecution getExecution(String taskListName, String eID) throws SchedulerException {
		return getExecution(getExistingTaskListOID(taskListName), eID);
	}

	Map<UUID, List<TaskListExecution>> getAllExecutions(Date fromTime, Date toTime, boolean orderByTimestampAscending) throws SchedulerException {
		return this.store.getAllExecutions(fromTime, toTime, orderByTimestampAscending);
	}

	Map<UUID, List<TaskListExecution>> getAllExecutions(Date fromTime, Date toTime, String condition) throws SchedulerException{
		return getAllExecutions(fromTime, toTime, getConditionExpression(condition));
	}

	Map<UUID, List<TaskListExecution>> getAllExecutions(Date fromTime, Date toTime, SelectorExpression expression) throws SchedulerException {

		// Executions are fetched in ascending time order before filtering, whatever ordering the
		// caller might want.
		Map<UUID, List<TaskListExecution>> allExecutions = getAllExecutions(fromTime, toTime, true);

		// Without an expression the map is returned unfiltered. With one, any task list whose
		// filtered list is empty is left out of the result.
		if (expression == null) {
			return allExecutions;
		}

		Map<UUID, List<TaskListExecution>> filteredExecutions = new HashMap<>();
		allExecutions.forEach((uuid, execs) -> {
			List<TaskListExecution> filteredTLExecutions = filterByTaskFacets(execs, expression);
			if (!filteredTLExecutions.isEmpty()) {
				filteredExecutions.put(uuid, filteredTLExecutions);
			}
		});

		return filteredExecutions;
	}

	List<TaskListExecution> getExecutions(String taskListName, boolean orderByTimestampAscending) throws SchedulerException {
		return  getExecutions(getExistingTaskListOID(taskListName), orderByTimestampAscending);
	}

	List<TaskListExecution> getExecutions(UUID taskListOID, boolean orderByTimestampAscending) throws SchedulerException {
		return  store.getExecutions(taskListOID, orderByTimestampAscending);
	}

	List<TaskListExecution> getExecutions(UUID taskListOID, Date fromTime, Date toTime, boolean orderByTimestampAscending) throws SchedulerException {
		// When both bounds are null the unbounded query is used; either bound on its own selects
		// the time-window query.
		return fromTime != null  || toTime != null ?
				store.getExecutions(taskListOID, fromTime, toTime, orderByTimestampAscending) :
					getExecutions(taskListOID, orderByTimestampAscending);
	}

	List<TaskListExecution> getExecutions(String taskListName, Date fromTime, Date toTime, boolean orderByTimestampAscending) throws SchedulerException {
		return getExecutions(getExistingTaskListOID(taskListName), fromTime, toTime, orderByTimestampAscending);
	}

	List<TaskListExecution> getExecutions(String taskListName, Date fromTime, Date toTime, String condition) throws SchedulerException {
		return getExecutions(getExistingTaskListOID(taskListName), fromTime, toTime, condition);
	}


	/**
	 * A null condition gives a null expression, so the ascending list comes back unfiltered. An
	 * invalid condition fails with 6155 before any store access.
	 */
	List<TaskListExecution> getExecutions(UUID taskListOID, Date fromTime, Date toTime, String condition) throws SchedulerException {
		SelectorExpression expression = getConditionExpression(condition);
		List<TaskListExecution> allExecutions = getExecutions(taskListOID, fromTime, toTime, true);

		return filterByTaskFacets(allExecutions, expression);
	}

	private static SelectorExpression getConditionExpression(String condition) throws SchedulerException {
		SelectorExpression expression = null;
		if (condition != null) {
			try {
				expression = SelectorParser.parse(condition);
			} catch (SelectorFormatException e) {
				throw new SchedulerException(6155,
						"Condition is not valid.", e);
			}
		}
		return expression;
	}
	
	static List<TaskListExecution> filterByTaskFacets(List<TaskListExecution> executions, SelectorExpression expression) {
		// Keeps the executions whose matchesTaskCondition accepts the expression; a null
		// expression returns the same list object.
		return (expression == null) ? executions :
			executions.stream().filter(execution -> execution.matchesTaskCondition(expression)).collect(Collectors.toList());
	}

	List<TaskListExecution> getExecutions(String taskListName, int fromIndex, int toIndex) throws SchedulerException {
		// Any non-negative index selects the indexed query; for example (0, -1) goes to the store.
		// When both indexes are negative, all executions are returned in ascending order.
		return fromIndex >= 0 || toIndex >= 0 ? store.getExecutions(getExistingTaskListOID(taskListName), fromIndex, toIndex) :
			getExecutions(taskListName, true);
	}

	int getExecutionsNumber(String taskListName) throws SchedulerException {
		return store.getExecutionsNumber(getExistingTaskListOID(taskListName));
	}

	int getExecutionsNumber(String taskListName, Date fromTime, Date toTime) throws SchedulerException {
		// Same rule as getExecutions: when both bounds are null, all executions of the task list
		// are counted.
		return fromTime != null || toTime != null ? store.getExecutionsNumber(getExistingTaskListOID(taskListName), fromTime, toTime) :
			getExecutionsNumber(taskListName);
	}

	TaskListExecution getLastExecution(UUID taskListOID) {
		return store.getLastExecution(taskListOID);
	}

	TaskListExecution getLastExecution(String taskListName) throws SchedulerException {
		return getLastExecution(getExistingTaskListOID(taskListName));
	}

	List<TaskListExecution> getLastExecutions(UUID taskListOID, int maxRows, boolean orderByTimestampAscending) throws SchedulerException {
		return  store.getLastExecutions(taskListOID, maxRows, orderByTimestampAscending);
	}

	List<TaskListExecution> getLastExecutions(String taskListName, int maxRows, boolean orderByTimestampAscending) throws SchedulerException {
		return getLastExecutions(getExistingTaskListOID(taskListName), maxRows, orderByTimestampAscending);
	}

	void purgeExecutions(String taskListName, String userName) throws SchedulerException {
		// Purging requires the ACTIVE state and owner rights on the task list; the reads above
		// need neither.
		checkState();

		store.removeExecutions(getExistingTaskListOID(taskListName, userName));
	}

	void purgeExecutions(String taskListName, Date fromTime, Date toTime, String userName) throws SchedulerException {
		checkState();

		if (fromTime == null && toTime == null) {
			this.purgeExecutions(taskListName, userName);
		}

		store.removeExecutions(getExistingTaskListOID(taskListName, userName), fromTime, toTime);
	}

	/**
	 * Logs a failed execution write together with its EID instead of throwing.
	 */
	void doUpdate(UUID taskListOID, TaskListExecution taskListExecution) {
		try {
			doUpdateWithException(taskListOID, taskListExecution);
		} catch (SchedulerException exception) {
			Trace.logException(this, exception, true);
			Trace.logError(this, "Update Execution [" + taskListExecution.getEID() + "] failed.");
		}
	}

	/**
	 * Unlike the task list and job writes, this store call is made without taking the mutex.
	 */
	void doUpdateWithException(UUID taskListOID, TaskListExecution taskListExecution) throws SchedulerException {
		this.store.updateExecution(taskListOID, taskListExecution);
	}


	/* Jobs  */
	SingleJob createSingleJob(String name, String sourceJobName, String userName) throws SchedulerException {
		// The casts hold because createJobInstance builds a SingleJob for JobType.SINGLE and a
		// RepeatingJob for any other type.
		return (SingleJob)doCreateJob(JobType.SINGLE, name, sourceJobName, null, userName);
	}

	SingleJob createSingleJob(String name, SingleJob sourceJob, String userName) throws SchedulerException {
		return (SingleJob)doCreateJob(JobType.SINGLE, name, null, sourceJob, userName);
	}

	RepeatingJob createRepeatingJob(String name, String sourceJobName, String userName) throws SchedulerException {
		return (RepeatingJob)doCreateJob(JobType.REPEATING, name, sourceJobName, null, userName);
	}

	RepeatingJob createRepeatingJob(String name, RepeatingJob sourceJob, String userName) throws SchedulerException {
		return (RepeatingJob)doCreateJob(JobType.REPEATING, name, null, sourceJob, userName);
	}


	public ScheduledJob createJob(String name, ScheduledJob sourceJob, String userName) throws SchedulerException {
		// The new job takes its type from the source job.
		return doCreateJob(sourceJob.getType(), name, null, sourceJob, userName);
	}

	private AbstractJob doCreateJob(JobType type, String jobName, String sourceJobName, ScheduledJob sourceJob, String userName) throws SchedulerException {
		// Same sequence as the other create methods: state, name check (6115 on a duplicate),
		// build owned by the caller, init, unused OID, store, copy.
		synchronized (mutex) {
			checkState();

			checkJobName(jobName);

			AbstractJob job = createJobInstance(type, jobName, sourceJobName, sourceJob, getUser(userName).getName().toString());

			job.init(this);

			addJob(job);

			return this.doCopy(job);
		}
	}

	private AbstractJob createJobInstance(JobType type, String jobName, String sourceJobName, ScheduledJob sourceJob, String owner) throws SchedulerException {

		if (sourceJobName != null) {
			// The source is looked up by name as a copy. It must exist (6114) and have the
			// requested type (6118).
			sourceJob = getJob(sourceJobName);
			if (sourceJob == null) {
				throw new SchedulerException(6114,
						AbstractJob.toLogNameWithPrefix(sourceJobName) + " does not exist.");
			}
			if (sourceJob.getType() != type) {
				throw new SchedulerException(6118,
						AbstractJob.toLogNameWithPrefix(sourceJobName) + " is not " + type + " Job.");
			}
		}

		// Picks one of four constructors. With a source it copies as SingleJob or RepeatingJob
		// according to the type; without one it builds a new job, so REPEATING with no source
		// gives new RepeatingJob(jobName, owner).
		return sourceJob != null ? type == JobType.SINGLE ? new SingleJob(jobName, (SingleJob)sourceJob, owner) :
			new RepeatingJob(jobName, (RepeatingJob)sourceJob, owner) : type == JobType.SINGLE ?  new SingleJob(jobName, owner) : new RepeatingJob(jobName, owner);
	}

	private void addJob(AbstractJob job) throws SchedulerException {

		// Regenerates the OID until no stored job uses it.
		while (store.existsJob(job.getOID())) {
			// newly generated OID can be equal to OID of existing job -> change OID in such case
			job.setOID();
		}

		store.addJob(job);
	}

	private void checkJobName(String jobName) throws SchedulerException {

		checkName(jobName);

		if (store.existsJob(jobName)) {
			throw new SchedulerException(6115,
					AbstractJob.toLogNameWithPrefix(jobName) + " already exists.");
		}
	}

	void dropJob(String jobName, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			// A missing job is a silent no-op. An existing job requires owner rights and must not
			// be ENABLED (6116).
			AbstractJob job = getJob(jobName, userName);
			if (job != null) {

				if (job.getState() == JobState.ENABLED) {
					throw new SchedulerException(6116,
							job.toLogNameWithPrefix() + " is enabled and cannot be dropped.");
				}

				doDropJob(job);
			}
		}
	}

	private void doDropJob(AbstractJob job) throws SchedulerException {

		// Removal from the store comes before onDrop, as it does for task lists.
		store.removeJob(job.getOID());

		job.onDrop();
	}

	void updateJob(AbstractJob job, String userName) throws SchedulerException {
		synchronized (this.mutex) {
			checkState();

			User user = getUser(userName);

			// Works like updateTaskList: the caller's copy supplies the OID and the values, while
			// the stored job is rights-checked, required to be disabled, updated and written back.
			AbstractJob updatedJob = getExistingJob (job.getOID(), user);

			updatedJob.checkDisabled();

			updatedJob.update(job);

			doUpdateWithException(updatedJob);
		}

	}

	void setJobOwner(String jobName,  String ownerName, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			User user = getUser(userName);

			ComponentOwner newOwner = getOwner(user, ownerName);

			AbstractJob job = getExistingJob (jobName, user);

			// Rights are checked in the opposite direction to setTaskListOwner: here the new job
			// owner must hold rights over the task list's owner.
			if (job.taskList != null) {
				if (!hasRights(newOwner, job.taskList.getOwner())) {
					throwInsufficientRights(AbstractJob.toLogNameWithPrefix(jobName) +
							" has " + TaskList.toLogNameWithPrefix(job.getTaskListName()) +
							". New owner of the Job has insufficient rights for this Task List.");
				}
			}

			job.setOwner(newOwner);
		}
	}

	void setJobTaskList(String jobName, String taskListName, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			User user = getUser(userName);

			AbstractJob job = getExistingJob(jobName, user);

			// A null task list name detaches the task list. Otherwise the list must exist, the
			// caller needs rights on it, and the job's owner needs rights over the list's owner.
			TaskList taskList = taskListName != null ? getExistingTaskList(taskListName, user) : null;

			if (taskList != null) {
				if (!hasRights (job.getOwner(), taskList.getOwner())) {
					throwInsufficientRights("Owner of " +
							AbstractJob.toLogNameWithPrefix(jobName) + " has insufficient rights for " +
							TaskList.toLogNameWithPrefix(taskListName) + ".");
				}
			}

			job.setTaskList(taskList);
		}
	}

	void enableJob(String jobName, String userName) throws SchedulerException {
		synchronized (this.mutex) {
			checkState();

			AbstractJob job = getExistingJob(jobName, userName);

			job.enable();
		}
	}

	void disableJob(String jobName, String userName) throws SchedulerException {
		synchronized (this.mutex) {
			checkState();

			AbstractJob job = getExistingJob(jobName, userName);

			job.disable();
		}
	}

	boolean existsJob(String jobName) {
		return store.existsJob(jobName);
	}

	/**
	 * Returns a copy made by AbstractJob.copy, or null for an unknown name, with no rights check.
	 */
	ScheduledJob getJob(String jobName) {
		return doCopy(doGetJob(jobName));
	}

	ScheduledJob getJob(UUID jobOID) {
		return doCopy(doGetJob(jobOID));
	}

	List<ScheduledJob> getJobs() {
		return store.getJobs().stream()
				.map(job -> doCopy((AbstractJob) job))
				.collect(Collectors.toList());
	}

	List<String> listJobs() {
		return store.listJobNames();
	}

	List<ScheduledJob> getJobs(Date time) {
		// getJobs already returns copies, and each matching job is copied once more before it is
		// returned.
		return getJobs().stream()
				.filter(job -> ((AbstractJob) job).matches(time))
				.map(job -> doCopy((AbstractJob) job))
				.collect(Collectors.toList());
	}

	List<ScheduledJob> getJobs(Date fromTime, Date toTime) {
		// When both bounds are null every job is returned; otherwise only jobs matching the
		// TimeWindow built from the bounds are returned.
		if (fromTime == null && toTime == null) {
			return getJobs();
		}
		TimeWindow timeWindow = new TimeWindow(fromTime, toTime);
		return getJobs().stream()
				.filter(job -> ((AbstractJob) job).matches(timeWindow))
				.map(job -> doCopy((AbstractJob) job))
				.collect(Collectors.toList());
	}

	void purgeJobs(String userName) {
		synchronized(this.mutex) {
			// A failed state check or user lookup skips the whole purge silently. A failure
			// dropping one job is logged by dropJobQuiet and the remaining jobs are still
			// processed.
			try {
				checkState();
				User user = getUser(userName);
				// Works on the stored jobs rather than copies, so doDropJob removes and notifies
				// the actual instances.
				this.store.getJobs().stream()
				.filter(job -> matchesForPurge(job, user))
				.forEach(this::dropJobQuiet);
			} catch (SchedulerException e) {
				// just not dropped at this time
			}
		}
	}

	void purgeJobs(Date time, String userName) {
		synchronized(this.mutex) {
			try {
				checkState();
				User user = getUser(userName);
				this.store.getJobs().stream()
				.filter(job -> matchesForPurge(job, user) && ((AbstractJob) job).matches(time))
				.forEach(this::dropJobQuiet);
			} catch (SchedulerException e) {
				// just not dropped at this time
			}
		}
	}

	void purgeJobs(Date fromTime, Date toTime, String userName) {
		synchronized(this.mutex) {
			// Setting either bound filters by time window. When both are null this falls back to
			// purgeJobs(userName), which re-enters the mutex.
			if (fromTime != null || toTime != null) {
				try {
					checkState();
					User user = this.getUser(userName);
					TimeWindow timeWindow = new TimeWindow(fromTime, toTime);
					store.getJobs().stream()
					.filter(job -> matchesForPurge(job, user) && ((AbstractJob) job).matches(timeWindow))
					.forEach(this::dropJobQuiet);
				} catch (SchedulerException e) {
					// just not dropped at this time
				}
			}
			else {
				this.purgeJobs(userName);
			}
		}
	}

	private boolean matchesForPurge(ScheduledJob job, User user) {
		// A job qualifies only when it is FINISHED and matchesOwner accepts the user.
		return job.getState() == JobState.FINISHED && matchesOwner(user, job);
	}

	private boolean matchesOwner(User user, ScheduledJob job) {
		try {
			ComponentOwner owner = getOwner(job.getOwner());
			// Administrators match every job. Otherwise a user-owned job needs the same user name
			// and a group-owned job needs membership in that group. An owner that getOwner rejects
			// never matches.
			return user.isAdministrator() ||
					(owner instanceof User ? user.getName().equals(owner.getName()) 
							: user.isMemberOf(owner.getName().toString()));
		} catch (SchedulerException e) {
			// unknown owner does not match
		}
		return false;
	}

	private void dropJobQuiet(ScheduledJob job) {
		try {
			doDropJob((AbstractJob) job);
		} catch (SchedulerException e) {
			Trace.logException(this, e, true);
		}
	}

	/* Jobs in the store */
	AbstractJob doGetJob(String jobName) {
		return store.getJob(jobName);
	}

	AbstractJob doGetJob(UUID jobOID) {
		return store.getJob(jobOID);
	}

	AbstractJob doCopy(AbstractJob job) {
		// Null stays null; otherwise AbstractJob.copy supplies the copy.
		return job != null ? job.copy() : null;
	}

	/**
	 * Logs a failed job write by the job's name instead of throwing.
	 */
	void doUpdate(AbstractJob job) {
		try {
			doUpdateWithException(job);
		} catch (SchedulerException exception) {
			Trace.logException(this, exception, true);
			Trace.logError(this, "Update Job '" + job.getName() +"' failed.");
		}
	}

	private void doUpdateWithException(AbstractJob job) throws SchedulerException {
		synchronized (mutex) {
			store.updateJob(job);
		}

	}

	/* Triggers */
	EventTaskTrigger createTrigger(String triggerName, String modelTriggertName, String userName) throws SchedulerException {

		synchronized (mutex) {
			checkState();

			checkTriggerName(triggerName);

			// The owner comes from getOwner on the user name rather than from getUser, and the
			// trigger itself is returned, not a copy.
			EventTaskTrigger trigger = createTriggerInstance(triggerName, modelTriggertName, getOwner(userName).getName().toString());

			trigger.init(this);

			addTrigger(trigger);

			return trigger;
		}
	}

	private EventTaskTrigger createTriggerInstance(String triggerName, String modelTriggertName, String owner) throws SchedulerException {
		if (modelTriggertName != null) {
			// A model trigger that does not exist fails with 6121; otherwise the new trigger is
			// built from the model.
			EventTaskTrigger modelTrigger = getTrigger(modelTriggertName);
			if (modelTrigger == null) {
				throw new SchedulerException(6121,
						"Trigger [" +  modelTriggertName + "] does not exist.");
			}

			return new EventTaskTrigger(triggerName, modelTrigger, owner);
		}
		else {
			return  new EventTaskTrigger(triggerName, owner);
		}
	}

	private void addTrigger(EventTaskTrigger trigger) throws SchedulerException {

		// Regenerates the OID until no stored trigger uses it.
		while (store.existsTrigger(trigger.getOID())) {
			// newly generated OID can be equal to OID of existing trigger -> change OID in such case
			trigger.setOID();
		}

		store.addTrigger(trigger);
	}

	private void checkTriggerName(String triggerName) throws SchedulerException {

		checkName(triggerName);

		if (store.existsTrigger(triggerName)) {
			throw new SchedulerException(6122,
					"Trigger [" + triggerName + "] already exists.");
		}
	}

	void dropTrigger(String triggerName) throws SchedulerException {
		synchronized (mutex) {
			checkState();

			// A missing trigger is a silent no-op; an enabled trigger fails with 6123.
			doDropTrigger(getTrigger(triggerName));
		}
	}

	private void doDropTrigger(EventTaskTrigger trigger) throws SchedulerException {

		if (trigger != null) {
			if (trigger.isEnabled()) {
				throw new SchedulerException(6123,
						"Trigger [" + trigger.getName() + "] is enabled and cannot be dropped.");
			}

			store.removeTrigger(trigger.getOID());
		}
	}

	boolean existsTrigger(String triggerName) {
		return store.existsTrigger(triggerName);
	}

	EventTaskTrigger getTrigger(String triggerName) {
		return store.getTrigger(triggerName);
	}

	List<EventTaskTrigger> getTriggers() {
		return store.getTriggers();
	}

	List<String> listTriggers() {
		return store.listTriggerNames();
	}

	/**
	 * Logs a failed trigger write together with its OID instead of throwing. updateWithException
	 * also rejects the write when the scheduler is not ACTIVE.
	 */
	void update(EventTaskTrigger trigger) {
		try {
			updateWithException(trigger);
		} catch (SchedulerException exception) {
			Trace.logException(this, exception, true);
			Trace.logError(this, "Update Trigger [" + trigger.getOID() +"] failed.");
		}
	}

	void updateWithException(EventTaskTrigger trigger) throws SchedulerException {
		synchronized (mutex) {
			checkState();

			store.updateTrigger(trigger);
		}

	}


	/* Templates */
	private void initTemplates() throws SchedulerException {
		// Each default is added only when absent, so edited defaults survive a new store or a
		// recovery.
		initDefaultTemplate(NotifyTemplateType.SUBJECT, DEFAULT_NOTIFY_SUBJECT_TEMPLATE_VALUE);
		initDefaultTemplate(NotifyTemplateType.BODY, DEFAULT_NOTIFY_BODY_TEMPLATE_VALUE);
	}

	private void initDefaultTemplate(NotifyTemplateType notifyTemplateType, String defaultTemplateValue) throws SchedulerException {
		// The stored key is NotifyTemplateType.getFullName of Default. removeTemplate protects the
		// same key, and resolveTemplates looks it up for $t:{Default}.
		String defaultTemplateName = notifyTemplateType.getFullName(DEFAULT_TEMPLATE_NAME);
		if (!store.existsTemplate(TemplateType.NOTIFY, defaultTemplateName)) {
			store.addTemplate(TemplateType.NOTIFY, defaultTemplateName, defaultTemplateValue);
		}
	}

	void addTemplate(TemplateType templateType, String name, String value, String userName) throws SchedulerException {
		// The state and administrator checks run before templateMutex is taken. The existence
		// check and the add run together under it, so two concurrent adds of one name through this
		// method cannot both succeed.
		checkState();
		
		checkRights(userName);

		synchronized (templateMutex) {
			if (store.existsTemplate(templateType, name)) {
				throw new SchedulerException(6150,
						"Template [" + templateType.getFullName(name) + "] already exists.");
			}
			store.addTemplate(templateType, name, value);
		}
	}

	void removeTemplate(TemplateType templateType, String name, String userName) throws SchedulerException {
		checkState();

		checkRights(userName);
		
		// The NOTIFY SUBJECT and BODY defaults cannot be removed (6151). Other names, unknown ones
		// included, pass this check, and an absent template is ignored.
		if (templateType == TemplateType.NOTIFY) {
			if (name.equals(NotifyTemplateType.SUBJECT.getFullName(DEFAULT_TEMPLATE_NAME)) ||
					name.equals(NotifyTemplateType.BODY.getFullName(DEFAULT_TEMPLATE_NAME))) {
				throw new SchedulerException(6151,
						"Template [" + templateType.getFullName(name) + "] cannot be dropped.");
			}
		}

		synchronized (templateMutex) {
			if (store.existsTemplate(templateType, name)) {
				store.removeTemplate(templateType, name);
			}
		}
		
	}

	void setTemplate(TemplateType templateType, String name, String value, String userName) throws SchedulerException {
		checkState();
		
		checkRights(userName);
		
		synchronized (templateMutex) {
			// Only existing templates can be set; a missing one fails with 6149 and is not
			// created.
			if (!store.existsTemplate(templateType, name)) {
				throw new SchedulerException(6149,
						"Template [" + templateType.getFullName(name) + "] does not exist.");
			}
			store.setTemplate(templateType, name, value);
		}
	}

	/**
	 * Reads go straight to the store, without templateMutex or state checks.
	 */
	String getTemplate(TemplateType templateType, String name) {
		return store.getTemplate(templateType, name);
	}

	boolean existsTemplate(TemplateType templateType, String name) {
		return store.existsTemplate(templateType, name);
	}

	List<String> listTemplates(TemplateType templateType) {
		return store.listTemplates(templateType);
	}


	/* validation */
	static void checkName(String objectName) throws SchedulerException {

		// Null or empty names fail with 6005 before the character check runs; the character check
		// fails with 6007.
		if (StringUtils.isEmpty(objectName)) {
			throw new SchedulerException(6005,
					"Name cannot be null or empty string.");
		}
		validateName(objectName);
	}

	static void validateName(String objectName) throws SchedulerException {
		if (!StringUtils.validateSemanticName(objectName)) {
			throw new SchedulerException(6007,
					"Name '" + objectName + "' contains invalid characters.");
		}
	}


	/* events */
	@Override
	protected FabricComponent getComponent() {
		return super.getComponent();
	}

	@Override
	protected EventConsumer createEventConsumer(String name, FabricEventListener listener,
			String eventId, String selector, EventScope eventScope) throws Exception {
		return super.createEventConsumer(name, listener, eventId, selector, eventScope);
	}

	@Override
	protected EventConsumer createEventAsyncConsumer(String name, FabricEventListener listener,
			String eventId, String selector, EventScope eventScope) throws Exception {
		return super.createEventAsyncConsumer(name, listener, eventId, selector, eventScope);
	}

	@Override
	protected void completeSinkEventFlow(EventConsumer eventConsumer, EventTaskTrigger trigger) {
		super.completeSinkEventFlow(eventConsumer, trigger);
	}

	@Override
	protected void raiseEvent(EventDatagram event, EventScope eventScope) throws Exception {
		super.raiseEvent(event, eventScope);
	}

	@Override
	protected AcknowledgementEvent raiseRequest(SchedulerEvent requestEvent, EventScope eventScope, long timeout) throws Exception {
		return super.raiseRequest(requestEvent, eventScope, timeout);
	}

	@Override
	protected void raiseAcknowledgement(AcknowledgementEvent acknowledgementEvent, EventScope eventScope) throws Exception {
		super.raiseAcknowledgement(acknowledgementEvent, eventScope);
	}

	protected SchedulerAdvisory raiseAdvisory(SchedulerAdvisoryType advisoryType, String jobName, String taskListName,
			String taskName, TaskListExecution taskListExecution, Map<String, Object> taskListFacets, Long delay, EventScope eventScope) {

		// The node name comes from the context, and the raised advisory is also returned to the
		// caller.
		SchedulerAdvisory advisory = new SchedulerAdvisory(advisoryType, this.getContext().getName(), jobName,
				taskListName, taskName, taskListExecution, taskListFacets, delay);
		super.raiseAdvisory(advisory, eventScope);
		
		return advisory;
	}

	protected SchedulerAdvisory raiseException(Throwable exception, String jobName, String taskListName,
			String taskName, TaskListExecution taskListExecution, EventScope eventScope) {
		
		// The throwable is wrapped with its job, list, task and execution before it is raised. The
		// returned TASK_EXECUTION_FAILED advisory is built separately and is not raised here.
		SchedulerException serverException =
				new SchedulerException(exception, jobName, taskListName, taskName, taskListExecution);
		super.raiseException(serverException, eventScope);
		
		return new SchedulerAdvisory(
				SchedulerAdvisoryType.TASK_EXECUTION_FAILED,
				this.getContext().getName(), jobName, taskListName, taskName, taskListExecution, null, null);
	}

	protected void raiseMailEvent(String to, String subject, String body, SchedulerAdvisory advisory, EventScope eventScope) {
		try {
			// Any Throwable while the mail is built or raised is logged and not rethrown.
			MailEvent event = (MailEvent)getContext().getEventDatagramFactory().createEvent("event.Scheduler.Email");

			// Every mail is plain text; recipients, subject and body are resolved in that order.
			event.setContentType("text/plain");
			setTo(event, to, advisory);
			setSubject(event, subject, advisory);
			setBody(event, body, advisory);

			super.raiseEvent(event, eventScope);

		} catch (Throwable exception) {
			Trace.logException(this, exception, true);
			Trace.logError(this, "Raising Scheduler Mail Event failed.");
		}
	}

	private void setTo(MailEvent event, String to, SchedulerAdvisory advisory) throws Exception {

		to = resolveTo(to, advisory);

		// Recipients are split on semicolons, so "ops;dev" gives two entries. An empty result
		// leaves the recipients unset.
		if (!StringUtils.isEmpty(to)) {
			event.setTo(StringUtils.split(to, ";"));
		}
	}

	private void setSubject(MailEvent event, String subject, SchedulerAdvisory advisory) throws Exception {
		event.setSubject(resolveSubject(subject, advisory));
	}

	private void setBody(MailEvent event, String body, SchedulerAdvisory advisory) throws Exception {

		event.setBody(resolveBody(body, advisory));
	}

	String resolveTo(String to, SchedulerAdvisory advisory) throws Exception {
		// Unlike subject and body, recipients have no default template: an empty recipient string
		// yields null.
		return !StringUtils.isEmpty(to) ? resolve(NotifyTemplateType.TO, to, advisory) : null;
	}

	String resolveSubject(String subject, SchedulerAdvisory advisory) throws Exception {
		return this.resolveSubjectOrBody(NotifyTemplateType.SUBJECT, subject, advisory);
	}

	String resolveBody(String body, SchedulerAdvisory advisory) throws Exception {

		return this.resolveSubjectOrBody(NotifyTemplateType.BODY, body, advisory);
	}

	private String resolveSubjectOrBody(NotifyTemplateType notifyTemplateType, String parameter, SchedulerAdvisory advisory) throws Exception {
		String subjectOrBody = null;
		// An empty parameter, or one that resolves to empty, falls back to $t:{Default}.
		// resolveTemplates keeps an unknown template marker in the text, and any non-empty result
		// is used without the fallback.
		if (!StringUtils.isEmpty(parameter)) {
			subjectOrBody = resolve(notifyTemplateType, parameter, advisory);
		}

		return !StringUtils.isEmpty(subjectOrBody) ? subjectOrBody : resolve(notifyTemplateType, DEFAULT_TEMPLATE_PARAMETER, advisory);
	}

	private String resolve(NotifyTemplateType notifyTemplateType, String parameter, SchedulerAdvisory advisory) throws Exception {
		// Order of resolution: macro processing of the caller's text, then template substitution,
		// then the @-placeholders.
		return resolveSpecialMacros(resolveTemplates(notifyTemplateType, resolveValue(parameter), 0), advisory);
	}

	String resolveTemplates(NotifyTemplateType notifyTemplateType, String parameter, int start) {
		// Worked example: for "A$t:{X}B" the marker starts at 1, the closing brace is found at 6,
		// and the name is X. If X holds "yy", recursion continues on "AyyB" from index 3, so
		// inserted text is not scanned again. If X is missing, the search resumes at index 7 on
		// the unchanged text.
		int templateStart = parameter.indexOf(TEMPLATE_START, start);
		if (templateStart != -1)  {
			// Text with a start marker but no closing brace is returned unchanged.
			int templateEnd = parameter.indexOf(TEMPLATE_END, templateStart + TEMPLATE_END.length());
			if (templateEnd != -1) {
				String templateName = parameter.substring(templateStart + TEMPLATE_START.length(), templateEnd);
				String templateValue = getTemplate(TemplateType.NOTIFY, notifyTemplateType.getFullName(templateName));
				if (templateValue != null) {
					String newParameter = parameter.substring(0, templateStart) + templateValue;
					return resolveTemplates(notifyTemplateType, newParameter + parameter.substring(templateEnd + TEMPLATE_END.length()), newParameter.length());
				}
				else {
					return resolveTemplates(notifyTemplateType, parameter, templateEnd + TEMPLATE_END.length());
				}
			}
		}

		return parameter;
	}

	private String resolveSpecialMacros(String parameter, SchedulerAdvisory advisory) throws Exception {
		if (advisory != null) {
			// @fullAdvisory is replaced first, so any placeholder text inside the serialized
			// advisory is also replaced by the later steps.
			parameter =  parameter.replace("@fullAdvisory", emailSerializer.serialize(advisory));
			parameter =  parameter.replace("@advisoryType", advisory.getType().name());
			parameter =  parameter.replace("@jobName", advisory.getJobName());
			parameter =  parameter.replace("@listName", advisory.getListName());
			parameter =  parameter.replace("@taskName", advisory.getTaskName());
		}

		// @nodeName is replaced even without an advisory, using the context name.
		parameter =  parameter.replace("@nodeName", getContext().getName());

		return parameter;
	}
	
	String resolveValue(String value) {
		return macroProcessor.process(value);
	}


	/* lookup with rights check */
	private TaskList getTaskListOrNull(String taskListName, String userName) throws SchedulerException {
		// checkRights passes null through, so this returns null for an unknown name but still
		// resolves the user first.
		return checkRights(userName, doGetTaskList(taskListName));
	}

	private TaskList getExistingTaskList(String taskListName, String userName) throws SchedulerException {
		return checkRights(userName, doGetExistingTaskList(taskListName));
	}

	private TaskList getExistingTaskList(String taskListName, User user) throws SchedulerException {
		return checkRights(user, doGetExistingTaskList(taskListName));
	}

	private TaskList getExistingTaskList(UUID taskListOID, String userName) throws SchedulerException {
		return checkRights(userName, doGetExistingTaskList(taskListOID));
	}

	private TaskList getExistingTaskList(UUID taskListOID, User user) throws SchedulerException {
		return checkRights(user, doGetExistingTaskList(taskListOID));
	}

	/**
	 * The doGetExisting helpers throw 6135 for an unknown name or OID before any rights check
	 * runs.
	 */
	private TaskList doGetExistingTaskList(String taskListName) throws SchedulerException {
		TaskList taskList = doGetTaskList(taskListName);
		if (taskList == null) {
			throw new SchedulerException(6135,
					TaskList.toLogNameWithPrefix(taskListName) + " does not exist.");
		}
		return taskList;
	}

	private TaskList doGetExistingTaskList(UUID taskListOID) throws SchedulerException {
		TaskList taskList = doGetTaskList(taskListOID);
		if (taskList == null) {
			throw new SchedulerException(6135,
					TaskList.toLogNameWithPrefix(taskListOID.toString()) + " does not exist.");
		}
		return taskList;
	}

	TaskList doGetTaskList(String taskListName) {
		return store.getTaskList(taskListName);
	}

	TaskList doGetTaskList(UUID taskListOID) {
		return store.getTaskList(taskListOID);
	}

	private UUID getExistingTaskListOID(String taskListName) throws SchedulerException {
		return doGetExistingTaskList(taskListName).getOID();
	}

	private UUID getExistingTaskListOID(String taskListName, String userName) throws SchedulerException {
		return getExistingTaskList(taskListName, userName).getOID();
	}

	private AbstractJob getJob(String jobName, String userName) throws SchedulerException {
		return checkRights(userName, doGetJob(jobName));
	}

	private AbstractJob getExistingJob(String jobName, String userName) throws SchedulerException {
		return checkRights(userName, doGetExistingJob(jobName));
	}

	private AbstractJob getExistingJob(String jobName, User user) throws SchedulerException {
		return checkRights(user, doGetExistingJob(jobName));
	}

	private AbstractJob getExistingJob(UUID jobOID, User user) throws SchedulerException {
		return checkRights(user, doGetExistingJob(jobOID));
	}

	private AbstractJob doGetExistingJob(String jobName) throws SchedulerException {
		AbstractJob job = doGetJob(jobName);
		if (job == null) {
			throw new SchedulerException(6135,
					AbstractJob.toLogNameWithPrefix(jobName) + " does not exist.");
		}
		return job;
	}

	private AbstractJob doGetExistingJob(UUID jobOID) throws SchedulerException {
		AbstractJob job = doGetJob(jobOID);
		if (job == null) {
			throw new SchedulerException(6135,
					AbstractJob.toLogNameWithPrefix(jobOID.toString()) + " does not exist.");
		}
		return job;
	}

	
	/* Security */
	@Override
	protected User getUser(String userName) throws SchedulerException {
		return super.getUser(userName);
	}

	@Override
	protected ComponentOwner getOwner(String ownerName) throws SchedulerException {
		return super.getOwner(ownerName);
	}
	
	protected ComponentOwner getDefaultOwner() {
		// The default owner is the user of the context's security context.
		return this.getContext().getSecurityContext().getUser();
	}

	protected String getDefaultOwnerName() {
		return this.getDefaultOwner().getName().toString();
	}

	@Override
	protected boolean existsUser(String userName) {
		return super.existsUser(userName);
	}

	protected ComponentOwner getOwner(User currentUser, String ownerName) throws SchedulerException {
		// Only administrators may name an owner; for them, getOwner resolves the name.
		if (!currentUser.isAdministrator()) {
			throwInsufficientRights("User '" + currentUser.getName() + "' has insufficient rights for this operation.");
		}
		return getOwner(ownerName);
	}

	private <T extends SchedulerObject> T checkRights(User user, T schedulerObject) throws SchedulerException {

		// A null object skips the check and is returned as null.
		if (schedulerObject != null) {
			checkRights(user, schedulerObject.getOwner());
		}

		return schedulerObject;
	}

	private <T extends SchedulerObject> T checkRights(String userName, T schedulerObject) throws SchedulerException {
		return checkRights(getUser(userName), schedulerObject);
	}

	protected void checkRights(User user, String ownerName) throws SchedulerException {
		// getOwner runs first, so a SchedulerException it raises for the owner name comes before
		// the rights test.
		getOwner(ownerName);

		if (!hasRights(user, ownerName)) {
			throwInsufficientRights("User '" + user.getName() + "' has insufficient rights for this operation.");
		}
	}


	protected boolean hasRights (String jobOwnerName, String taskListOwnerName) throws SchedulerException {
		return hasRights(getOwner(jobOwnerName), getOwner(taskListOwnerName));
	}

	protected boolean hasRights (String jobOwnerName, ComponentOwner taskListOwner) throws SchedulerException {
		return hasRights(getOwner(jobOwnerName), taskListOwner);
	}

	protected boolean hasRights (ComponentOwner jobOwner, String taskListOwnerName) throws SchedulerException {
		return hasRights(jobOwner, getOwner(taskListOwnerName));
	}

	protected boolean hasRights (ComponentOwner jobOwner, ComponentOwner taskListOwner) throws SchedulerException {
		// A job owned by a user is judged by the user rules. A non-user job owner that is an
		// administrator always has rights. Otherwise a user-owned list needs that user to be a
		// member of the job owner's group, and any other owner needs the same name. For example,
		// with job group G and a list owned by user U, the result is true only if U is a member of
		// G.
		if (jobOwner instanceof User) {
			return hasRights((User)jobOwner, taskListOwner);
		}

		if (jobOwner.isAdministrator()) {
			return true;
		}
		return taskListOwner instanceof User ?
				((User)taskListOwner).isMemberOf(jobOwner.getName().toString()) :
					jobOwner.getName().equals(taskListOwner.getName());

	}

	protected boolean hasRights(User user, String ownerName) throws SchedulerException {
		return hasRights(user, getOwner(ownerName));
	}

	protected boolean hasRights(User user, ComponentOwner owner) throws SchedulerException {
		// Any owner that is not a User is treated as a Group.
		if (owner instanceof User) {
			return hasRightsForUser(user, (User)owner);
		}

		return hasRightsForGroup(user, (Group)owner);
	}

	private boolean hasRightsForUser(User user, User owner) throws SchedulerException {
		// Administrators pass; otherwise the two names must be equal.
		return user.isAdministrator() || user.getName().equals(owner.getName());
	}

	private boolean hasRightsForGroup(User user, Group owner) throws SchedulerException {
		// Administrators pass; otherwise the user must be a member of the owning group.
		return user.isAdministrator() || user.isMemberOf(owner.getName().toString());
	}

	/**
	 * Administrator-only check used by the template changes and by dropMetaset.
	 */
	protected void checkRights(String userName) throws SchedulerException {
		User user = getUser(userName);
		if (!user.isAdministrator()) {
			throwInsufficientRights("User '" + userName +"' has insufficient rights for this operation.");
		}
	}

	@Override
	protected Operation<?> getDSLOperation(String dsl) throws SchedulerException {
		return super.getDSLOperation(dsl);
	}
	
	protected static void throwInsufficientRights(String errorMessage) throws SchedulerException {
		AbstractSchedulerImpl.throwInsufficientRights(errorMessage);
	}

	@Override
	protected void checkSemanticType(String fieldName, Object fieldValue) throws SchedulerException {
		super.checkSemanticType(fieldName, fieldValue);
	}

}
