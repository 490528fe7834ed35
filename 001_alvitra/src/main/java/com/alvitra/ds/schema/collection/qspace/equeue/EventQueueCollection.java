/*
 * Keeps events, whether delivered by the event dispatcher or pushed directly, as rows of an
 * internal table: an identity key, one column per mapped event property, a creation timestamp and,
 * optionally, the whole event stored as a wrapped object or a serialized blob. compile builds that
 * table and any window trigger or checker thread. compileInternalStatements prepares the SQL used
 * by push, count, clear, remove, read and dfetch. open registers the queue as a dispatcher
 * consumer so that onEvent pushes each delivered event through the same insert path. Reading,
 * taking and removing events need the stored source event; most such methods throw when it is
 * absent, while the public read and take methods throw only when the runtime class is exactly this
 * one.
 */
package com.alvitra.ds.schema.collection.qspace.equeue;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.trigger.window.BatchSizeQueueWindowTrigger;
import com.alvitra.ds.trigger.window.BatchTimeQueueWindowTrigger;
import com.alvitra.ds.trigger.window.CollectionWindowTrigger;
import com.alvitra.ds.trigger.window.SlidingSizeQueueWindowTrigger;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.EventPropertiesMapper;
import com.alvitra.ds.utils.QueueSlidingTimeWindowChecker;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.ds.utils.WindowCollection;
import com.alvitra.lib.analyzer.EventAnalyzer;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.filter.FilterUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.IllegalConsumerStateException;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.service.osf.config.ActiveEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class EventQueueCollection extends BlockingQueueCollection implements FabricEventListener, WindowCollection {

		/**
		 * Event id constraint. It is also used to build the filter, the property mapper, the Event
		 * column type and the consumer subscription.
		 */
		protected String eventId = null;
		/**
		 * Built by compile from eventId. It stays null when eventId is null, and then
		 * checkIncomingEventMatchesConstraint accepts every event.
		 */
		protected CompositeFilter eventIdFilter = null;
		protected String selector = null;
		/**
		 * Created in compile. It supplies the table's property columns plus the insert column
		 * names, placeholders and values, so it must exist before compileInternalStatements or
		 * pushElement run.
		 */
		protected EventPropertiesMapper eventPropertiesMapper = null;
		/**
		 * Together with isSourceEventBlob, decides whether an Event column exists and whether it
		 * holds a blob or a wrapped object. This changes the generated SQL and which operations
		 * are allowed.
		 */
		protected boolean withSourceEvent = false;
		protected boolean isSourceEventBlob = false;
		protected boolean isConsumer = false;
		protected boolean isConsumerAsync = false;
		protected EventScope eventScope = EventScope.OBSERVABLE;
		/**
		 * Compiled only when withSourceEvent is set; it selects the Event column of one row by
		 * SeqId.
		 */
		protected Statement getSourceEventStat = null;
		/**
		 * Serializes events to bytes for blob storage and back. It is created in the constructor.
		 */
		protected JSerializer serializer;
		/**
		 * Used only by onEvent. It is created lazily, locked on itself, and closed and cleared by
		 * close.
		 */
		protected Session internalQueueSession = null;
		protected XSerializer xSerial = null;
		protected List<String> includeProps = null;
		protected List<String> excludeProps = null;
		/**
		 * Set by start to the consumer registered with the dataspace; getCollectionProperties
		 * reads it for the async depth figures.
		 */
		private EventConsumer consumer;

		// Window stuff.
		protected boolean isStarted = false;
		/**
		 * Holds the trigger for size-based and batch-time windows; sliding time windows use
		 * windowCheckThread instead, so activateWindow sets at most one of the two.
		 */
		protected TriggerDef windowTrigger = null;
		protected CollectionWindowType windowType = null;
		protected long windowSize = 0;
		protected TimeUnit timeWindowUnit = null;
		/**
		 * Used only by sliding time windows, where it is converted to milliseconds using
		 * windowCheckIntervalUnit.
		 */
		protected long windowCheckInterval = 1000;
		protected TimeUnit windowCheckIntervalUnit = null;
		protected FabricThread<?> windowCheckThread = null;

		/**
		 * Written by the sliding-time checker through the setters at the end of the class; a value
		 * of zero is shown as n/a in the properties listing.
		 */
		private long nextSlidingTimeWindowCheckerTime;
		private int lastSlidingTimeWindowDeletedRows;
		private long lastSlidingTimeWindowCheckerTime;

        /**
         * Applied only to async consumers and only when positive; otherwise the consumer keeps its
         * own depth.
         */
        private int consumerMaxDepth;

		/**
		 * Public constructor for a plain event queue. It fixes the type to EVENT_QUEUE, then sets
		 * eventId, selector and depth, which the protected constructor leaves at their defaults.
		 */
		public EventQueueCollection(DataspaceStore store, NameManager.ObjectName name, MemoryModel memoryModel, String constraintEventId,
									String selector, List<String> includeProps, List<String> excludeProps, boolean withSourceEvent,
									boolean isSourceEventIsBlob, boolean isConsumer, boolean isConsumerAsync, int consumerMaxDepth) {
			this(store, name, CollectionType.EVENT_QUEUE, memoryModel, includeProps, excludeProps, withSourceEvent, isSourceEventIsBlob, isConsumer, isConsumerAsync);
			this.eventId = constraintEventId;
			this.selector = selector;
            this.consumerMaxDepth = consumerMaxDepth;
		}

		protected EventQueueCollection(DataspaceStore store, NameManager.ObjectName name, CollectionType collectionType,
									   MemoryModel memoryModel, List<String> includeProps, List<String> excludeProps,
									   boolean withSourceEvent, boolean isSourceEventIsBlob, boolean isConsumer, boolean isConsumerAsync) {
			super(store, name, collectionType, memoryModel);
			this.withSourceEvent = withSourceEvent;
			this.isSourceEventBlob = isSourceEventIsBlob;
			this.isConsumer = isConsumer;
			this.isConsumerAsync = isConsumerAsync;
			this.includeProps = includeProps;
			this.excludeProps = excludeProps;
			// Serializer creation failures are only logged. serializer or xSerial may then stay
			// null, and blob wrapping or getSourceEvent fail later.
			try {
				JSerializerFactory serializerFactory = runtimeCtx.getJSerializerFactory();
				this.serializer = serializerFactory.createSerializer("Queue" + name.name + "Serializer");
				XSerializerFactory xSerializerFactory = runtimeCtx.getXSerializerFactory();
				this.xSerial = xSerializerFactory.createSerializer("ProcessQueue" + name.name + "Serializer");
				this.xSerial.mapAttribute("SemanticType", "class");
			} catch (Exception error) {
				Trace.logException(ProcessQueueCollection.class, error, true);
			}
		}

		/**
		 * Parses eventId as a CompositeFilter. A malformed id is logged and turned into a
		 * DataspaceException, which aborts compile before the internal table is built.
		 */
		protected void intiEventIdFilter() {
			if (eventId != null) {
				try {
					this.eventIdFilter = new CompositeFilter(this.eventId);
				} catch (FilterFormatException exception) {
					Trace.logException(this, exception, false);
					throw new DataspaceException("Failed to create event filter for [" + this.eventId
							+ "]. Cause: " + exception.getMessage());
				}
			}
		}

		/**
		 * Resolves the column type for a non-blob Event column; compile calls it before that
		 * column is added.
		 */
		protected void initializeDataType(Session session) {
			this.dataType = SqlUtils.getEventDataType(session, eventId);
		}

		/**
		 * The order matters. The mapper and filter come first because the property columns come
		 * from the mapper. The identity column is added first so it sits at index 0, where the
		 * primary key is declared. The data type is resolved before the Event column that may use
		 * it. The resulting layout is SeqId, the property columns, Created and optionally Event,
		 * the order the insert fills.
		 */
		@Override
		public void compile(Session session, SchemaObject parentObject) {
			initEventMapper();
			intiEventIdFilter();
			NameManager.ObjectName internalTableName = this.store.nameManager.newObjectName(this.name.name, this.name.isNameQuoted, 3);
			// The internal table is placed in the collection's own schema.
			internalTableName.schema = this.name.schema;
			this.table = TableUtil.newTable(this.store, getInternalTableType(this.memoryModel), internalTableName);
			// Special column. Used as unique key.
			addIdentityColumn(this.table, "SeqId", Type.SQL_INTEGER);
			// Copy properties columns.
			this.eventPropertiesMapper.addPropertyColumns(this.table);
			// Create column for event creation timestamp.
			addColumn(this.table, "Created", Type.SQL_TIMESTAMP);

			initializeDataType(session);

			if (this.withSourceEvent) {
				if (this.isSourceEventBlob) {
					addColumn(this.table, "Event", Type.SQL_BLOB);
				} else {
					addColumn(this.table, "Event", this.dataType);
				}
			}

			// Create primary key for automatically generated 'SeqId' column.
			NameManager.ObjectName internalTableIndexName = NameManager.newInfoSchemaObjectName(internalTableName.name, internalTableName.isNameQuoted, 21);
			// Column index 0 is SeqId, the first column added above.
			this.table.createPrimaryKeyConstraint(internalTableIndexName, new int[]{
					0
			}, true);
			this.table.setColumnStructures();
			this.table.compile(session, parentObject);

			// Compile & add window trigger & window checker thread if it is requested.
			if (this.windowType != null) {
				// The window is wired only after the table is compiled, since a trigger is
				// attached to that table.
				activateWindow(session, internalTableName);
			}
		}

		/**
		 * Builds statements against the collection's schema-qualified name. Statements needing the
		 * Event column are set here only when withSourceEvent is true; the operations that use
		 * them call checkOperationIsSupported first.
		 */
		@Override
		public void compileInternalStatements(Session session) {
			String SQL = null;
			// Compile push-element string.
			SQL = "insert into " + this.name.getSchemaQualifiedStatementName() + "(" + this.eventPropertiesMapper.getColumnsNames() +
																					"  Created" + (this.withSourceEvent ? ",Event" : "") + ")" +
					"values (" + this.eventPropertiesMapper.getParamsList() + (this.withSourceEvent ? "?," : "") + "?)";
			// The mapper's column and placeholder lists are concatenated directly before Created,
			// so they carry their own separators. With two properties and a source event, the
			// insert has four placeholders, matching the params array that pushElement fills in
			// the same order.
			this.pushElementStat = session.compileStatement(SQL);
			// Compile query-size string.
			SQL = "select count(*) from " + this.name.getSchemaQualifiedStatementName();
			this.querySizeStat = session.compileStatement(SQL);
			// Compile clear-queue string.
			SQL = "truncate collection " + this.name.getSchemaQualifiedStatementName();
			this.clearQueueStat = session.compileStatement(SQL);
			SQL = "delete from " + this.name.getSchemaQualifiedStatementName() + " where SeqId = ?";
			this.removeElementByKeyStat = session.compileStatement(SQL);
			if (this.withSourceEvent) {
				SQL = "select top 1 SeqId, Event from " + this.name.getSchemaQualifiedStatementName();
				this.getElementStat = session.compileStatement(SQL);
				SQL = "select top 1 SeqId, Event from " + this.name.getSchemaQualifiedStatementName() + " order by SeqId desc";
				this.getElementLastStat = session.compileStatement(SQL);
				SQL = "select Event from " + this.name.getSchemaQualifiedStatementName() + " where SeqId = ?";
				this.getSourceEventStat = session.compileStatement(SQL);
				// In blob mode the stored value is passed through fromBinary before the
				// comparison; otherwise the wrapped event is compared directly. contains and
				// removeElement both rely on these statements.
				if (this.isSourceEventBlob) {
					SQL = "select true from " + this.name.getSchemaQualifiedStatementName() + " where fromBinary(Event) = ?";
				} else {
          SQL = "select true from " + this.name.getSchemaQualifiedStatementName() + " where Event = ?";
				}
				this.containsStat = session.compileStatement(SQL);
				if (this.isSourceEventBlob) {
					SQL = "delete from " + this.name.getSchemaQualifiedStatementName() + " where fromBinary(Event) =?";
				} else {
					SQL = "delete from " + this.name.getSchemaQualifiedStatementName() + " where Event =?";
				}
				this.removeElementStat = session.compileStatement(SQL);
				// Kept as text and compiled per call in dfetchElement with the caller's session.
				// Each takes one row, first or last by SeqId, and deletes it.
				this.dfetchNonBlockingStatSql = "dfetch SeqId, Event from " + name.getSchemaQualifiedStatementName() + " (delete row)";
				this.dfetchLastNonBlockingStatSql = "dfetch SeqId, Event from " + name.getSchemaQualifiedStatementName() + " order by SeqId desc (delete row)";
			}
			if (this.store.getStoreState().isStarted()) {
				// Store is already started, so open the queue right away.
				open(session);
			}
		}

		public void setConstraintEventId(String eventId) {
			this.eventId = eventId;
		}

		public String getConstraintEventId() {
			return this.eventId;
		}

		public void setEventScope(EventScope eventScope) {
			this.eventScope = eventScope;
		}

		public EventScope getEventScope() {
			return this.eventScope;
		}

		public void setSelector(String selector) {
			this.selector = selector;
		}

		public String getSelector() {
			return this.selector;
		}

		public CollectionWindowType getWindowType() {
			return windowType;
		}

		public void setWindowType(CollectionWindowType windowType) {
			this.windowType = windowType;
		}

		public long getWindowSize() {
			return windowSize;
		}

		public void setWindowSize(long windowSize) {
			this.windowSize = windowSize;
		}

		public TimeUnit getTimeWindowUnit() {
			return timeWindowUnit;
		}

		public void setTimeWindowUnit(TimeUnit timeWindowUnit) {
			this.timeWindowUnit = timeWindowUnit;
		}

		public long getWindowCheckInterval() {
			return windowCheckInterval;
		}

		public void setWindowCheckInterval(long interval) {
			this.windowCheckInterval = interval;
		}

		public TimeUnit getWindowCheckIntervalUnit() {
			return windowCheckIntervalUnit;
		}

		public void setWindowCheckIntervalUnit(TimeUnit unit) {
			this.windowCheckIntervalUnit = unit;
		}

		public String getEventId(Session session) {
			return this.eventId;
		}

		/**
		 * Builds the window for windowType. Size and batch-time windows become a trigger on the
		 * internal table, named after it with a _window suffix. Sliding time windows get a checker
		 * thread instead, with windowSize and windowCheckInterval converted to milliseconds using
		 * their units. The thread is only created here; doOpen or startWindow starts it.
		 */
		public void activateWindow(Session session, NameManager.ObjectName internalTableName) {
			NameManager.ObjectName windowTriggerName = NameManager.newInfoSchemaObjectName(internalTableName.name + "_window", internalTableName.isNameQuoted,
					9);
			switch (windowType) {
				case SLIDING_SIZE_WINDOW:
					this.windowTrigger = new SlidingSizeQueueWindowTrigger(windowTriggerName, this, windowSize);
					break;
				case SLIDING_TIME_WINDOW:
					// Time based windows handled by dedicated thread.
					QueueSlidingTimeWindowChecker checker = new QueueSlidingTimeWindowChecker(dataspace, this,
							SqlUtils.getTimeIntervalInMillis(windowSize, timeWindowUnit),
							SqlUtils.getTimeIntervalInMillis(windowCheckInterval, windowCheckIntervalUnit), windowType);
					windowCheckThread = FabricThreadManager.getInstance().createThread(name.name + "WindowCheck", "Time Window check thread.",
							checker);
					break;
				case BATCH_SIZE_WINDOW:
					this.windowTrigger = new BatchSizeQueueWindowTrigger(windowTriggerName, this, windowSize);
					break;
				case BATCH_TIME_WINDOW:
					this.windowTrigger = new BatchTimeQueueWindowTrigger(windowTriggerName, this,
							SqlUtils.getTimeIntervalInMillis(windowSize, timeWindowUnit));
			}
			// Only trigger-based windows reach this point; the trigger is added to the table
			// before being compiled against this collection.
			if (this.windowTrigger != null) {
				table.addTrigger(session, this.windowTrigger, windowTriggerName, 0);
				this.windowTrigger.compile(session, this);
			}
		}

		/**
		 * Starts the time-window thread if one was created; doOpen also starts it when the queue
		 * opens.
		 */
		public void startWindow() {
			if (windowCheckThread != null) {
				windowCheckThread.start();
			}
		}

		/**
		 * Tears down whichever window part exists. Returns true when a window type was set and
		 * false when none was.
		 */
		public boolean removeWindow() {
			if (this.windowType != null) {
				if (windowCheckThread != null) {
					// Time based windows handled by dedicated thread.
					this.windowCheckThread.stop();
					this.windowCheckThread = null;
					this.windowType = null;
				}
				if (windowTrigger != null) {
					// The trigger is detached from the table before it is destroyed.
					table.removeTrigger(this.windowTrigger);
					((CollectionWindowTrigger) this.windowTrigger).destroy();
					this.windowTrigger = null;
				}
				return true;
			}
			return false;
		}

        public boolean isConsumer() {
			return this.isConsumer;
		}

		/**
		 * Ignores both arguments and returns eventId, so the actionable entry built in getEvents
		 * carries the same id as the sink entry.
		 */
		@Override
		public String getTriggerEventId(int whenType, int operationType) {
			return this.eventId;
		}

		@Override
		public boolean isTriggerEventAutogenerated() {
			return false;
		}

		/**
		 * Builds the mapper from eventId and the include and exclude lists; compile calls this
		 * before creating any property column.
		 */
		protected void initEventMapper() {
			this.eventPropertiesMapper = new EventPropertiesMapper(this.eventId, includeProps, excludeProps, this);
			this.eventPropertiesMapper.compile(this);
		}

		/**
		 * doOpen prepares the triggers and the window thread, then start registers the consumer.
		 * start does nothing for non-consumer queues or queues already started.
		 */
		@Override
		public void open(Session session) {
			doOpen(session);
			start(session);
		}

		/**
		 * Refreshes the table's trigger list before events can arrive.
		 */
		protected void doOpen(Session session) {
			this.table.updateTriggersOrderAndRemoveNulls();
			// Runs check thread for time based windows.
			if (this.windowCheckThread != null) {
			this.windowCheckThread.start();
			}
		}

		/**
		 * Stops window activity, drops the consumer registration and closes the internal onEvent
		 * session. The window trigger is destroyed here but not removed from the table, unlike in
		 * removeWindow.
		 */
		@Override
		public void close() {
			// Stops window activity.
			if (this.windowCheckThread != null) {
				this.windowCheckThread.stop();
				this.windowCheckThread = null;
			}
			if (this.windowTrigger != null) {
				((CollectionWindowTrigger) windowTrigger).destroy();
			}

			// If the dispatcher refuses the drop, a DataspaceException propagates from here and
			// the internal session below stays open.
			unregisterQueueAsConsumer();

			// The outer check avoids synchronizing on null, which Java rejects with
			// NullPointerException. The inner check repeats it under the lock because onEvent uses
			// and may replace the same session.
			if (this.internalQueueSession != null) {
				synchronized (this.internalQueueSession) {
					if (this.internalQueueSession != null) {
						this.internalQueueSession.close();
						this.internalQueueSession = null;
					}
				}
			}
		}

		/**
		 * destroy only closes the queue; no table-level cleanup happens here.
		 */
		@Override
		public void destroy(Session session) {
			close();
		}

		/**
		 * Does nothing unless the queue is a consumer and started. The listener names must match
		 * those start registers, with the _ASYNC_LISTENER suffix for async consumers. isStarted is
		 * cleared only after a successful drop, since a failure throws first.
		 */
		protected void unregisterQueueAsConsumer() {
			if (this.isConsumer && this.isStarted) {
				try {
					if (this.isConsumerAsync) {
						this.dataspace.dropConsumer("QSPACE_" + this.name.name + "_ASYNC_LISTENER");
					} else {
						this.dataspace.dropConsumer("QSPACE_" + this.name.name + "_LISTENER");
					}
					Trace.logDebug(this, "Queue '" + this.name.name
							+ "' has been unregistered as consumer of '" + getConstraintEventId() + "' events.");
				} catch (FabricEventDispatcherException error) {
					throw new DataspaceException("Unable to unregister '" + name.name + "' queue as consumer. " + error.getMessage());
				}
				this.isStarted = false;
			}
		}

		/**
		 * start registers the consumer's sink flow under this entity.
		 */
		protected EventFlowEntity getEventFlowEntity() {
			return EventFlowEntity.DATASPACE_EVENT_QUEUE;
		}

		public boolean isStarted() {
			return this.isStarted;
		}

		/**
		 * Adds name/value rows to the parent's listing: the payload semantic type, the event
		 * clause, consumer details, consumer state, window settings and the names of window
		 * triggers.
		 */
		@Override
		public Result getCollectionProperties(Session session) {
			Result result = super.getCollectionProperties(session);
			String semanticType;
			// Any failure while creating a prototype event or resolving its payload class gives
			// "none" instead of an error.
			try {
				ImmutableEventDatagram event = PrototypeFactory.getContext().getEventDatagramFactory().createEvent(eventId);
				Class<?> payloadClass = new EventAnalyzer(event).getPayLoadClass();
				semanticType = (payloadClass != null) ? EventAnalyzer.resolveTypeName(payloadClass) : "none";
			} catch (Exception e) {
				semanticType = "none";
			}
			result.navigator.add(new Object[]{"Semantic Type", semanticType});
			result.navigator.add(new Object[]{"Event", StringUtils.wrapEventId(eventId)
					+ ((selector != null) ? (" when (" + selector + ")") : "")});
			result.navigator.add(new Object[]{"Consumer", isConsumer ? "TRUE" : "FALSE"});
			if (isConsumer) {
				result.navigator.add(new Object[]{"Consumer Type", isConsumerAsync ? "ASYNC" : "DIRECT"});
                // Depth figures come only from an async consumer, which exists once start has run.
                if (isConsumerAsync && consumer != null && consumer instanceof EventAsyncConsumer) {
                    result.navigator.add(new Object[]{"Consumer Max Depth", ((EventAsyncConsumer) consumer).getMaxDepth()});
                    result.navigator.add(new Object[]{"Consumer Depth", ((EventAsyncConsumer) consumer).getCurrentDepth()});
                }
                result.navigator.add(new Object[]{"Event Scope", this.eventScope.toString()});
				result.navigator.add(new Object[]{"With Source Event", this.withSourceEvent ? "TRUE" : "FALSE"});
				if (this.withSourceEvent) {
					result.navigator.add(new Object[]{"Source Event Type", this.isSourceEventBlob ? "BLOB" : "EVENT"});
				}
			}
			result.navigator.add(new Object[]{"Consumer State", isStarted ? "STARTED" : "STOPPED"});
			if (this.windowType != null) {
				result.navigator.add(new Object[]{"Window Type", this.windowType.toString()});
				if (this.windowType == CollectionWindowType.BATCH_SIZE_WINDOW || this.windowType == CollectionWindowType.SLIDING_SIZE_WINDOW) {
					result.navigator.add(new Object[]{"Window Size", this.windowSize});
				} else {
					// Time windows show their unit, or "sec" when no unit was set.
					result.navigator.add(new Object[]{"Time Window", this.windowSize + " " + (this.timeWindowUnit != null ?
							ParserDQL.timeUnitToString(this.timeWindowUnit) : "sec")});
				}
				if (this.windowType == CollectionWindowType.SLIDING_TIME_WINDOW) {
					result.navigator.add(new Object[]{"Window Check Interval", this.windowCheckInterval + " " +
							(this.windowCheckIntervalUnit != null ? ParserDQL.timeUnitToString(this.windowCheckIntervalUnit) : "sec")});
					// These stay zero, shown as n/a, until the sliding-time checker reports
					// through the setters below. They are then formatted in the session's time
					// zone.
					result.navigator.add(new Object[]{"Next Check Time",(nextSlidingTimeWindowCheckerTime != 0) ?
							DataspaceDateTime.getSqlTimestampString(nextSlidingTimeWindowCheckerTime, session.getTimeZone()) : "n/a"});
					result.navigator.add(new Object[]{"Last Check Time",(lastSlidingTimeWindowCheckerTime != 0) ?
							DataspaceDateTime.getSqlTimestampString(lastSlidingTimeWindowCheckerTime,session.getTimeZone()) : "n/a"});
					result.navigator.add(new Object[]{"Last Deleted Rows", lastSlidingTimeWindowDeletedRows});
				}
			}
			List<TriggerDef> triggers = this.getWindowTriggers();
			result.navigator.add(new Object[] {"Window Triggers", triggers.stream().
					map(t-> t.getObjectName().name).collect(Collectors.joining(","))});
			return result;
		}

		/**
		 * Rebuilds the CONSTRAINED BY clause from current settings. For example, event "a.b",
		 * include properties x and y, a blob source event and an async consumer with depth 10 give
		 * CONSTRAINED BY "a.b" INCLUDE PROPERTIES (x,y) WITH SOURCE EVENT AS BLOB ASYNC CONSUMER
		 * (10). For replication the consumer and window parts are left out.
		 */
		@Override
		public String getCollectionSQL(boolean forReplication) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("CONSTRAINED").append(' ').append("BY").append(' ');
			buffer.append('"').append(this.eventId).append('"');
			// An empty list is handled like null and writes no clause.
			if (includeProps != null && includeProps.size() > 0) {
				buffer.append(' ').append("INCLUDE").append(' ').append("PROPERTIES").append(' ');
				buffer.append("(");
				boolean first = true;
				for (String prop : includeProps) {
					if (!first) {
						buffer.append(",");
					} else {
						first = false;
					}
					buffer.append(prop);
				}
				buffer.append(")");
			}
			if (excludeProps != null && excludeProps.size() > 0) {
				buffer.append(' ').append("EXCLUDE").append(' ').append("PROPERTIES").append(' ');
				buffer.append("(");
				boolean first = true;
				for (String prop : excludeProps) {
					if (!first) {
						buffer.append(",");
					} else {
						first = false;
					}
					buffer.append(prop);
				}
				buffer.append(")");
			}
			if (this.withSourceEvent) {
				buffer.append(' ').append("WITH");
				buffer.append(' ').append("SOURCE");
				buffer.append(' ').append("EVENT");
				if (this.isSourceEventBlob) {
					buffer.append(' ').append("AS");
					buffer.append(' ').append("BLOB");
				}
			}
			if (this.isConsumer && !forReplication) {
				if (this.isConsumerAsync) {
					buffer.append(' ').append("ASYNC");
				}
				buffer.append(' ').append("CONSUMER");
                if (this.isConsumerAsync && this.consumerMaxDepth > 0) {
                    buffer.append(' ').append("(").append(this.consumerMaxDepth).append(")");                }
				// OBSERVABLE, the field default, is omitted; only a different scope is written.
				if (this.eventScope != null && this.eventScope != EventScope.OBSERVABLE) {
					buffer.append(' ').append("EVENT").append(' ')
							.append("SCOPE").append(' ')
							.append(this.eventScope.toString());
				}
				// The selector text is copied unchanged inside WHEN(...).
				if (this.selector != null && this.selector.length() > 0) {
					buffer.append(' ').append("WHEN").append("(");
					buffer.append(this.selector).append(")");
				}
			}
			if (!forReplication) {
				appendWindowInformation(buffer);
			}
			return buffer.toString();
		}

		/**
		 * Appends, for example, SLIDING TIME WINDOW 5, then the unit, CHECK INTERVAL 1 and its
		 * unit. The unit after the size is written whenever timeWindowUnit is set, whatever the
		 * type; the check interval only for sliding time windows.
		 */
		protected void appendWindowInformation(StringBuilder buffer) {
			if (this.windowType != null) {
				switch (this.windowType) {
					case SLIDING_SIZE_WINDOW:
						buffer.append(' ').append("SLIDING");
						buffer.append(' ').append("SIZE");
						break;
					case SLIDING_TIME_WINDOW:
						buffer.append(' ').append("SLIDING");
						buffer.append(' ').append("TIME");
						break;
					case BATCH_SIZE_WINDOW:
						buffer.append(' ').append("BATCH");
						buffer.append(' ').append("SIZE");
						break;
					case BATCH_TIME_WINDOW:
						buffer.append(' ').append("BATCH");
						buffer.append(' ').append("TIME");
						break;
				}
				buffer.append(' ').append("WINDOW");
				buffer.append(' ').append(this.windowSize);
				if (this.timeWindowUnit != null) {
					buffer.append(' ');
					SqlUtils.timeUnitToString(buffer, this.timeWindowUnit);
				}
				if (this.windowType == CollectionWindowType.SLIDING_TIME_WINDOW) {
					buffer.append(' ').append("CHECK").append(' ').append("INTERVAL").
							   append(' ').append(this.windowCheckInterval);
					if (this.windowCheckIntervalUnit != null) {
						buffer.append(' ');
						SqlUtils.timeUnitToString(buffer, this.windowCheckIntervalUnit);
					}
				}
			}
		}

		/**
		 * Dispatcher callback that pushes each delivered event through the shared internal
		 * session, creating one on first use or after close. The first check ensures the lock is
		 * taken on a live session; the second repeats it under that lock. A DataspaceException
		 * from the push is rethrown as FabricEventException for the dispatcher.
		 */
		@Override
		public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
			if (this.internalQueueSession == null || this.internalQueueSession.isClosed()) {
				internalQueueSession = dataspace.createSession();
			}
			synchronized (this.internalQueueSession) {
				if (this.internalQueueSession == null || this.internalQueueSession.isClosed()) {
					internalQueueSession = dataspace.createSession();
				}
				try {
					pushElement(this.internalQueueSession, event);
				} catch (DataspaceException error) {
					throw new FabricEventException(error.getMessage());
				}
			}
		}

		/**
		 * Gives a trigger on the internal table the event held in the Event column, taken from the
		 * new row for one operation code and from the old row for another. Any other code, a
		 * missing row or a failure gives null, and errors are only logged.
		 */
		@Override
		public ImmutableEventDatagram getEventForTrigger(Session session, Object[] oldData, Object[] newData, int when, int operationType) {
			ImmutableEventDatagram event = null;
			try {
				int indexOfEventData = this.table.getColumnIndex("Event");

				if (operationType == 3031 && newData != null) {
					event = unwrapEvent(session, newData[indexOfEventData]);
				} else if (operationType == 3032 && oldData != null) {
					event = unwrapEvent(session, oldData[indexOfEventData]);
				}
			} catch (Exception error) {
				Trace.logError(this, error.getMessage());
			}
			return event;
		}

		/**
		 * Finds one stored event by SeqId and returns it as XML in a single-column result named
		 * Event, tagged advisory for AdvisoryEventDatagram and datagram otherwise. A missing
		 * option, no matching row and unwrap or serialize failures all come back as error results.
		 * A non-numeric seqId makes Integer.parseInt throw NumberFormatException to the caller.
		 */
		public Result getSourceEvent(Session session, String seqId) {
			if (!this.withSourceEvent) {
				return Result.newErrorResult(new DataspaceException("Unable to extract source event as queue has been created " +
						"without this option enabled."));
			}
			Result result = session.executeCompiledStatement(this.getSourceEventStat, new Object[] {Integer.parseInt(seqId)});
			if (result.isData() && result.navigator.next()) {
				try {
					ImmutableEventDatagram event = unwrapEvent(session, result.navigator.getCurrent(0));
					String typeName = "datagram";
					if (event instanceof AdvisoryEventDatagram) {
						typeName = "advisory";
					}
					String serializedEvent = this.xSerial.serialize(typeName, event);
					result = Result.newSingleColumnResult("Event");
					result.navigator.add(new Object[] {serializedEvent});
					return result;
				} catch (Exception error) {
					return Result.newErrorResult(error);
				}
			}
			return Result.newErrorResult(new DataspaceException("Unable to get " + seqId + " event."));
		}

		/**
		 * Turns an event into the value stored in the Event column: a blob of the serialized bytes
		 * in blob mode, otherwise an OtherTypeWrapper around the event. unwrapEvent reverses both
		 * forms.
		 */
		@Override
		public Object wrapEvent(Session session, ImmutableEventDatagram event) {
			try {
				if (isSourceEventBlob) {
					byte[] serializedBlob = this.serializer.serialize(event);
					return SqlUtils.allocateBlob(session, serializedBlob);
				} else {
					return new OtherTypeWrapper(event);
				}
			} catch (Exception error) {
				// Serialization or blob allocation failures are logged and rethrown as
				// DataspaceException.
				Trace.logError(this, "Unable to wrap event: " + error.getMessage());
				throw new DataspaceException(error);
			}
		}

		/**
		 * Null gives null. A BlobDataID is deserialized only in blob mode; any other value must be
		 * an OtherTypeWrapper, or a DataspaceException is raised.
		 */
		@Override
		public ImmutableEventDatagram unwrapEvent(Session session, Object data) {
			if (data == null) {
				return null;
			}
			ImmutableEventDatagram event = null;
			if (this.isSourceEventBlob && data instanceof BlobDataID) {
				byte[] eventData = null;
				try {
					BlobDataID blobId = (BlobDataID) data;
					eventData = SqlUtils.extractBlob(session, blobId);
					event = (ImmutableEventDatagram) this.serializer.deserialize(eventData);
				} catch (Exception error) {
					Trace.logError(this, "Unable to unwrap event: " + error.getMessage());
					// DataspaceExceptions from blob extraction pass through unchanged; other
					// failures are wrapped.
					if (error instanceof DataspaceException) {
						throw (DataspaceException) error;
					} else {
						throw new DataspaceException(error);
					}
				}
			} else {
				if (data instanceof OtherTypeWrapper) {
					event = (ImmutableEventDatagram) OtherTypeWrapper.unwrapAndClone(data);
				} else {
					throw new DataspaceException("Unable to extract Event data from collection.");
				}
			}
			return event;
		}

		/**
		 * With no filter every event passes. Otherwise the event id must match the composite
		 * filter, or the push is refused with both ids in the message.
		 */
		protected void checkIncomingEventMatchesConstraint(ImmutableEventDatagram event) {
			if (this.eventIdFilter == null) {
				return;
			}
			if (!FilterUtils.matches(event.getEventId(), this.eventIdFilter)) {
				throw new DataspaceException("Incompatible event types. Queue constrained by [" + getConstraintEventId()
						+ "], while given event with id [" + event.getEventId() + "].");
			}
		}

		/**
		 * Entry point from the generic collection API; only ImmutableEventDatagram is accepted.
		 * Null fails the instanceof test and gets the same exception, with null as the class name.
		 */
		@Override
		protected boolean pushElement(Session session, Object element) {
			if (!(element instanceof ImmutableEventDatagram)) {
				throw new DataspaceException("Invalid object type, should be ImmutableEventDatagram, but passed: " +
						(element != null ? element.getClass().getName() : null) + " in pushElement.");
			}
			return pushElement(session, (ImmutableEventDatagram) element);
		}

		/**
		 * Inserts one row after checking the event against the constraint. Returns true only when
		 * exactly one row was inserted.
		 */
		protected boolean pushElement(Session session, ImmutableEventDatagram element) {
			checkIncomingEventMatchesConstraint(element);
			try {
				// including "Created" and optionally "Event" column
				final int systemColumnCount = 2;
				// params is sized for every property value plus Created and Event.
				int paramColumnCount = eventPropertiesMapper.getColumnsCount();

				// Fill-in statement parameters.
				Object[] params = new Object[(systemColumnCount + paramColumnCount)];
				// Setup parameters for 'event properties'.
				int index = -1;
				// The index starts at -1 so that, when setColumnValues returns the last slot it
				// filled, the increment lands on the next free one. For example, three properties
				// fill slots 0 to 2, Created goes to slot 3 and the event to slot 4.
				index = eventPropertiesMapper.setColumnValues(session, element, params, index, dataspace);
				index++;
				// Created timestamp.
				params[index] = session.getCurrentSqlTimestamp();
				// Initialize additional columns if they are.
				if (this.withSourceEvent) {
					index++;
					params[index] = wrapEvent(session, element);
				}
				// Execute query string.
				ImmutableEventDatagram current = session.sessionContext.currentCollectionEventForTrigger;
				// The event is exposed through the session context while the insert runs, so
				// triggers on the table can see it. The previous value is put back afterwards,
				// restoring any outer operation's event.
				session.sessionContext.currentCollectionEventForTrigger = element;
				Result result = session.executeCompiledStatement(this.pushElementStat, params);
				session.sessionContext.currentCollectionEventForTrigger = current;
				checkResultNotError(result);
				return result.getUpdateCount() == 1;
			} catch (SQLException error) {
				Trace.logException(EventQueueCollection.class, error, true);
				throw new DataspaceException(error);
			}
		}

		/**
		 * Reads one row without removing it, the highest SeqId when last is set. It throws without
		 * a source event column, since only that column holds the event.
		 */
		@Override
		protected KeyValue getElement(Session session, boolean last) {
			if (!this.withSourceEvent) {
				throw new DataspaceException("Get event operation allowed for event queue with source event only.");
			}
			checkOperationIsSupported(this.getElementStat, "getElement");
			Result result = session.executeCompiledStatement(last ? this.getElementLastStat : this.getElementStat, new Object[0]);
			return extractElementFromResult(session, result);
		}

		@Override
		protected KeyValue dfetchElement(Session session, String selector, String updater, long waitms, TimeUnit unit, boolean isLast) {
			// Both strings are set only when a source event is stored, so without it this fails
			// before a transaction is opened.
			checkOperationIsSupported(this.dfetchNonBlockingStatSql, "dfetchElement");
			checkOperationIsSupported(this.dfetchLastNonBlockingStatSql, "dfetchElement");
			try {
				// Autocommit is switched off so the fetch, and any delete it performs, run in one
				// transaction. The finally block commits and restores autocommit, and it also runs
				// after the rollback on failure. The precompiled texts serve only the case of no
				// selector, wait -1 and a "delete row" updater. Any other combination builds fresh
				// SQL with makeDfetchSql.
				session.setAutoCommit(false);
				// use cached statements for non-blocking operation (common case)
				Statement dfetchStat;
				if ((selector == null || selector.length() == 0) && waitms == -1 && updater != null && updater.equals("delete row")) {
					dfetchStat = session.compileStatement(isLast ? this.dfetchLastNonBlockingStatSql : this.dfetchNonBlockingStatSql);
				} else {
					String dfetchSql = makeDfetchSql("SeqId, Event", selector, updater, isLast ? "order by SeqId desc" : null, waitms, unit);
					dfetchStat = session.compileStatement(dfetchSql);
				}

				Result result = session.executeCompiledStatement(dfetchStat, new Object[0]);
				return extractElementFromResult(session, result);
			} catch (DataspaceException exception) {
				session.rollback(true);
				throw exception;
			} finally {
				session.commit(true);
				session.setAutoCommit(true);			}
		}

		/**
		 * Expects SeqId then Event: column 0 becomes the key and column 1 is unwrapped into the
		 * value. An empty result gives null; an error or non-data result throws.
		 */
		protected KeyValue extractElementFromResult(Session session, Result result) {
			checkResultNotError(result);
			checkResultIsData(result);
			// Extract result set.
			RowSetNavigator rowSet = result.navigator;
			if (rowSet.next()) {
				// Extract element.
				ImmutableEventDatagram eventObject = unwrapEvent(session, rowSet.getCurrent(1));
				return new KeyValue(rowSet.getCurrent(0), eventObject);
			}

			return null;
		}

		/**
		 * Only EventDatagram is accepted here, narrower than the ImmutableEventDatagram that
		 * pushElement takes.
		 */
		@Override
		protected boolean removeElement(Session session, Object event) {
			if (!(event instanceof EventDatagram)) {
				throw new DataspaceException("Invalid object type, should be EventDatagram, but passed: " +
						(event != null ? event.getClass().getName() : null) + " in removeElement.");
			}
			return removeElement(session, (EventDatagram) event);
		}

		/**
		 * Deletes every row whose stored event equals the given one, so duplicates all go, and
		 * returns true if at least one row was deleted. The event is exposed in the session
		 * context during the delete, as in pushElement.
		 */
		protected boolean removeElement(Session session, EventDatagram event) {
			if (!this.withSourceEvent) {
				throw new DataspaceException("Remove event operation allowed for event queue with source event only.");
			}
			checkOperationIsSupported(this.removeElementStat, "removeElement");
			ImmutableEventDatagram current = session.sessionContext.currentCollectionEventForTrigger;
			session.sessionContext.currentCollectionEventForTrigger = event;
			// Execute command statement.
			Result result = session.executeCompiledStatement(this.removeElementStat, new Object[] {new OtherTypeWrapper(event)});
			session.sessionContext.currentCollectionEventForTrigger = current;
			checkResultNotError(result);
			return result.getUpdateCount() > 0;
		}

		/**
		 * Without a selector it falls back to the precompiled getElement. Otherwise the selector
		 * is pasted into a WHERE clause and run directly, returning the first row, or the highest
		 * SeqId when last is set.
		 */
		protected KeyValue getElementWithSelector(Session session, String selector, boolean last) {
			if (!this.withSourceEvent) {
				throw new DataspaceException("Get event operation allowed for event queue with source event only.");
			}
			if (selector == null || selector.length() == 0) {
				return getElement(session, last);
			} else {
				Result result = session.executeDirectStatement("select SeqId, Event from " +
						this.name.getSchemaQualifiedStatementName() + " where " + selector + (last ? " order by SeqId desc" : ""));
				return extractElementFromResult(session, result);
			}
		}

		/**
		 * A non-event argument gives false rather than an error. An event is wrapped in an
		 * OtherTypeWrapper, as non-blob storage does, before the parent's check.
		 */
		@Override
		public boolean contains(Session session, Object o) {
			if (!this.withSourceEvent) {
				throw new DataspaceException("Contains event operation allowed for event queue with source event only.");
			}
			if (!(o instanceof ImmutableEventDatagram)) {
				return false;
			}
			return super.contains(session, new OtherTypeWrapper(o));
		}

		/**
		 * Counts rows matching a selector expression placed inside parentheses. A result with no
		 * rows raises DataspaceException.
		 */
		public long count(Session session, String selector) {
			Result result = session.executeDirectStatement("select count(*) from " + this.name.getSchemaQualifiedStatementName() +
					" where (" + selector + ")");
			checkResultNotError(result);
			checkResultIsData(result);
			RowSetNavigator navigator = result.getNavigator();
			if (navigator.first()) {
				return ((Number) navigator.getCurrent(0)).longValue();
			} else {
				throw new DataspaceException("Count query with selector returned no results.");
			}
		}

		/**
		 * Registers the queue as a consumer of eventId, filtered by selector and scope, and adds
		 * it as a sink flow. Async consumers get the max depth only when it is positive and are
		 * started before the flow is added. A repeat call while started does nothing, and a
		 * failure raises DataspaceException and leaves isStarted false.
		 */
		public void start(Session session) {
			if (this.isConsumer && !this.isStarted) {
				try {
					if (this.isConsumerAsync) {
						EventAsyncConsumer consumer = this.dataspace.createEventAsyncConsumer("QSPACE_" + this.name.name + "_ASYNC_LISTENER",
								this, this.eventId, this.selector, this.eventScope, false);
						if (this.consumerMaxDepth > 0) {
                            consumer.setMaxDepth(this.consumerMaxDepth);
                        }
                        consumer.start();
                        this.dataspace.addSinkEventFlow(getEventFlowEntity(), this.name.name, consumer);
                        this.consumer = consumer;
					} else {
						EventConsumer consumer = this.dataspace.createEventConsumer("QSPACE_" + this.name.name + "_LISTENER", this, getConstraintEventId(),
								this.selector, this.eventScope, false);
						this.dataspace.addSinkEventFlow(getEventFlowEntity(), this.name.name, consumer);
						this.consumer = consumer;
					}
					Trace.logDebug(this, "Queue '" + this.name.name
							+ "' has been registered as consumer of '" + getConstraintEventId() + "' events.");
				} catch (FabricEventDispatcherException | IllegalConsumerStateException error) {
					throw new DataspaceException("Unable to register '" + this.name.name + "' queue as consumer.", error);
				}
				this.isStarted = true;
			}
		}

		/**
		 * Only drops the consumer registration; the window and internal session are untouched.
		 */
		public void stop(Session session) {
			unregisterQueueAsConsumer();
		}

		public Object waitToTake(Session session, String selector, long waitms, TimeUnit unit) {
			return waitToTake(session, selector, waitms, unit, false);
		}

		public Object waitToTakeLast(Session session, String selector, long waitms, TimeUnit unit) {
			return waitToTake(session, selector, waitms, unit, true);
		}

		/**
		 * The source-event check applies only when the runtime class is exactly
		 * EventQueueCollection. Takes one element through dfetchElement and returns its event, or
		 * null when nothing was found.
		 */
		public Object waitToTake(Session session, String selector, long waitms, TimeUnit unit, boolean last) {
			if (!this.withSourceEvent && getClass() == EventQueueCollection.class) {
				throw new DataspaceException("take/waitToTake event operation allowed for queue with source event only.");
			}
			KeyValue keyValue = dfetchElement(session, selector, waitms, unit, last);
			if (keyValue == null) {
				return null;
			}
			return keyValue.value;
		}

		public Object read(Session session, String selector) {
			return read(session, selector, false);
		}

		public Object readLast(Session session, String selector) {
			return read(session, selector, true);        }

		/**
		 * Non-removing read through getElementWithSelector, under the same subclass-sensitive
		 * check.
		 */
		public Object read(Session session, String selector, boolean last) {
			if (!this.withSourceEvent && getClass() == EventQueueCollection.class) {
				throw new DataspaceException("Read event operation allowed for queue with source event only.");
			}
			KeyValue keyValue = getElementWithSelector(session, selector, last);
			return keyValue != null ? keyValue.value : null;
		}

		public Object waitToRead(Session session, String selector, long waitms, TimeUnit unit) {
			return waitToRead(session, selector, waitms, unit, false);
		}

		public Object waitToReadLast(Session session, String selector, long waitms, TimeUnit unit) {
			return waitToRead(session, selector, waitms, unit, true);
		}

		/**
		 * Passes an empty updater, which keeps dfetchElement off its cached delete-row statements.
		 */
		public Object waitToRead(Session session, String selector, long waitms, TimeUnit unit, boolean last) {
			if (!this.withSourceEvent && getClass() == EventQueueCollection.class) {
				throw new DataspaceException("waitToRead event operation allowed for queue with source event only.");
			}
			// Use dfetch element and do not remove it from the queue
			KeyValue keyValue = dfetchElement(session, selector, "", waitms, unit, last);
			return keyValue != null ? keyValue.value : null;
		}

		/**
		 * Walks the whole queue with the iterator in one call, collecting every element it yields.
		 */
		public List<Object> readAll(Session session) {
			if (!this.withSourceEvent && getClass() == EventQueueCollection.class) {
				throw new DataspaceException("readAll event operation allowed for queue with source event only.");
			}
			List<Object> result = new ArrayList<>();
			AbstractIterator iterator = iterator(session);
			while (iterator.hasNext(session)) {
				result.add(iterator.next(session));
			}
			return result;
		}

		/**
		 * Iteration needs the stored events, so the same subclass-sensitive check applies.
		 */
		public AbstractIterator iterator(Session session) {
			if (!this.withSourceEvent && getClass() == EventQueueCollection.class) {
				throw new DataspaceException("iterator operation allowed for queue with source event only.");
			}
			return new EventQueueIterator(this, session);
		}

	/**
	 * Each call returns a new proxy instance.
	 */
	public AccessibleObjectProxy getProxy() {
		return new EventQueueProxy();
	}

	/**
	 * Drains one element per call. An empty selector is treated as null so both forms of "no
	 * selector" behave alike, and -1 is passed as the wait.
	 */
	@Override
	protected Object pollForDrain(Session session, String selector) {
		if (selector != null && selector.length() == 0) {
			selector = null;
		}
		return waitToTake(session, selector, -1, TimeUnit.MILLISECONDS);
	}

	/**
	 * Adds two entries to the parent's list. The first is eventId as a sink event in the
	 * dataspace's scope; the second is the trigger event id as an actionable event in LOCAL scope.
	 * Each resolves its event model through SqlUtils.
	 */
	@Override
	public List<ActiveEvent> getEvents() {
		List<ActiveEvent> events = super.getEvents();
		ActiveEvent event = new ActiveEvent(this.eventId);
		event.setType(ActiveEvent.ActiveEventType.Sink);
		event.setEventScope(dataspace.getEventScope());
		event.setEventModel(SqlUtils.resolveEventModel(runtimeCtx, this.eventId));
		events.add(event);
		String actionableEventId = getTriggerEventId(8, 3001);
		event = new ActiveEvent(actionableEventId);
		event.setType(ActiveEvent.ActiveEventType.Actionable);
		event.setEventScope(EventScope.LOCAL);
		event.setEventModel(SqlUtils.resolveEventModel(runtimeCtx, actionableEventId));
		events.add(event);
		return events;
	}

	/**
	 * Adds the event prototype's object name to the parent's references. Null or empty ids, and
	 * ids containing #, * or &, are skipped.
	 */
	@Override
	public OrderedHashSet getReferences() {
		OrderedHashSet set = super.getReferences();
		// Skip aggregate events here.
		if (this.eventId != null && eventId.length() > 0 && !eventId.contains("#") && !eventId.contains("*") && !eventId.contains("&")) {
			set.add(SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetEventPrototypeObjectName(eventId));
		}
		return set;
	}

    /**
     * Checks consistency by compiling a throwaway mapper against the current prototype; any
     * failure marks that prototype suspect in the holder instead of throwing. Nothing is checked
     * when eventId is empty or has no prototype.
     */
    @Override
    protected void onAggregateOthers(DataspaceStateHolder holder) {
		if (this.eventId != null && eventId.length() > 0 && PrototypeFactory.existsPrototype(eventId)) {
			try {
				// Validate event mapper as a consistency barometer.
				new EventPropertiesMapper(this.eventId, includeProps, excludeProps, this).compile(this);
			} catch (Exception exception) {
				holder.setSuspectState(DataspaceStateHolder.prototype(this.eventId), exception.getMessage());
			}
		}
	}

	/**
	 * Called by the sliding-time checker; this value and the two below only feed
	 * getCollectionProperties.
	 */
	@Override
	public void setNextSlidingTimeWindowCheckerTime(long nextSlidingTimeWindowCheckerTime) {
			this.nextSlidingTimeWindowCheckerTime = nextSlidingTimeWindowCheckerTime;
	}

	@Override
	public void setLastSlidingTimeWindowDeletedRows(int lastSlidingTimeWindowDeletedRows) {
			this.lastSlidingTimeWindowDeletedRows = lastSlidingTimeWindowDeletedRows;
	}

	@Override
	public void setLastSlidingTimeWindowCheckerTime(long lastSlidingTimeWindowCheckerTime) {
			this.lastSlidingTimeWindowCheckerTime = lastSlidingTimeWindowCheckerTime;
	}
}
