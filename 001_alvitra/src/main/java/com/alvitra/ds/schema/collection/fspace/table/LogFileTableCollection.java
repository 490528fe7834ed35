/*
 * Tails a source log file and turns its text into table rows and, when configured, LogEvents.
 * Settings are fixed while stopped; compile builds the id, ts and data columns; open resolves the
 * mapper function and may start automatically; start builds a poller, a private session and the
 * matcher. The poller receives this object and calls back into onNewBlock with text blocks, or
 * with null to flush, and into the file-state listener methods. Each record is filtered against
 * the start and last-processed offset and timestamp, inserted with triggers, raised as an event,
 * and its position written out through a SET LOG FILE TABLE PROPERTIES statement. Counters and
 * timestamps gathered on the way are reported by getCollectionProperties, and stop tears
 * everything down.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCommand;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.types.DateTimeType;
import com.alvitra.ds.types.EventType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.advisory.LogFileTableStateChangeAdvisory;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.LogEvent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.trace.record.CommonLogMatcher;
import com.alvitra.sef.trace.record.FragmentParser;
import com.alvitra.sef.trace.record.LogRecordMatcher;
import com.alvitra.sef.trace.record.LogRecordMatcherPattern;
import com.alvitra.sef.trace.record.TimestampResolverUtils;
import com.alvitra.tools.tailer.FileTailerStateListener;
import com.alvitra.tools.tailer.FileTailerStringListener;
import com.alvitra.tools.tailer.impl.RotationFilenameProviderRegexp;
import com.alvitra.tools.tailer.impl.RotationFilesListByFilenameProvider;
import com.alvitra.tools.tailer.impl.SimpleRotationResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Listens both for string blocks and for file state changes from the tailer, and names itself as
 * an event-flow source; all record handling happens in the callbacks of the poller created in
 * start.
 */
public class LogFileTableCollection extends TableCollection
	implements AccessibleObject, FileTailerStringListener, FileTailerStateListener, SourceEventFlowData {

	/**
	 * Read by initRecordOffset at each start: DEFAULT resumes after the stored last processed
	 * record, NO_RECOVERY sets all positions to -2, RECOVERY resets them to -1 for the beginning,
	 * and FROM uses the offset and timestamp given to setProcessingStrategy.
	 */
	public enum ProcessingStrategy {
		DEFAULT,
		NO_RECOVERY,
		RECOVERY,
		FROM
	}

	private FileServerObject fileServer;
	private LogRecordMatcher logRecordMatcher;
	/**
	 * A non-null poller is the started state itself: isStarted only tests this field, and start
	 * and stop set and clear it.
	 */
	private LogFileTablePoller poller = null;
	/**
	 * Private session created in start and closed in stop; inserts, trigger firing, row trimming,
	 * table truncation and the position statement all run on it.
	 */
	private Session localSession;
	/**
	 * Read once by open, which clears it before starting; getSQLForLogDDL also emits the start
	 * statement while it is set.
	 */
	private boolean needToStart;
	// Max number of records kept in underlying row table. Excess records are removed periodically
	private long maxDepth = 1000;
	private String rotationFileRegexp;
	/**
	 * When null, no LogEvent is raised and raiseLogEvent reports success for every record.
	 */
	private String constrainedByEventId;
	/**
	 * Resolved mapper name; the two string fields below hold a still unresolved schema and name
	 * pair until resolveMapperFunction finds the object.
	 */
	private NameManager.ObjectName mapperFunctionName;
	private String mapperFunctionNameName;
	private String mapperFunctionNameSchema;
	/**
	 * Compiled in start from the resolved mapper name; stays null when no mapper is set.
	 */
	private Statement mapperFunctionCallStm;
	private String sourceFileName; // server-relative or absolute path
	private boolean createIfNotExist;
	private boolean init;
	/**
	 * Milliseconds between reads, passed to the poller; 60 * 1000 gives a default of 60000 ms.
	 */
	private long checkInterval = 60 * 1000L;
	/**
	 * Built from logRecordMatcher in start and built again after each exception in onException, so
	 * no matcher object from an earlier run is reused.
	 */
	private CommonLogMatcher commonLogMatcher;
	private ProcessingStrategy processingStrategy = ProcessingStrategy.DEFAULT;
	private long startRecordOffset = -1; // specified in start statement (or -1 if not specified)
	private long startRecordTimestamp = -1; // specified in start statement (or -1 if not specified)
	private long lastReadRecordTimestamp = -1; // during processing before timestamp filter (reset on start)
	private long lastInsertedRecordOffset = -1; // during processing (reset on start). Used to process reboot
	private long lastInsertedRecordTimestamp = -1; // during processing (reset on start). Used in pair with offset to process reboot
	private boolean skipFirstRecord = false; // during processing. Used to process reboot
	private boolean suspendOnFail = false;
	/**
	 * Besides -1, the value -2 is written for NO_RECOVERY; both lie below every real timestamp, so
	 * the timestamp tests in doOnNewBlock let all records through.
	 */
	private long lastProcessedRecordOffset = -1; // from system (used when DEFAULT strategy is used)
	private long lastProcessedRecordTimestamp = -1; // from system

	/**
	 * All the fields ending in At hold epoch milliseconds, with 0 meaning the event has not
	 * happened; formatTimestamp shows anything at or below 0 as n/a.
	 */
	private long startedAt = 0;
	private long stoppedAt = 0;
	private long suspendedAt = 0;
	private long resumedAt = 0;
	private long lastBlockAt = 0;
	private long lastRecordAt = 0;
	private long lastProcessedRecordAt = 0;
	private long lastInsertedRecordAt = 0;
	private long lastFailedRecordAt = 0;
	private long lastSourceFileNotFoundAt = 0;
	private long lastSourceFileFoundAt = 0;
	private long lastSourceFileRotatedAt = 0;
	private long lastSourceFileTruncatedAt = 0;
	/**
	 * The three counters are zeroed by both resetStats and stop.
	 */
	private long unmatchedLogRecords = 0;
	private long processedRecords = 0;
	private long failedRecords = 0;
	private Exception lastException = null;
	private long lastExceptionAt = 0;
	/**
	 * Holds at most the 10 newest names, trimmed by onFileRotated.
	 */
	private List<String> rotatedFilenames = new ArrayList<>();

	public LogFileTableCollection(DataspaceStore database, NameManager.ObjectName nameSchemaObject) {
		super(database, nameSchemaObject, CollectionType.LOG_FILE_TABLE, MemoryModel.MEMORY);
	}

	@Override
	protected void doCreateTable(DataspaceStore database, NameManager.ObjectName nameSchemaObject, int memoryMode) {
		// The table is a LogFileTable that is given this collection.
		this.table = new LogFileTable(database, nameSchemaObject, memoryMode, this);
	}

	@Override
	public void compile(Session session, SchemaObject parentObject) {
		try{
			// Binding for system advisories may fail without stopping compile;
			// raiseLogFileTableStateChangeAdvisory catches and logs later failures to raise.
			dataspace.bindProducerForSystem("advisory.log.file.table.StateChange", this);
		} catch (FabricEventDispatcherException ignored) {
		}

		// Column order id, ts, data matches the data array built in insertRowAndFireTriggers,
		// where a null id lets the identity column fill the value.
		addIdentityColumn(table, "id", Type.LONG);
		addColumn(table, "ts", Type.SQL_TIMESTAMP, false);
		addColumn(table, "data", Type.STRING, false);

		NameManager.ObjectName internalTableIndexName = NameManager.newInfoSchemaObjectName(
				name.name, name.isNameQuoted, 21);

		this.table.createPrimaryKeyConstraint(internalTableIndexName, new int[]{table.getColumnIndex("id")}, true);
		// While the session is processing the log, the ts index is not added here; only the
		// primary key on id is created.
		if (!session.isProcessingLog()) {
			TableWorks tableWorks = new TableWorks(session, table);
			NameManager.ObjectName seqIdUniqueIndexName = store.nameManager.newAutoName(table.getObjectName().name + "_ts",
					table.getObjectName().schema, table.getObjectName(), 21);
			tableWorks.addIndex(new int[]{table.getColumnIndex("ts")}, seqIdUniqueIndexName, false, null);
		}
		this.table.setColumnStructures();
		// Rows still enter and leave through this class, which inserts and deletes on
		// localSession.
		this.table.setDataReadOnly(true);
		super.compile(session, parentObject);
	}

	@Override
	public void open(Session session) {
		// The mapper is resolved before super.open, so its name is known to anything the parent
		// open does.
		resolveMapperFunction(session);
		super.open(session);
		// Copies the stored last processed position into the start fields, so they show the
		// recovered values before start recomputes them.
		startRecordOffset = lastProcessedRecordOffset;
		startRecordTimestamp = lastProcessedRecordTimestamp;
		// The flag is cleared first, so a failing automatic start is not retried by a later open;
		// the failure is logged and stop resets the collection instead of failing open.
		if (needToStart) {
			needToStart = false;
			try {
				start(session);
			} catch (Exception e) {
				Trace.logException(this, e, true);
				stop(session);
			}
		}
	}

	/**
	 * Does nothing if the mapper is already resolved or no pending name exists. Looks the name up
	 * with kind 17 and, if that throws, with kind 18; when found it switches to the resolved
	 * ObjectName, clears the pending pair and records a dependency. If both lookups fail the
	 * pending pair stays, so getSQL still writes it and a later open tries again.
	 */
	private void resolveMapperFunction(Session session) {
		if (this.mapperFunctionName != null) {
			return;
		}
		if (this.mapperFunctionNameName == null) {
			return;
		}
		SchemaObject mapperFunction = null;
		try {
			mapperFunction = session.dataspaceStore.schemaManager.getSchemaObject(this.mapperFunctionNameName, this.mapperFunctionNameSchema, 17);
		} catch (Exception e) {
			try {
				mapperFunction = session.dataspaceStore.schemaManager.getSchemaObject(this.mapperFunctionNameName, this.mapperFunctionNameSchema, 18);
			} catch (Exception ignored) {
			}
		}
		if (mapperFunction != null) {
			this.mapperFunctionName = mapperFunction.getObjectName();
			this.mapperFunctionNameName = null;
			this.mapperFunctionNameSchema = null;
			session.dataspaceStore.schemaManager.addReferenceFromTo(getObjectName(), mapperFunctionName);
		}
	}

	/**
	 * Takes the same three values that getSetLogFileTableSQL writes out; unlike most setters it
	 * does not check the started state.
	 */
	public void setLogFileTableProperties(long recordOffset, long recordTimestamp, boolean isSkipFirstRecord) {
		this.lastProcessedRecordOffset = recordOffset;
		this.lastProcessedRecordTimestamp = recordTimestamp;
		this.skipFirstRecord = isSkipFirstRecord;
	}
	public void setFileServer(FileServerObject fileServer) {
		checkNotStarted();
		this.fileServer = fileServer;
	}
	public void setDataSource(Session session, String fileName) {
		checkNotStarted();
		this.sourceFileName = fileName;
	}
	public String getSourceFileName() {
		return sourceFileName;
	}
	/**
	 * Besides the name, sets whether a missing file is created and whether an existing one is
	 * emptied; both are applied by resolveSourceFilePath during start.
	 */
	public void setDataSource(Session session, String sourceFileName, boolean createIfNotExists, boolean init) {
		checkNotStarted();
		this.sourceFileName = sourceFileName;
		this.createIfNotExist = createIfNotExists;
		this.init = init;
	}
	public void setNeedToStart(boolean need) {
		this.needToStart = need;
	}
	/**
	 * Allowed while running; cleanUpElementsWindow reads the new depth after the next block.
	 */
	public void setMaxDepth(long depth) {
		this.maxDepth = depth;
	}
	/**
	 * Allowed while running, but the value is only read by createRotationResolver, so it takes
	 * effect at the next start.
	 */
	public void setRotationFileRegexp(String rotationFileRegexp) {
		this.rotationFileRegexp = rotationFileRegexp;
	}
	/**
	 * A running poller is updated first; if it rejects the value, checkInterval keeps its old
	 * value and the error is wrapped in a DataspaceException.
	 */
	public void setCheckInterval(Session session, long interval) {
		try {
			if (poller != null) {
				poller.setTimeout(interval);
			}
			checkInterval = interval;
		} catch (FabricException e) {
			throw new DataspaceException(e);
		}
	}
	/**
	 * Takes effect at the next start through initRecordOffset; the offset and timestamp given here
	 * survive there only for FROM, as the other strategies overwrite them.
	 */
	public void setProcessingStrategy(Session session, ProcessingStrategy processingStrategy, long startRecordOffset, long startRecordTimestamp) {
		checkNotStarted();
		this.processingStrategy = processingStrategy;
		this.startRecordOffset = startRecordOffset;
		this.startRecordTimestamp = startRecordTimestamp;
	}
	/**
	 * The Boolean is unboxed into the field, so a null argument throws a NullPointerException.
	 */
	public void setSuspendOnFail(Session session, Boolean suspendOnFail) {
		checkNotStarted();
		this.suspendOnFail = suspendOnFail;
	}
	public void setCreateIfNotExist(boolean ifNotExist) {
		checkNotStarted();
		this.createIfNotExist = ifNotExist;
	}

	public void setInit(boolean init) {
		checkNotStarted();
		this.init = init;
	}

	public void setLogRecordMatcher(LogRecordMatcher matcher) {
		checkNotStarted();
		logRecordMatcher = matcher;
	}
	/**
	 * Not validated here; start calls checkConstrainedByEventId before binding a producer for it.
	 */
	public void setConstrainedByEventId(String eventId){
		this.constrainedByEventId = eventId;
	}
	public String getConstrainedByEventId() {
		return this.constrainedByEventId;
	}
	public void setMapperFunctionName(NameManager.ObjectName mapperFunctionName) {
		this.mapperFunctionName = mapperFunctionName;
	}
	public NameManager.ObjectName getMapperFunctionName() {
		return this.mapperFunctionName;
	}
	public void setMapperFunctionNameNameSchema(String mapperFunctionNameName, String mapperFunctionNameSchema) {
		this.mapperFunctionNameName = mapperFunctionNameName;
		this.mapperFunctionNameSchema = mapperFunctionNameSchema;
	}

	/**
	 * isStarted is tested first, so the poller is not dereferenced when it is null.
	 */
	public synchronized boolean isSuspended() {
		return isStarted() && poller.isSuspended();
	}
	/**
	 * Acts only when started and suspended; the RESUMED advisory goes out and resumedAt is stamped
	 * before the poller resumes.
	 */
	public synchronized void resume(Session session) {
		if (isStarted() && poller.isSuspended()) {
			raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.RESUMED, null, null);
			resumedAt = System.currentTimeMillis();
			if (this.lastInsertedRecordOffset >= 0) {
				/**
				 * When suspendOnFail is true and exception occurred, it is not known when exception occured - on detecting record start or on insert. So to
				 * proper process same log record next time we have to check whether the first is already inserted (lastInsertedRecord.. != -1) or not. On
				 * resume it may be trigger or log event fail and at this case record we start from record from which exception occurred.
				 */
				skipFirstRecord = true;
			}
			// With skipFirstRecord set, doOnNewBlock passes over the record that sits exactly at
			// the start offset and timestamp.
			poller.resume();
		}
	}

	public long getStartRecordOffset() {
		return startRecordOffset;
	}
	public long getLastInsertedRecordOffset() {
		return lastInsertedRecordOffset;
	}

	/**
	 * A null id means no constraint and passes. Otherwise the prototype must exist, an instance
	 * must be creatable, and that instance must be a LogEvent; each failure gives its own
	 * DataspaceException.
	 */
	public static void checkConstrainedByEventId(String eventId){
		if (eventId == null) {
			return;
		}
		if (!EventDatagramFactory.getInstance().existsPrototype(eventId)) {
			throw new DataspaceException("Event prototype ["+eventId +"] doesn't exist.");
		}
		Object event = null;
		try {
			event = EventDatagramFactory.getInstance().createEvent(eventId);
		} catch (Exception e) {
			throw new DataspaceException("Failed to create event ["+ eventId + "] prototype.");
		}
		if (!(event instanceof LogEvent)) {
			throw new DataspaceException("Specified event ["+ eventId +"] is not LogEvent.");
		}
	}

	/**
	 * Validates the mapper and compiles a call with one placeholder, filled with the event on each
	 * execution in raiseLogEvent.
	 */
	private void compileMapperFunctionCallStatement(Session session) {
		if (this.mapperFunctionName == null) {
			return;
		}
		checkMapperFunction(session, mapperFunctionName);
		this.mapperFunctionCallStm = session.compileStatement("call "+this.mapperFunctionName.getSchemaQualifiedStatementName() + "(?)");
	}

	/**
	 * The object must exist and be an RplScript, or a RoutineSchema whose first routine is then
	 * checked. It needs exactly one parameter, and both that parameter and the return type must be
	 * event types whose internal class is exactly LogEvent; a subclass fails the != comparison.
	 */
	public static void checkMapperFunction(Session session, NameManager.ObjectName mapperFunctionName) {
		SchemaObject mapperFunction = null;
		try{
			mapperFunction = session.dataspaceStore.schemaManager.getSchemaObject(mapperFunctionName);
		} catch (Exception e) {
			throw new DataspaceException("Mapper function "+mapperFunctionName.getSchemaQualifiedStatementName()+" doesn't exist.");
		}
		RplScript rpl = null;
		if (mapperFunction instanceof RplScript) {
			rpl = (RplScript) mapperFunction;
		} else if (mapperFunction instanceof RoutineSchema) {
			rpl = ((RoutineSchema) mapperFunction).routines[0];
		} else {
			throw new DataspaceException("Invalid mapper function specified.");
		}
		if (rpl.getParameterCount() != 1) {
			throw new DataspaceException("Invalid mapper function specified. Parameter count should be 1.");
		}
		Type paramType = rpl.getParameter(0).dataType;
		Type returnType = rpl.getReturnType();
		if (!(paramType instanceof EventType)) {
			throw new DataspaceException("Invalid mapper function specified. Parameter should be event.");
		}
		if (((EventType) paramType).getInternalClass(session) != LogEvent.class) {
			throw new DataspaceException("Invalid mapper function specified. Parameter should be LogEvent.");
		}
		if (!(returnType instanceof EventType)) {
			throw new DataspaceException("Invalid mapper function specified. Return type should be event.");
		}
		if (((EventType) returnType).getInternalClass(session) != LogEvent.class) {
			throw new DataspaceException("Invalid mapper function specified. Return type should be LogEvent.");
		}
	}

	/**
	 * Synchronized and a no-op if already started. Validation and producer binding come first,
	 * then the poller with the resolved path, which may create or empty the file. The local
	 * session follows, then initRecordOffset, which writes through that session, then the matcher,
	 * which fileMatches needs when the rotation resolver is built. Truncation, stat reset, poller
	 * start and the STARTED advisory come last.
	 */
	public synchronized void start(Session session) {
		if (isStarted()) {
			return;
		}
		compileMapperFunctionCallStatement(session);
		checkConstrainedByEventId(constrainedByEventId);

		// Bind producer for constrained by event
		if (constrainedByEventId != null) try {
			dataspace.bindProducerFor(constrainedByEventId);
		} catch (FabricEventDispatcherException e) {
			throw new DataspaceException("Failed to bind producer for ["+constrainedByEventId+"].", e);
		}

		try {
			// If the poller or path step throws, the poller is set back to null so isStarted stays
			// false.
			poller = new LogFileTablePoller(this, checkInterval);
			poller.setSourceFile(resolveSourceFilePath(session));
		} catch (Exception e) {
			poller = null;
			throw new DataspaceException(e);
		}

		// Local session is only for internal logging operations, such as inserting to underlying log table, raising transparent record events
		try {
			// A session left over from an earlier run is closed before a new one replaces it.
			if (localSession != null) {
				localSession.close();
			}
			localSession = store.getSessionManager().newSession(store, session.getUser(), false, true);
			localSession.dataspaceStore = store;
			localSession.setCurrentDataspaceName(getObjectName().schema);
			initRecordOffset(session);
			commonLogMatcher = new CommonLogMatcher(logRecordMatcher);
			poller.setRotationResolver(createRotationResolver(session, poller.getSourceFile()));
			// Rows never carry over from an earlier run; only the saved offset and timestamp do.
			truncate();
			resetStats();
			this.poller.start();
			raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.STARTED, null, null);
		} catch (Exception e) {
			// Any failure from here on stops and clears the poller, stamps stoppedAt and keeps the
			// exception for getCollectionProperties.
			poller.stop();
			poller = null;
			stoppedAt = System.currentTimeMillis();
			setLastException(e);
			throw new DataspaceException(e);
		}
	}

	/**
	 * Zeroes the per-run counters and event timestamps, replaces the rotated-name list and stamps
	 * startedAt with the current time.
	 */
	private void resetStats() {
		unmatchedLogRecords = 0;
		processedRecords = 0;
		failedRecords = 0;
		startedAt = System.currentTimeMillis();
		stoppedAt = 0;
		suspendedAt = 0;
		resumedAt = 0;
		lastFailedRecordAt = 0;
		lastProcessedRecordAt = 0;
		lastExceptionAt = 0;
		lastRecordAt = 0;
		lastBlockAt = 0;
		rotatedFilenames = new ArrayList<>();
		lastSourceFileFoundAt = 0;
		lastSourceFileNotFoundAt = 0;
	}

	/**
	 * Returns null when no rotation regexp is set, so the poller then gets no rotation resolver.
	 * Otherwise rotated files are listed by matching names against the regexp, starting from the
	 * source file's name.
	 */
	private SimpleRotationResolver createRotationResolver(Session session, Path sourceFilePath) throws IOException {
		if (rotationFileRegexp != null) {
			RotationFilenameProviderRegexp rotationFilenameProviderRegexp =
					new RotationFilenameProviderRegexp(sourceFilePath.getFileName().toString(), rotationFileRegexp);
			RotationFilesListByFilenameProvider rotationFileList =
					new RotationFilesListByFilenameProvider(rotationFilenameProviderRegexp);
			SimpleRotationResolver simpleRotationResolver = new SimpleRotationResolver(rotationFileList, sourceFilePath);
			// Picks the rotated file that holds the start record, so reading can begin there
			// instead of in the active file.
			Path rotatedFile = findCorrespondingFile(sourceFilePath, rotationFileList);
			simpleRotationResolver.setFirstNotProcessedRotatedFile(rotatedFile);
			return simpleRotationResolver;
		}
		return null;
	}

	/**
	 * Only searches when a concrete start position exists, with timestamp above 0 and offset at
	 * least 0. A match in the active file returns null, meaning start there; otherwise the rotated
	 * list is walked from its last entry to its first and the first match is returned. With no
	 * match an error is logged and null is returned.
	 */
	private Path findCorrespondingFile(Path sourceFilePath, RotationFilesListByFilenameProvider rotationFileList) throws IOException {
		if (startRecordTimestamp > 0 && startRecordOffset >= 0) {
			if (fileMatches(sourceFilePath, startRecordOffset, startRecordTimestamp)) {
				return null;
			}
			// Take it from last rotated file backward
			List<Path> rotationFiles = rotationFileList.list(sourceFilePath);
			for (int i = rotationFiles.size() -1; i >= 0; i--) {
				Path rotationFile = rotationFiles.get(i);
				if (fileMatches(rotationFile, startRecordOffset, startRecordTimestamp)) {
					return rotationFile;
				}
			}
			log(Trace.Level.ERROR, "File that matches position"+startRecordOffset+" and timestamp "+formatGMTTimestamp(startRecordTimestamp)+" not found.");
			return null;
		}
		return null;
	}

	/**
	 * Passes the configured name through the dataspace access check. A bare name gets "." as its
	 * parent, so "app.log" becomes "./app.log" and the path always has a parent directory.
	 */
	private Path resolveSourceFilePath(Session session) {
		String sourceFileResolved = SessionData.checkDataspaceFileAccess(session, sourceFileName);
		Path sourceFilePath = Paths.get(sourceFileResolved);
		if (sourceFilePath.getParent() == null) {
			sourceFilePath = Paths.get(".", sourceFileResolved);
		}
		// A missing file is created only when createIfNotExist is set; an existing file is emptied
		// only when init is set, by opening a FileOutputStream without append and closing it at
		// once.
		if (!Files.exists(sourceFilePath) && createIfNotExist) {
			try {
				Files.createFile(sourceFilePath);
			} catch (IOException e) {
				throw new DataspaceException("Cannot create source file '" + ((sourceFileResolved)) + "'. Cause: " +
						Utils.formatExceptionWithUnrepeatedCauses(e));
			}
		} else if (Files.exists(sourceFilePath) && init) {
			// Truncate the existing source file
			try {
				FileOutputStream stream = new FileOutputStream(sourceFilePath.toFile(), false);
				stream.close();
			} catch (IOException e) {
				throw new DataspaceException("Cannot init source file '" + ((sourceFileResolved)) + "'. Cause: " +
						Utils.formatExceptionWithUnrepeatedCauses(e));
			}
		}
		return sourceFilePath;
	}
	/**
	 * The poller is stopped before taking the monitor, and the rest runs under the same lock as
	 * onNewBlock. Calling it while stopped still unbinds, truncates and raises STOPPED.
	 */
	public void stop(Session session){
		if (this.poller != null){
			this.stoppedAt = System.currentTimeMillis();
			this.poller.stop();
			this.poller = null;
		}
		synchronized (this) {
			if (constrainedByEventId != null) {
				try {
					dataspace.unbindProducerFor(constrainedByEventId);
				} catch (Exception ignored) {
				}
			}
			// Truncation runs on localSession, so it has to happen before the session is closed
			// below.
			truncate();
			commonLogMatcher = null;
			if (localSession != null) {
				localSession.close();
				localSession = null;
			}
			unmatchedLogRecords = 0;
			processedRecords = 0;
			failedRecords = 0;
			raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.STOPPED, null, null);
		}
	}
	// Remove all from the table
	private void truncate() {
		// Needs the local session; without one the rows are left as they are.
		if (localSession != null) {
			table.getRowStore(localSession).removeAll();
		}
	}
	private void setLastException(Exception e) {
		this.lastException = e;
		this.lastExceptionAt = System.currentTimeMillis();
	}
	public boolean isStarted() {
		return this.poller != null;
	}
	private void checkNotStarted() {
		if (isStarted()) {
			throw new DataspaceException("Log file table is started.");
		}
	}
	/**
	 * Clears per-run insert and read tracking, then sets the start position for the chosen
	 * strategy and saves it. Example for DEFAULT: a stored offset 5120 and timestamp T become the
	 * start, skipFirstRecord turns true, and the record at 5120 with T, already handled, is passed
	 * over in doOnNewBlock.
	 */
	public void initRecordOffset(Session session) {
		lastInsertedRecordOffset = -1;
		lastInsertedRecordTimestamp = -1;
		lastReadRecordTimestamp = -1;
		switch (processingStrategy) {
			case DEFAULT:
				startRecordOffset = lastProcessedRecordOffset;
				startRecordTimestamp = lastProcessedRecordTimestamp;
				if (startRecordOffset == -1) {
					logInfo("Starting LFT from the begin.");
				} else {
					logInfo("Starting LFT in default mode from RecordOffset " + startRecordOffset + ", and RecordTimestamp '" + formatGMTTimestamp(startRecordTimestamp >= 0 ? startRecordTimestamp : 0) + "'.");
				}
				// Skipping is turned off only when both stored values are negative, meaning
				// nothing was processed yet.
				if (startRecordOffset < 0 && startRecordTimestamp < 0) {
					skipFirstRecord = false;
				} else {
					skipFirstRecord = true;
				}
				break;
			case NO_RECOVERY:
				// These -2 values make the start and last-processed filters in doOnNewBlock accept
				// every record; fileMatches also rejects any offset below -1.
				startRecordOffset = -2;
				startRecordTimestamp = -2;
				lastProcessedRecordOffset = -2;
				lastProcessedRecordTimestamp = -2;
				skipFirstRecord = false;
				logInfo("Starting LFT from the end of source file.");
				break;
			case RECOVERY:
				startRecordOffset = -1;
				startRecordTimestamp = -1;
				lastProcessedRecordOffset = -1;
				lastProcessedRecordTimestamp = -1;
				skipFirstRecord = false;
				logInfo("Starting JFT from the begin.");
				break;
			// The last processed pair is set to the same start pair, so the record at exactly that
			// offset and timestamp is passed over by the last-processed test in doOnNewBlock, and
			// later records are handled.
			case FROM:
				skipFirstRecord = false;
				lastProcessedRecordOffset = startRecordOffset;
				lastProcessedRecordTimestamp = startRecordTimestamp;
				logInfo("Starting LFT from RecordOffset " + startRecordOffset + ", and RecordTimestamp '" + formatGMTTimestamp(startRecordTimestamp >= 0 ? startRecordTimestamp : 0) + "'.");
				break;
		}
		// Saved at once so the recovery statement reflects the new position before any record
		// arrives; this needs localSession, which start creates first.
		saveLogFileTablePropertiesToRecoveryLog();
	}

	/**
	 * Values at or below 0, including the -1 and -2 markers, show as n/a; anything else is
	 * formatted in GMT.
	 */
	private String formatGMTTimestamp(long timestamp) {
		return timestamp <= 0 ? "n/a":DataspaceDateTime.getSqlTimestampString(timestamp, TimeZone.getTimeZone(ZoneId.of("GMT")));
	}
	private String formatTimestamp(Session session, long timestamp) {
		return timestamp <= 0 ? "n/a":DataspaceDateTime.formatTimestamp(session, timestamp);
	}
	/**
	 * Appends name and value rows to the parent's properties: configuration first, then a
	 * separator row, then runtime statistics.
	 */
	@Override
	public Result getCollectionProperties(Session session) {
		Result result = super.getCollectionProperties(session);
		// Configuration & runtime state
		result.navigator.add(new Object[]{"State", isSuspended() ? "SUSPENDED" : isStarted() ? "STARTED" : "STOPPED"});
		result.navigator.add(new Object[]{"Source File", this.sourceFileName != null ? this.sourceFileName : "n/a"});
		result.navigator.add(new Object[]{"Rotation File Regexp", this.rotationFileRegexp != null ? this.rotationFileRegexp : "n/a"});
		result.navigator.add(new Object[]{"Init", this.init});
		result.navigator.add(new Object[]{"No Create", !this.createIfNotExist});
		result.navigator.add(new Object[]{"Read Interval", this.checkInterval + " ms"});
		result.navigator.add(new Object[]{"Max Depth", maxDepth > 0 ? maxDepth : "unlimited"});
		result.navigator.add(new Object[]{"Constrained By EventId", this.constrainedByEventId != null ? this.constrainedByEventId : "n/a"});
		result.navigator.add(new Object[]{
				"Mapper Function",
				mapperFunctionName != null ? mapperFunctionName.getSchemaQualifiedStatementName() : (
						mapperFunctionNameName != null ? mapperFunctionNameSchema + "." + mapperFunctionNameName : "n/a")
		});
		// Any strategy other than DEFAULT and NO_RECOVERY, FROM included, gets the last label
		// here.
		result.navigator.add(new Object[]{
				"Processing Strategy",
				processingStrategy == ProcessingStrategy.DEFAULT ? "First Unprocessed Record" :
						(processingStrategy == ProcessingStrategy.NO_RECOVERY ? "End Of File" : "Begin Of File")
		});
		String startLineOffsetDescription = "n/a";
		String startTimestampDescription = "n/a";
		// For DEFAULT and FROM the real start fields are shown, with -1 reported as the beginning
		// of the file.
		if (processingStrategy == ProcessingStrategy.DEFAULT || processingStrategy == ProcessingStrategy.FROM) {
			startLineOffsetDescription = startRecordOffset != -1 ? String.valueOf(startRecordOffset) : "Begin Of The File";
			startTimestampDescription = startRecordTimestamp != -1 ? formatGMTTimestamp(startRecordTimestamp) : "Begin Of The File";
		} else if (processingStrategy == ProcessingStrategy.NO_RECOVERY) {
			startLineOffsetDescription = "End Of The File";
			startTimestampDescription = "End Of The File";
		} else if (processingStrategy == ProcessingStrategy.RECOVERY) {
			startLineOffsetDescription = "Begin Of The File";
			startTimestampDescription = "Begin Of The File";
		}
		result.navigator.add(new Object[]{"Start Record Offset", startLineOffsetDescription});
		result.navigator.add(new Object[]{"Start Record Timestamp", startTimestampDescription});
		result.navigator.add(new Object[]{"Skip First Record", skipFirstRecord});
		result.navigator.add(new Object[]{"Last Inserted Record Offset", lastInsertedRecordOffset != -1 ? lastInsertedRecordOffset : "n/a"});
		result.navigator.add(new Object[]{"Last Inserted Record Timestamp", lastInsertedRecordTimestamp != -1 ? formatGMTTimestamp(lastInsertedRecordTimestamp):"n/a"});
		result.navigator.add(new Object[]{"Last Processed Record Offset", lastProcessedRecordOffset != -1 ? lastProcessedRecordOffset : "n/a"});
		result.navigator.add(new Object[]{"Last Processed Record Timestamp", lastProcessedRecordTimestamp != -1 ? formatGMTTimestamp(lastProcessedRecordTimestamp) : "n/a"});
		result.navigator.add(new Object[]{"Suspend On Fail", suspendOnFail});
		// logRecordMatcher is dereferenced here, so it has to be set before properties are read.
		FragmentParser timestampParser = logRecordMatcher.getFragmentParser("timestamp");
		if (logRecordMatcher instanceof LogRecordMatcherPattern) {
			result.navigator.add(new Object[]{"Filter Record Start", ((LogRecordMatcherPattern) logRecordMatcher).getPatternString()});
			// For a pattern matcher the timestamp parser is cast to TimestampFragmentParser, the
			// same rule logRecordMatcherToString follows.
			result.navigator.add(new Object[]{"Timestamp Filter", timestampParser != null ? ((TimestampResolverUtils.TimestampFragmentParser) timestampParser).getPattern() : "n/a"});
		}
		if (timestampParser != null) {
			// Handles the two parser classes TimestampFragmentParser and
			// TimestampFragmentParserRegexp; any other class would fail the cast.
			result.navigator.add(new Object[]{"Timestamp Format", timestampParser != null ? (timestampParser instanceof TimestampResolverUtils.TimestampFragmentParser ? ((TimestampResolverUtils.TimestampFragmentParser) timestampParser).getJavaFormat() : ((TimestampResolverUtils.TimestampFragmentParserRegexp) timestampParser).getJavaFormat()) : "n/a"});
		}
		result.navigator.add(new Object[]{"Regexp Record Start", logRecordMatcher.getRecordRegexp()});
		result.navigator.add(new Object[]{"Timestamp Regexp Group Index", timestampParser != null ? timestampParser.getRegexpGroupIndex() : "n/a"});

		// Statistics
		result.navigator.add(new Object[]{"---------------", "-------------"}); // Separator
		result.navigator.add(new Object[]{"Started At", formatTimestamp(session, this.startedAt)});
		result.navigator.add(new Object[]{"Stopped At", formatTimestamp(session, this.stoppedAt)});
		result.navigator.add(new Object[]{"Suspended At", formatTimestamp(session, this.suspendedAt)});
		result.navigator.add(new Object[]{"Resumed At", formatTimestamp(session, this.resumedAt)});
		result.navigator.add(new Object[]{"Last Block At", formatTimestamp(session, this.lastBlockAt)});
		result.navigator.add(new Object[]{"Last Record At", formatTimestamp(session, this.lastRecordAt)});
		result.navigator.add(new Object[]{"Last Inserted Record At", formatTimestamp(session, this.lastInsertedRecordAt)});
		result.navigator.add(new Object[]{"Last Processed Record At", formatTimestamp(session, this.lastProcessedRecordAt)});
		result.navigator.add(new Object[]{"Last Failed Record At", formatTimestamp(session, this.lastFailedRecordAt)});
		result.navigator.add(new Object[]{"Last Source File Truncated At", formatTimestamp(session, this.lastSourceFileTruncatedAt)});
		result.navigator.add(new Object[]{"Last Source File Rotated At", formatTimestamp(session, this.lastSourceFileRotatedAt)});
		result.navigator.add(new Object[]{"Last Source File Not Found At", formatTimestamp(session, this.lastSourceFileNotFoundAt)});
		result.navigator.add(new Object[]{"Last Source File Found At", formatTimestamp(session, this.lastSourceFileFoundAt)});
		result.navigator.add(new Object[]{"Last 10 Rotated Filenames", rotatedFilenames});
		// The size is read from the configured name as written.
		File sourceFile = new File(sourceFileName);
		result.navigator.add(new Object[]{"Source File Size", sourceFile.exists() ? sourceFile.length() : "n/a"});
		result.navigator.add(new Object[]{"Unmatched Records", unmatchedLogRecords});
		result.navigator.add(new Object[]{"Processed Records", processedRecords});
		result.navigator.add(new Object[]{"Failed Records", failedRecords});
		result.navigator.add(new Object[]{"Last Exception At", formatTimestamp(session, this.lastExceptionAt)});
		// The last exception is shown as its full stack trace text; with none recorded the value
		// is an empty string.
		String error = "";
		if (lastException != null) {
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			PrintStream writer = new PrintStream(byteOutputStream);
			lastException.printStackTrace(writer);
			error = new String(byteOutputStream.toByteArray());
		}
		result.navigator.add(new Object[]{"Last Exception", error});


		return result;
	}

	/**
	 * Rebuilds the CREATE statement from the current settings; for example, source a.log with NO
	 * CREATE and the defaults gives SOURCE FILE  'a.log' NO CREATE READ INTERVAL 60000 MAX DEPTH
	 * 1000 followed by the matcher clause.
	 */
	@Override
	public String getSQL() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE").append(' ').append("LOG").append(' ').append("FILE").append(' ').append("TABLE").append(' ');
		sb.append(getObjectName().getSchemaQualifiedStatementName()).append(' ');
		if (sourceFileName != null) {
			sb.append("SOURCE").append(' ').append("FILE").append(' ').append(" '").append(sourceFileName).append("'");
		}
		if (!createIfNotExist) {
			sb.append(" NO CREATE");
		}
		if (checkInterval != -1) {
			sb.append(" READ INTERVAL " + this.checkInterval);
		}
		if (this.rotationFileRegexp != null) {
			// Single quotes are doubled for the SQL literal, so a'b is written as a''b.
			sb.append(" ROTATION FILE REGEXP '").append(this.rotationFileRegexp.replaceAll("'", "''")).append("'");
		}
		sb.append(" MAX DEPTH " + this.maxDepth);
		if (this.constrainedByEventId != null) {
			sb.append(" CONSTRAINED BY [").append(this.constrainedByEventId).append("]");
		}
		if (this.mapperFunctionName != null) {
			sb.append(" MAPPER FUNCTION ").append(this.mapperFunctionName.getSchemaQualifiedStatementName());
		} else if (this.mapperFunctionNameName != null) {
			sb.append(" MAPPER FUNCTION ").append(NameManager.quoteNameIfNeeded(this.mapperFunctionNameSchema))
					.append(".").append(NameManager.quoteNameIfNeeded(this.mapperFunctionNameName));
		}
		// The matcher clause is always appended, so logRecordMatcher must not be null here.
		sb.append(" ").append(logRecordMatcherToString(this.logRecordMatcher));

		return sb.toString();
	}

	/**
	 * Writes a pattern matcher as a filter clause with the timestamp pattern, and any other
	 * matcher as a regexp clause with the timestamp group index; the timestamp format is added for
	 * both when a timestamp parser exists.
	 */
	public static String logRecordMatcherToString(LogRecordMatcher matcher) {
		String syntax = "";
		FragmentParser timestampParser = matcher.getFragmentParser("timestamp");
		if (matcher instanceof LogRecordMatcherPattern) {
			LogRecordMatcherPattern matcherPattern = (LogRecordMatcherPattern) matcher;
			// Filter
			syntax = "using filter record start (" + matcherPattern.getPatternString() + ")";
			if (timestampParser != null) {
				syntax += " timestamp (" + ((TimestampResolverUtils.TimestampFragmentParser) timestampParser).getPattern() + ")";
			}
		} else {
			// Regexp
			syntax = "using regexp record start (" + matcher.getRecordRegexp() + ")";
			if (timestampParser != null) {
				syntax += " timestamp regexp group index " + timestampParser.getRegexpGroupIndex();
			}
		}

		if (timestampParser != null) {
			syntax += " timestamp format (" + (timestampParser instanceof TimestampResolverUtils.TimestampFragmentParser ? ((TimestampResolverUtils.TimestampFragmentParser) timestampParser).getJavaFormat() : (((TimestampResolverUtils.TimestampFragmentParserRegexp) timestampParser).getJavaFormat() )) + ")";
		}
		return syntax;
	}

	// FileTailerStateListener methods
	 @Override
	public void onFileNotFound(String filename) {
		// The advisory fires only on a change: the first not-found, with the stamp still 0 or
		// less, or one after a newer found. Example: found at 100 and not-found at 50 raises it; a
		// repeat at 200 finds 200 not below 100 and stays silent.
		if (this.lastSourceFileNotFoundAt < this.lastSourceFileFoundAt || this.lastSourceFileNotFoundAt <= 0)
			raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.SOURCE_FILE_NOT_EXIST, null, filename);
		this.lastSourceFileNotFoundAt = System.currentTimeMillis();
	}
	@Override
	public void onFileFound(String filename) {
		 // Fires only if a not-found was stamped after the last found, so a file that is present
		 // from the start raises nothing.
		 if (this.lastSourceFileFoundAt < this.lastSourceFileNotFoundAt)
			raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.SOURCE_FILE_EXIST, null, filename);
		this.lastSourceFileFoundAt = System.currentTimeMillis();
	}
	@Override
	public void onFileRotated(String oldFilename, String newFilename) {
		this.lastSourceFileRotatedAt = System.currentTimeMillis();
		this.rotatedFilenames.add(newFilename);
		// Drops from the front, keeping the 10 newest names.
		while(this.rotatedFilenames.size() > 10) {
			this.rotatedFilenames.remove(0);
		}
		raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.SOURCE_FILE_ROTATED, null, newFilename);
	}
	 @Override
	public void onFileTruncated(String filename) {
		this.lastSourceFileTruncatedAt = System.currentTimeMillis();
		raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.SOURCE_FILE_TRUNCATED, null, filename);
	}
	@Override
	public void onException(Exception e) {
		setLastException(e);
		if (poller != null) {
			raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.SUSPENDED, e, null);
			this.poller.suspend();
			commonLogMatcher = new CommonLogMatcher(logRecordMatcher);
			this.suspendedAt = System.currentTimeMillis();
		}
	}
	/**
	 * Tells whether the record starting at the given offset has the given timestamp. An offset
	 * below -1 never matches and -1 means 0. At most 4096 bytes are read and matched, with a flush
	 * so the last record in the buffer is emitted. Only the first record's timestamp is compared;
	 * a short file, a missing timestamp or an IOException gives false. It uses the shared
	 * commonLogMatcher, which must already exist.
	 */
	private boolean fileMatches(Path sourceFilePath, long startRecordOffset, long startRecordTimestamp) {
		if (startRecordOffset < -1) {
			return false;
		}
		if (startRecordOffset == -1) {
			startRecordOffset = 0;
		}
		try(RandomAccessFile accessFile = new RandomAccessFile(sourceFilePath.toFile(), "r")) {
			if (startRecordOffset < accessFile.length()) {
				accessFile.seek(startRecordOffset);
				byte[] bytes = new byte[4096];
				int count = accessFile.read(bytes, 0, bytes.length);
				if (count <= 0) return false;
				List<Map<String, Object>> records = commonLogMatcher.match(new String(bytes, 0, count), startRecordOffset);
				commonLogMatcher.match(null, records);
				if (records.size() == 0) return false;
				Map<String, Object> record = records.get(0);
				Timestamp recordTimestamp = (Timestamp) record.get("timestamp");
				if (recordTimestamp == null) {
					return false;
				}
				// Uses the same conversion as doOnNewBlock, so it compares against stored
				// timestamps on the same basis.
				long recordTimestampMillis = DataspaceDateTime.convertMillisFromCalendar(Calendar.getInstance(), recordTimestamp.getTime());
				return recordTimestampMillis == startRecordTimestamp;
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}
	@Override
	public synchronized void onNewBlock(String block, long blockOffset) {
		if (!this.isStarted()) {
			return;
		}
		if (block == null && this.isSuspended()) {
			return;
		}
		try{
			doOnNewBlock(block, blockOffset);
		} catch (Exception e) {
			if (block != null) {
				// Incoming block
				throw e;
			} else {
				onException(e);
			}
		}

	}

	/**
	 * Matches the block into records, each a map holding offset, timestamp and line, then sends
	 * each through the order check, the start filters, the last-processed check, insertion and
	 * event raising, saving the position after each handled record. The table is trimmed once per
	 * block.
	 */
	private void doOnNewBlock(String block, long blockOffset) {
		List<Map<String, Object>> records;
		if (block != null) {
			records = commonLogMatcher.match(block, blockOffset);
			lastBlockAt = System.currentTimeMillis();
		} else {
			// The flush gets an empty list to fill; with nothing released, the method returns
			// before any trimming.
			records = commonLogMatcher.match(null, new ArrayList<>());
			if (records.size() == 0) {
				return;
			}
		}
		for (Map<String, Object> record : records) {
			long recordOffset = ((Number) record.get("offset")).longValue();
			Timestamp recordTimestamp = (Timestamp) record.get("timestamp");
			String recordLine = (String) record.get("line");
			// Records without a timestamp count as unmatched, except empty lines, which are
			// skipped without counting.
			if (recordTimestamp == null) {
				if (recordLine != null && recordLine.length() != 0) {
					logError("Unmatched log record: " + recordLine);
					this.unmatchedLogRecords++;
				}
				continue;
			}
			long recordTimestampMillis = DataspaceDateTime.convertMillisFromCalendar(Calendar.getInstance(), recordTimestamp.getTime());
			// A timestamp older than the previous accepted one is out of order. With suspendOnFail
			// it throws; otherwise it is counted as failed, logged and skipped. The baseline is
			// not moved, so after 10:00:05 a record at 10:00:03 is rejected and one at 10:00:06 is
			// accepted.
			if (recordTimestampMillis < lastReadRecordTimestamp) {
				String error = "Invalid source file records sequence. Previous record timestamp is '" +
						formatTimestamp(localSession, lastReadRecordTimestamp) +
						"', current record timestamp '" +
						formatTimestamp(localSession, recordTimestampMillis);
				if (this.suspendOnFail) {
					throw new DataspaceException(error);
				}
				this.failedRecords++;
				logError(error);
				logError(recordLine);
				raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.EXCEPTION, new DataspaceException(error), null);
				continue;
			}
			lastReadRecordTimestamp = recordTimestampMillis;
			/**
			 * When suspendOnFail is true and exception occurred, it is not known when exception occurred - on detecting record start or on insert. So to
			 * proper process same log record next time we have to check whether the first is already inserted (lastInsertedRecord.. != -1) or not
			 */
			if (recordOffset == startRecordOffset &&
					recordTimestampMillis == startRecordTimestamp &&
					this.skipFirstRecord) {
				// This skips only the exact start record and only while skipFirstRecord is set,
				// after a restart or resume.
				continue;
			}
			// With the -1 or -2 markers nothing is filtered here.
			if (recordTimestampMillis < startRecordTimestamp) {
				// Too old, skip
				continue;
			}
			// The exact last processed record is passed over; after that, only records not older
			// than its timestamp go on, so an equal timestamp at another offset is still handled.
			if (!(recordOffset == lastProcessedRecordOffset && recordTimestampMillis == lastProcessedRecordTimestamp)) {
				if (recordTimestampMillis >= lastProcessedRecordTimestamp) {
					this.lastRecordAt = System.currentTimeMillis();
					boolean notFailed = true;
					/**
					 * Insert or reinsert. Reinsert can happen on recovery reboot (when given offset is less than found one, insertion is done again) or
					 * when exception occurred on detecting record start at next time we need to reinsert it.
					 */
					if (!(lastInsertedRecordOffset == recordOffset && lastInsertedRecordTimestamp == recordTimestampMillis)) {
						// If an earlier try inserted this record but failed when raising its
						// event, the last inserted pair matches and only the event is retried,
						// with no second row.
						notFailed = insertRowAndFireTriggers(recordTimestamp, recordLine);
						if (notFailed) {
							lastInsertedRecordOffset = recordOffset;
							lastInsertedRecordTimestamp = recordTimestampMillis;
							this.lastInsertedRecordAt = System.currentTimeMillis();
						}
					}
					// The event is raised only when the insert succeeded or was not needed.
					if (notFailed) notFailed = this.raiseLogEvent(localSession, recordTimestamp, recordLine);
					// Success moves the last processed position forward, and skipFirstRecord turns
					// true so a restart from here passes over this record.
					if (notFailed) {
						lastProcessedRecordOffset = recordOffset;
						lastProcessedRecordTimestamp = recordTimestampMillis;
						this.lastProcessedRecordAt = System.currentTimeMillis();
						processedRecords++;
						skipFirstRecord = true;
					}
					if (!notFailed) {
						this.failedRecords++;
						this.lastFailedRecordAt = System.currentTimeMillis();
					}
					// Saved after every record that reaches this point, whether or not it failed;
					// a failed record leaves the position where it was.
					saveLogFileTablePropertiesToRecoveryLog();
				}
			}
		}
		// Trimming runs once per block, not after every row.
		cleanUpElementsWindow();
	}

	/**
	 * Succeeds at once when no event id is set. Otherwise a new event is created from the
	 * prototype and filled with the timestamp and line; a mapper, if present, may replace it with
	 * the first column of its first row, and with no row the original event is raised. A failure
	 * throws under suspendOnFail, or else is logged and advised and returns false.
	 */
	private boolean raiseLogEvent(Session session, Timestamp recordTimestamp, String recordLine) {
		if (constrainedByEventId == null) {
			return true;
		}
		try {
			LogEvent event = (LogEvent) EventDatagramFactory.getInstance().createEvent(constrainedByEventId);
			event.setLogTimestamp(recordTimestamp);
			event.setLogMessage(recordLine);
			if (mapperFunctionCallStm != null ) {
				// Runs on the session passed in, which doOnNewBlock gives as localSession.
				Result result = session.executeCompiledStatement(mapperFunctionCallStm, new Object[]{event});
				if (result.isError()) {
					throw result.getException() != null ? result.getException() : new DataspaceException(result.getMainString());
				}
				RowSetNavigator navigator = result.getNavigator();
				if (navigator.next()) {
					// A mapper result that is not a LogEvent fails this cast and is handled like
					// any other failure in the catch below.
					event = (LogEvent) OtherTypeWrapper.unwrap(navigator.getCurrent()[0]);
				}
			}
			this.dataspace.raiseEvent(event, 0L);
		} catch (Exception e) {
			if (this.suspendOnFail) {
				throw new DataspaceException(e);
			}
			logError("Failed to raise LogEvent for record: "+recordLine);
			this.raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.EXCEPTION, new DataspaceException("Failed to raise LogEvent for record: "+recordLine, e), null);
			return false;
		}
		return true;
	}

	/**
	 * One transaction on localSession covers before-row triggers, the insert, the after-row and
	 * change triggers, the statement-level INSERT_AFTER triggers and the commit. Any failure rolls
	 * back and is rethrown to the outer catch, which throws under suspendOnFail or else logs,
	 * advises and returns false.
	 */
	private boolean insertRowAndFireTriggers(Timestamp recordTimestamp, String recordLine) {
		try {
			localSession.startTransaction();
			try {
				Object[] data = {null, DateTimeType.SQL_TIMESTAMP.convertJavaToSQL(localSession, recordTimestamp), recordLine};
				// Trigger lists are checked first so that no firing call is made when a table has
				// no triggers of that kind.
				if (this.table.triggerLists[Trigger.Type.INSERT_BEFORE_ROW.ordinal()].length > 0) {
					this.table.fireTriggers(localSession, Trigger.Type.INSERT_BEFORE_ROW, null, data, null);
				}
				this.table.insertSingleRow(localSession, table.getRowStore(localSession), data, null);
				if (this.table.triggerLists[Trigger.Type.INSERT_AFTER_ROW.ordinal()].length > 0) {
					// Each after-row trigger set gets its own copy of the row array.
					this.table.fireTriggers(localSession, Trigger.Type.INSERT_AFTER_ROW, null, Arrays.copyOf(data, data.length), null);
				}
				if (this.table.triggerLists[Trigger.Type.CHANGE_AFTER_ROW.ordinal()].length > 0) {
					this.table.fireTriggers(localSession, Trigger.Type.CHANGE_AFTER_ROW, null, Arrays.copyOf(data, data.length), null);
				}
				if (this.table.triggerLists[Trigger.Type.INSERT_AFTER.ordinal()].length > 0) {
					this.table.fireTriggers(localSession, Trigger.Type.INSERT_AFTER, (RowSetNavigator) null);
				}

				localSession.commit(true);
			} catch (Exception e) {
				localSession.rollback(true);
				throw e;
			}
			return true;
		} catch (Exception e) {
			if (this.suspendOnFail) {
				throw new DataspaceException(e);
			}
			logError("Failed to insert record: "+recordLine);
			this.raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState.EXCEPTION, new DataspaceException("Failed to insert record: "+recordLine, e), null);
			return false;
		}
	}

	/**
	 * Does nothing when maxDepth is 0 or less or there is no session. Above 110% of maxDepth it
	 * deletes rows in iterator order down to that limit, not down to maxDepth: with 1000, a count
	 * of 1105 loses 5 rows and keeps 1100. A failure is logged and rolled back.
	 */
	private void cleanUpElementsWindow() {
		if (maxDepth <= 0 || localSession == null) {
			return;
		}
		try {
			long elementsCount = table.getRowStore(localSession).elementCount();
			// Once the table exceeds maxDepth by more than 10%, remove the oldest rows above that limit
			long maxDepthMax = (long) (maxDepth * 1.10);
			if (elementsCount > maxDepthMax) {
				RowIterator iterator = table.getRowStore(localSession).rowIterator();
				long elementsToRemove = elementsCount - maxDepthMax;
				for (; iterator.hasNext() && elementsToRemove > 0; elementsToRemove--) {
					Row row = iterator.getNextRow();
					localSession.addDeleteAction((Table) row.getTable(), row, null);
				}
				localSession.commit(true);
			}
		} catch (Exception e) {
			Trace.logException(this, e, true);
			localSession.rollback(true);
		}

	}
	/**
	 * Builds command 3275 carrying this table and the three position values, with the SET
	 * statement as its text, and runs it on localSession; errors are only logged and never stop
	 * record handling.
	 */
	private void saveLogFileTablePropertiesToRecoveryLog() {
		StatementCommand statement = new StatementCommand(3275, new Object[]{this, lastProcessedRecordOffset, lastProcessedRecordTimestamp, skipFirstRecord}, null, null);
		statement.sql = getSetLogFileTableSQL();
		try {
			Result result = localSession.executeCompiledStatement(statement, new Object[]{});
			if (result.isError()) {
				throw result.getException() != null ? result.getException() : new DataspaceException(result.getMainString());
			}
		} catch (Exception e) {
			Trace.logException(this, e, true);
		}
	}
	/**
	 * Example text: SET LOG FILE TABLE PROPERTIES followed by the name, then RECORD OFFSET 5120
	 * RECORD TIMESTAMP 42000 SKIP FIRST LINE true.
	 */
	private String getSetLogFileTableSQL() {
		return "SET LOG FILE TABLE PROPERTIES " +
				getObjectName().getSchemaQualifiedStatementName() + " RECORD OFFSET " + lastProcessedRecordOffset +
				" RECORD TIMESTAMP " + lastProcessedRecordTimestamp + " SKIP FIRST LINE " + skipFirstRecord;
	}
	/**
	 * Rebuilds the start statement with the source file, the rotation regexp with doubled quotes,
	 * and the SUSPEND ON FAIL flag when set.
	 */
	public String getStartLogFileTableSQL() {
		String sql = "START LOG FILE TABLE " +
				getObjectName().getSchemaQualifiedStatementName() + " ON SOURCE FILE '" + sourceFileName + "'";
		if (this.rotationFileRegexp != null) {
			sql += " ROTATION FILE REGEXP '" + this.rotationFileRegexp.replaceAll("'", "''") + "'";
		}
		if (suspendOnFail) {
			sql += " SUSPEND ON FAIL";
		}
		return sql;
	}

	/**
	 * The position statement always comes first, and the start statement follows only when running
	 * or waiting to start, so the position is set before start runs.
	 */
	public String[] getSQLForLogDDL() {
		List<String> result = new ArrayList<>();
		result.add(getSetLogFileTableSQL());
		if (isStarted() || needToStart) {
			result.add(getStartLogFileTableSQL());
		}
		return result.toArray(new String[0]);
	}

	public void logInfo(String message) {
		log(Trace.Level.INFO, message);
	}
	public void logError(String message) {
		log(Trace.Level.ERROR, message);
	}
	public void logDebug(String message) {
		log(Trace.Level.DEBUG, message);
	}
	/**
	 * Looks up the dataspace by this object's schema name; without a store the dataspace passed on
	 * is null.
	 */
	private void log(Trace.Level level, String message) {
		if (store != null) {
			log(level, (AbstractDataspace) store.schemaManager.findSchema(getObjectName().schema.name), getObjectName(), message);
		} else {
			log(level, (AbstractDataspace) null, getObjectName(), message);
		}
	}
	public static void log(Trace.Level level, AbstractDataspace dataspace, NameManager.ObjectName name, String message) {
		// Messages are logged under FileTable as the class.
		AbstractDataspace.log(FileTable.class, level, dataspace, name, message);
	}
	@Override
	public EventFlowEntity getEntity() {
		// Fixed identity for event-flow data; scope and parameters are reported as null.
		return EventFlowEntity.DATASPACE_LFT;
	}

	@Override
	public String getEntityName() {
		return this.name.name;
	}

	@Override
	public EventScope getEntityScope() {
		return null;
	}

	@Override
	public HashMap<String, String> getEntityParameters() {
		return null;
	}

	/**
	 * Builds the advisory from this table's name, the dataspace type and name, the state, an
	 * optional exception and a filename. Failures to raise are logged and swallowed, so state
	 * changes go ahead anyway.
	 */
	public void raiseLogFileTableStateChangeAdvisory(LogFileTableStateChangeAdvisory.LFTState state, Exception e, String filename) {
		try {
			LogFileTableStateChangeAdvisory advisory = new LogFileTableStateChangeAdvisory();
			advisory.setLftName(this.getObjectName().name);
			advisory.setComponentName(this.dataspace.getType() + "." + this.dataspace.getName());
			advisory.setState(state);
			advisory.setException(e);
			advisory.setFilename(filename);
			this.dataspace.raiseSystemAdvisory(advisory);
		} catch (Exception ex) {
			logError("Failed to raise log file table state change advisory.");
			Trace.logException(this, ex, true);
		}
	}

	@Override
	public OrderedHashSet getReferences() {
		// Adds the mapper and the event prototype to the parent's references, so both count as
		// dependencies of this table.
		OrderedHashSet references = super.getReferences();
		if (mapperFunctionName != null) {
			references.add(mapperFunctionName);
		}
		if (constrainedByEventId != null && constrainedByEventId.length() > 0) {
			references.add(SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetEventPrototypeObjectName(constrainedByEventId));
		}
		return references;
	}
}
