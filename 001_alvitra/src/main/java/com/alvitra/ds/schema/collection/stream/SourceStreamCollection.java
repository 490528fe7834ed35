package com.alvitra.ds.schema.collection.stream;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.io.rowio.RowInputTextFileDescriptorTypesOnly;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.FabricThreadPool;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRecord;
import com.alvitra.lib.file.RecordTypeDefinition;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.StreamState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.event.StreamStateEvent;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.service.osf.config.ActiveEvent;

import java.util.HashMap;
import java.util.List;

public class SourceStreamCollection extends AbstractCollection implements AccessibleObject, SourceEventFlowData {
	private CollectionReader reader = null;
	private long interval = 0;
	private boolean isEvent = false;
	private String eventId = null;
	private String streamStateEventId = null;
	private String sql = null;
	private Session session = null;
	private SourceStreamState state = SourceStreamState.STOPPED;
	private String lastError = null;
	private long processedEvents = 0;
	private long lastLogTime = 0;
	private long startTime = 0;
	private long elapsedTime = 0;
	private boolean withIndex = false;
	private int parallelDegree = 1;
	private boolean fromFileDescriptor = false;
	private boolean isAllColumns = true;
	private int[] colMap = null;

	/**
	 * Parameterized constructor
	 */
	public SourceStreamCollection(DataspaceStore database, NameManager.ObjectName name, String eventId, long interval, boolean isEvent, String streamStateEventId, boolean withIndex, int parallelDegree, boolean fromFileDescriptor) {
		super(database, name, CollectionType.SOURCE_STREAM, MemoryModel.MEMORY);
		this.eventId = eventId;
		this.interval = interval;
		this.streamStateEventId = streamStateEventId;
		this.isEvent = isEvent;
		this.withIndex = withIndex;
		this.parallelDegree = parallelDegree;
		this.fromFileDescriptor = fromFileDescriptor;

		// The view takes the collection's own name and schema, so the stream can be queried as a
		// view.
		NameManager.ObjectName viewName = database.nameManager.newObjectName(name.name, name.isNameQuoted, 5);
		viewName.schema = name.schema;
		table = new View(database, viewName, null, 0);
	}

	@Override
	public void compile(Session session, SchemaObject parentObject) {
		super.compile(session, parentObject);
		table.compile(session, parentObject);
	}
	/**
	 * Compiles internal statements
	 */
	@Override
	public void compileInternalStatements(Session session) {
		// No need for internal statements in current implementation
	}

	/**
	 * Sets the SQL query
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}

	public View getView() {
		return (View)table;
	}
	
	@Override
	public void destroy(Session session) {
		// Stops stream if started
		if ((reader != null) && 
			(reader.isStarted() || reader.isSleeping()) ) {
			stop(null);
		}
		
		super.destroy(session);
	}
	
	/**
	 * Starts source stream execution
	 */
	public Result start(Session s) throws DataspaceException {
		try {
			try {
				if (this.eventId != null) {
					try {
						// A test creation: it fails early if the event id cannot be turned into an
						// event.
						EventDatagramFactory.getInstance().createEvent(this.eventId);
					}
					catch(Exception exception) {
						throw new DataspaceException("Failed to created event [" + this.eventId + "]: " + exception.getMessage());
					}
					this.dataspace.bindProducerFor(this.eventId, this);
				}
	
				if (this.streamStateEventId != null) {
					try {
						EventDatagram event = EventDatagramFactory.getInstance().createEvent(this.streamStateEventId);
						// Stream state events are later cast to StreamStateEvent, so any other
						// model is rejected here rather than at raise time.
						if( !(event instanceof StreamStateEvent) ) {
							throw new Exception("Should be of model StreamStateEvent.");
						}
					} catch(Exception exception) {
						throw new DataspaceException("Failed to created stream state event [" + this.streamStateEventId + "]: " + exception.getMessage());
					}

					this.dataspace.bindProducerFor(this.streamStateEventId, this);
				}
			}
			catch(FabricEventDispatcherException error) {
				throw new DataspaceException(error);
			}
			
			// The session is kept across restarts and is closed only in stop().
			if (this.session == null) {
				this.session =  this.dataspace.createSession();
			}
	
			// A suspended reader is not "started", so starting a suspended stream builds a
			// brand-new reader from the beginning instead of resuming.
			if ((this.reader != null) && this.reader.isStarted()) {
				// Stream already started
				// Skip request
				Trace.logDebug(this, "Attempt to start already started stream. Skipping...");
			}
			else {
				Trace.logDebug(this, "Starting source stream...");

				// Raises StreamState event
				raiseStreamStateEvent(StreamState.OPEN);
				
				// Reinitialize counters
				this.startTime = System.currentTimeMillis();
				this.processedEvents = 0;
				this.elapsedTime = 0;

				// Gets collection from dataspace to make needed checks
				Table baseTable = ((View)this.table).getBaseTable();
				DataCollection collection = this.dataspace.lookupCollection(baseTable.getObjectName().name);
				// Creates new reader depending on table type
				if (fromFileDescriptor) {
					this.reader = new SourceStreamProviderFromFileDescriptorReader((SourceStreamProvider)collection, this.interval);
				} else if ((collection instanceof SourceStreamProvider) && !this.withIndex) { // We do not support row iterator from SourceStreamProvider now
					this.reader = new SourceStreamProviderReader((SourceStreamProvider)collection, this.interval);
				}
				else {
					// Creates default reader
					RowIterator it = ((View)this.table).getBaseTable().rowIteratorClustered(session);
					if (this.isEvent) {
						this.reader = new CollectionReaderForEvent(it,this.interval);
					} 
					else {
						this.reader = new CollectionReader(it,this.interval);
					}
				}

				// Degree 1 or less leaves the reader at its default of -1, and then rows are
				// processed inline on the reader thread.
				if (this.parallelDegree > 1) {
					this.reader.setParallelDegree(this.parallelDegree);
				}
				/**
				 * Class for reader initialization
				 *
				 */
				class StreamInitializer extends SingleTaskWorker {
					protected StreamInitializer() {
						super("DSYS:Source.Stream:Initializer", "Prepares all internal structures for stream start.");
					}

					/**
					 * Executes the task
					 */
					@Override
					protected void doExecute() throws FabricException {
						SourceStreamCollection.this.state = SourceStreamState.INITIALIZING;
						// init() must run before start(): init creates the thread that start()
						// launches.
						SourceStreamCollection.this.reader.init();

						// Starts the reader
						SourceStreamCollection.this.reader.start();

						// Stream started
						state = SourceStreamState.STARTED;
					}
				};
				// Starts asynchronous reader initialization
				new StreamInitializer().start();
				
				Trace.logDebug(this,"Source stream started.");
			}
		}
		catch(Exception error) {
			state = SourceStreamState.STOPPED;
			return Result.newErrorResult(error);
		}

		return Result.updateNoResult;
	}

	/**
	 * Stops source stream execution 
	 */
	public void stop(Session s) {
    	// isSleeping() is the negation of isStarted(), so this check passes for any reader that
    	// exists. Stopping a suspended stream is therefore also handled here.
    	if ((this.reader != null) && (this.reader.isStarted() || this.reader.isSleeping())) {
    		Trace.logDebug(this,"Stopping source stream...");
            this.reader.stop();
            this.reader = null;
            
            // A suspended stream already added its running time in suspend(), so only a STARTED
            // stream adds the current interval.
            if (this.state == SourceStreamState.STARTED) {
            	this.elapsedTime += (System.currentTimeMillis()-this.startTime);
            }
            
            this.state = SourceStreamState.STOPPED;
            
            // Alerts that stream closed
            raiseStreamStateEvent(StreamState.CLOSE);

            Trace.logDebug(this,"Source stream stopped.");
    	}

    	// Closes streaming session
    	if (this.session != null) {
    		this.session.close();
    		this.session = null;
    	}

    	// Unbinds events
    	if (this.dataspace != null) {
	    	if (this.eventId != null) {
	    		this.dataspace.unbindProducerFor(this.eventId, this);
	    	}
	
			if (this.streamStateEventId != null) {
				this.dataspace.unbindProducerFor(this.streamStateEventId, this);
			}
    	}		
	}
	
	/**
	 * Suspends source stream execution
	 */
	public void suspend(Session s) {
    	// Stops the loop after the current row. The thread ends, and wakeUp() later starts a new
    	// one.
    	if ((this.reader != null) && !this.reader.isSleeping()) {
    		Trace.logDebug(this,"Suspending source stream...");
            this.reader.sleep();
            // Banks the time since the last start or resume. resume() resets startTime so that no
            // interval is counted twice.
            this.elapsedTime += (System.currentTimeMillis()-this.startTime);
            this.state = SourceStreamState.SUSPENDED;
            Trace.logDebug(this,"Source stream suspended.");
    	}
	}
	
	/**
	 * Resumes execution of suspended stream
	 */
	public void resume(Session s) {
    	if ((this.reader != null) && this.reader.isSleeping()) {
    		Trace.logDebug(this,"Resuming source stream...");
            this.reader.wakeUp();
            this.startTime = System.currentTimeMillis();
            this.state = SourceStreamState.STARTED;
            Trace.logDebug(this,"Source stream resumed.");
    	}
	}
	
	/**
	 * Gets number of processed events
	 */
	public long getNumberOfProcessedEvents() {
		return processedEvents;
	}

	/**
	 * Calculates elapsed time.
	 * If stream is in STARTED state we add additional current time interval to the elapsed time.
	 */
	public long getElapsedTime() {
		return this.elapsedTime + (this.state == SourceStreamState.STARTED ? (System.currentTimeMillis()-this.startTime) : 0 ); 
	}
	
	/**
	 * Adds the collection properties
	 */
	@Override
	public Result getCollectionProperties(Session session) {
		// Creates default result
		Result result = super.getCollectionProperties(session);

		result.navigator.add(new Object[] {"Event", StringUtils.wrapEventId(this.eventId)});
		result.navigator.add(new Object[] {"Raise Stream State Event", StringUtils.wrapEventId(this.streamStateEventId)});
		result.navigator.add(new Object[] {"Interval", this.interval});
		result.navigator.add(new Object[] {"Stream State", getState()});
		result.navigator.add(new Object[] {"Processed Events", getNumberOfProcessedEvents()});
		result.navigator.add(new Object[] {"Elapsed Time", convertMillisToIntervals(getElapsedTime())});
		result.navigator.add(new Object[] {"Source DSQL Query", (this.sql != null ? this.sql : "")});
		
		if (this.lastError != null) {
			result.navigator.add(new Object[] {"Last Error", this.lastError});
		}
		
		return result;
	}

	@Override
	public OrderedHashSet getReferences() {
		OrderedHashSet set = super.getReferences();
		

		// Empty ids are skipped as well as null ones, because no prototype can be named from them.
		if ((this.eventId != null) && (this.eventId.length() > 0)) {
			set.add(SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetEventPrototypeObjectName(this.eventId));
		}

		if ((this.streamStateEventId != null) && (this.streamStateEventId.length() > 0)) {
			set.add(SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetEventPrototypeObjectName(this.streamStateEventId));
		}
		
		return set;
	}

	/**
	 * Sends StreamState event
	 * @param state
	 */
	private void raiseStreamStateEvent(StreamState state) {
    	if (this.streamStateEventId != null) {
	    	try {
				StreamStateEvent event = (StreamStateEvent)EventDatagramFactory.getInstance().createEvent(this.streamStateEventId);
				event.setStreamState(state);
				event.setStreamPosition(this.processedEvents);
				event.setStateMessage("Source stream '" + this.name.getSchemaQualifiedStatementName() + "' state changed to " + state.name() + ".");
				
	    		this.dataspace.raiseEvent(event, 0);
	    	} 
	    	catch(Exception error) {
	    		Trace.logError(this,"Unable to send stream state " + state.name() + " for '" + this.name.getSchemaQualifiedStatementName() + "' source stream.");
	    		Trace.logException(this, error, false);
	    	}
    	}
	}
	
	/**
	 * Gets the stream state
	 * @return String representation of stream state
	 */
	public String getState() {
		return this.state.name();
	}
	
	/**
	 * Gets the stream interval
	 * @return Interval in ms
	 */
	public long getInterval() {
		return this.interval;
	}

	/**
	 * Gets the event id of stream
	 * @return Event Id
	 */
	public String getEventId() {
		return this.eventId;
	}

	/**
	 * Gets the last error
	 * @return Last error
	 */
	public String getLastError() {
		return this.lastError;
	}
	
	/**
	 * Utility for time representation
	 * @param millis
	 * @return String
	 */
	public static String convertMillisToIntervals(long millis) {
	    StringBuilder buffer = new StringBuilder();
	    long sec = millis/1000L;
	    
	    if (sec > 0) {
	    	// Only the units below the largest one shown are reduced to their remainder. Example:
	    	// 90 seconds shows as "1 min 30 sec".
	    	millis %= 1000L; 
		    long min = sec/60;
		    
		    if (min > 0) {
		    	sec %= 60;
			    long hour = min/60;
			    
			    if (hour > 0) {
			    	min %= 60;
				    long days = hour/24L;
				    
				    if (days > 0) {
				    	hour %= 24L;
				    	buffer.append(days).append(" days ");
				    }
				    buffer.append(hour).append(" hr ");
			    }
			    buffer.append(min).append(" min ");
		    }
		    buffer.append(sec).append(" sec ");
	    }
	    buffer.append(millis).append(" ms ");
	    
	    return buffer.toString();
	}

	/**
	 * Returns the SQL statment used for creation or
	 * modification of database object.
	 */
	@Override
	public String getSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE").append(' ');
		sb.append(getCollectionTypeName(getCollectionType()));
		sb.append(' ');
		sb.append(this.getObjectName().getSchemaQualifiedStatementName());
		sb.append(' ');
		sb.append("FROM").append(' ');
		if( this.isEvent ) {
			sb.append("EVENT").append(' ');
		}
		else sb.append("TABLE").append(' ');
		sb.append(' ').append("AS").append(' ').append('(');
		sb.append(this.sql).append(')').append(' ');
		sb.append("RAISE").append(' ').append("EVENT").append(' ');
		sb.append("ON").append(" [").append(this.eventId).append("] ");
		sb.append("AT").append(' ').append("INTERVAL").append(' ').append(this.interval);
		if( this.streamStateEventId != null ) {
			sb.append(' ').append("RAISE").append(' ').append("STREAM").append(' ').append("STATE").append(' ').append("EVENT").append(' ');
			sb.append("ON").append(" [").append(streamStateEventId).append("] ");
		}
		if( this.withIndex ) {
			sb.append(" ").append("WITH").append(" ").append("INDEX");
		}
		if( this.parallelDegree > 1 ) {
			sb.append(" ").append("PARALLEL").append(" ").append("DEGREE").append(" ").append(this.parallelDegree);
		}
		return sb.toString();
	}
	
	/**
	 * Workers for data processing
	 *
	 */
	private class CollectionReader implements Runnable {
		SpecificRangeIterator iterator = null;
		RowIterator rowIterator = null;
		Expression checkExpression = null;
		int colCount = -1;
		int parallelDegree = -1;
		long timeout = 0;
		RowProcessor rowProcessor = null;

		/**
		 * Abstract row processor class
		 *
		 */
		abstract class RowProcessor {
			void init() {}
			void destroy() {}
			abstract void submitRow(Object row) throws Exception;
		}
		
		/**
		 * Default row processor implementation
		 *
		 */
		class RowProcessorTask implements Runnable {
			Object row = null;
			Object rowParser = null;
			
			RowProcessorTask(Object row) {
				this.row = row;
			}
			
			@Override
			public void run() {
				try {
					processRow(this.rowParser, this.row);
					// This runs only on success. If processing throws, the row stays set and the
					// slot is never free again.
					this.row = null;
				}
				catch(Exception error) {
					Trace.logException(this, error, true);
				}
			}
		};
		
	    boolean isRunning = false;
	    Thread executor = null;
	    
	    /**
	     * Protected Constructor
	     * @param iterator
	     * @param timeout
	     * @throws FabricException 
	     * @throws FabricComponentAccessorException 
	     * @throws FabricConnectionException 
	     */
	    protected CollectionReader(RowIterator iterator, final long timeout) throws FabricException, FabricConnectionException, FabricComponentAccessorException {
	    	this.timeout = timeout;

	    	this.iterator = new SpecificRangeIterator();
	    	this.rowIterator = iterator;
	    	this.iterator.setRowIterator(iterator);
	    }
	    
		/**
		 * Executes main job of source stream
		 */
		@Override
		public void run()  {
	        try {
	            while (isRunning) {
				    // The pause comes before every row, so the interval is the gap between rows.
				    // For example, 100 ms means at most about 10 rows per second on the reader
				    // thread.
				    if (this.timeout > 0) {
						Thread.sleep(this.timeout);
					}
				    doExecute();
	           }
	        }
	        catch(Throwable error) {
				Trace.logException(this, error, true);
	        }
		}
		
		/**
		 * Starts the reader
		 */
	    public synchronized void start() {
	    	isRunning = true;
	    	executor.start();
	    }
		
	    /**
	     * Checks if stream started
	     * @return true if not stopped or suspended
	     */
	    public boolean isStarted() {
	    	return isRunning;
	    }
	    
	    /**
	     * Checks if stream in sleeping state
	     * @return true if suspended
	     */
	    public boolean isSleeping() {
	    	return !isRunning;
	    }
	    
	    /**
	     * Stops the reader
	     */
	    public void stop() {
	       isRunning = false;
	    }

	    /**
	     * Sleeps the reader
	     */
	    public void sleep() {
	       isRunning = false;
	    }

	    /**
	     * Wakes up sleeping reader
	     */
	    public void wakeUp() {
	       isRunning = true;
	       // A Thread cannot be started twice, so waking needs a new thread over the same
	       // iterator, which goes on from its current row.
	       executor = new Thread(this);
	       executor.start();
	    }
		
	    /**
	     * Initializes the reader
	     * @throws FabricException 
	     */
		protected void init() throws FabricException {
	    	// Always use new thread
	    	this.executor = new Thread(this);

	    	analyzeColumns();

	    	// For optimized View object we need to setup iterators
	    	// in session context.
	    	// For such iterators in range var row iterator present.
			this.checkExpression = ((View)table).queryExpression.getCheckCondition();
			
			// With a check condition, the view's range variables are pointed at this iterator so
			// that the condition reads the row being streamed.
			if (this.checkExpression != null) {
				for(RangeVariable rangeVar : ((View)table).queryExpression.compileContext.getRangeVariables()) {
					session.sessionContext.rangeIterators[rangeVar.rangePosition] = this.iterator;
				}
			}
			
			if (this.parallelDegree > 0) {
				this.rowProcessor = new RowProcessor() {
					FabricThreadPool threadPool;
					// One task and one parser for each pool thread. No more than parallelDegree
					// rows are in progress at once.
					RowProcessorTask tasks[] = new RowProcessorTask[parallelDegree];
					
					@Override
					void init() {
						// For parallel reading pool must be started.
						threadPool = FabricThreadManager.getInstance().createDaemonThreadPool(ThreadPoolType.FIXED, "DSYS:SourceStream.Reader", "Reads and processes the data to be streamed by source stream.", parallelDegree);
						
						for(int i=0;i<parallelDegree;i++) {
							tasks[i] = new RowProcessorTask(null);
							tasks[i].rowParser = createRowParser();
						}
					}
					
					@Override
					void submitRow(final Object row) throws Exception {
						// Samples for idle task
						while(true) {
							for(RowProcessorTask task : tasks) {
								if (task.row == null) {
									// The slot has to be filled before the task is queued, or the
									// pool could run it with a null row and skip it.
									assignRowForProcessing(task, row);
									threadPool.addTask(task);
									return;
								}
							}
						}
					}
					
					@Override
					void destroy() {
						this.threadPool.stop();
						this.threadPool = null;
					}
				};
			}
			else {
				this.rowProcessor = new RowProcessor() {
					@Override
					void submitRow(Object row) throws Exception {
						// Inline mode has no separate parser, so the row is passed as its own
						// parser.
						processRow(row, row);
					}
				};
			}
			this.rowProcessor.init();
		}
		
		/**
		 * Assigns row for parallel processing
		 * @param task
		 * @param row
		 */
		void assignRowForProcessing(RowProcessorTask task, Object row) {
			// Default implementation assigns row itself
			task.row = row;
		}
		
		/**
		 * Creates parser for source stream data parsing
		 * @return Row parser
		 */
		Object createRowParser() {
			// Default implementation returns null
			return null;
		}

		/**
		 * Sets up parallel degree for reading
		 * @param degree
		 */
		void setParallelDegree(int degree) {
			this.parallelDegree = degree;
		}
	    
		/**
		 * Executes the source stream reading task
		 * @throws FabricException
		 */
		protected  void doExecute() throws FabricException {
			try {
				// Reaching the end releases everything and stops the whole stream, so a table
				// stream runs one pass only.
				if (checkForStreamEnd()) {
					closeReader();
					return;
				}

				// Get next row for stream 
				Object row = getCurrentRow();
				this.rowProcessor.submitRow(row);
			}
			catch(Exception error) {
				Trace.logException(this, error, true);
			}
		}	   

		/**
		 * Processes the row separately. For parallel processing
		 * this code will be executed in parallel threads.
		 * @throws Exception 
		 */
		protected void processRow(Object rowParser, Object row) throws Exception {
			// A null row means nothing to process, such as a task with no row assigned.
			if (row == null) {
				return;
			}

			// Gets data for row
			Object[] data = getDataForRow(rowParser, row);
			
			// Check expression applied to data if any and if data not passed just skip row
			if (this.checkExpression != null) {
				setCurrentDataToIterator(data);
				
				// Rows are sent only when the condition is exactly TRUE, so FALSE and unknown
				// values are dropped. In parallel mode the condition and the iterator's current
				// data are shared between threads.
				if (!this.checkExpression.getValue(session).equals(Boolean.TRUE)) {
					return;
				}
			}

			// If not all columns then
			if (!isAllColumns) {
				// Example: view columns (b,a) over source (a,b,c) give colMap {1,0}, so the data
				// [a,b,c] becomes [b,a].
				Object[] newData = new Object[this.colCount];
				
				for(int i=0;i<this.colCount;i++) {
					newData[i] = data[colMap[i]];
				}
				
				data = newData;
			}
			
			// Unwraps values
			for(int i=0;i<data.length;i++) {
				data[i] = OtherTypeWrapper.unwrap(data[i]);
			}
			
			// Raise event
			sendEvent(data, row);
			
			// Log streaming throughout
			synchronized(SourceStreamCollection.this) {
				// Increse stream position
				processedEvents++;
				
				if (processedEvents%50000 == 0) {
					// Example: 50000 rows in 10000 ms gives 50000*1000/10000 = 5000 events/sec.
					// The first log reports 0, because no earlier log time exists.
					long throughput = (SourceStreamCollection.this.lastLogTime != 0 ? (50000*1000)/(System.currentTimeMillis()-SourceStreamCollection.this.lastLogTime) : 0);
					Trace.logDebug(this,
							   SourceStreamCollection.this.getEntityName() + ": processed events count: " + processedEvents,
							   "througput: " + throughput + " events/sec");
					SourceStreamCollection.this.lastLogTime = System.currentTimeMillis();
				}
			}
		}
		
		/**
		 * Override to set current data to range iterator if needed for check expression
		 * @param data
		 */
		protected void setCurrentDataToIterator(Object[] data) {
			
		}
		
		/**
		 * Checks if stream is over
		 * @return true if data processing finished
		 */
		protected boolean checkForStreamEnd() {
			return !this.iterator.next();
		}
		
		/**
		 * Gets current row
		 */
		protected Object getCurrentRow() {
			return this.iterator.getCurrentRow();
		}
		
		/**
		 * Gets data to send
		 * @param row
		 * @return Object array
		 */
		protected Object[] getDataForRow(Object rowParser, Object row) {
			return ((Row)row).getData();
		}
		
		/**
		 * Closes reader
		 */
		protected void closeReader() {
			// Release result set
			this.rowProcessor.destroy();
			this.rowProcessor = null;
			this.rowIterator.release();
			this.rowIterator = null;

			// Stops stream
			SourceStreamCollection.this.stop(null);
		}
		
		/**
		 * Sends the event
		 * @param data
		 * @param row
		 * @throws Exception 
		 */
		protected void sendEvent(Object[] data, Object row) throws Exception {
			// Produce event and raise it
			RowEvent event = (RowEvent)EventDatagramFactory.getInstance().createEvent(SourceStreamCollection.this.eventId);
			event.getRow().setRawData(data);

			if (SourceStreamCollection.this.dataspace != null) {
				SourceStreamCollection.this.dataspace.raiseEvent(event, 0);
			}
		}
		
		/**
		 * Analyze columns to optimize row data sending
		 */
		private void analyzeColumns() {
			isAllColumns = true;
			Table baseTable = ((View)table).getBaseTable();
			HashMappedList columns = ((View)table).queryExpression.getColumns();
			//	Error can occur when exposed columns in view
			//	differ from order of columns in source table.
			//	In this case columns in columns list should be reordered.
			HashMappedList sourceColumns = baseTable.columnList;
			Iterator keyIter = ((View)table).queryExpression.getColumns().keySet().iterator();
			this.colCount = columns.size();
			int currentColumnPos = 0;
			
			colMap = new int[this.colCount];
			
			while(keyIter.hasNext()) {
				String columnName = (String)keyIter.next();
				
				int sourceColumnPos = sourceColumns.getIndex(columnName);
				
				if (currentColumnPos != sourceColumnPos) {
					isAllColumns = false;
				}

				colMap[currentColumnPos++] = sourceColumnPos;
			}
			
			// Even a matching prefix such as (a,b) over (a,b,c) needs remapping, because the extra
			// source columns must be dropped.
			if ((colMap.length != sourceColumns.size())) {
				isAllColumns = false;
			}
		}
	};
	
	/**
	 * Special reader
	 *
	 */
	private class CollectionReaderForEvent extends CollectionReader {
	    /**
	     * Constructor
	     * @param iterator
	     * @param timeout
	     * @throws FabricException 
	     * @throws FabricComponentAccessorException 
	     * @throws FabricConnectionException 
	     */
	    protected CollectionReaderForEvent(RowIterator iterator, long timeout) throws FabricException, FabricConnectionException, FabricComponentAccessorException {
	    	super(iterator, timeout);
	    }
	    
		/**
		 * Sends the event. Since we can know in DSQL exact event structure it gets simple way
		 * @param data
		 * @throws Exception 
		 */
		@Override
		protected void sendEvent(Object[] data, Object row) throws Exception {
			// Raise this event
			if ((data != null) && (data.length == 1) && (data[0] instanceof ImmutableEventDatagram)) {
				ImmutableEventDatagram event = (ImmutableEventDatagram)data[0];
				FabricEventSinkFactoryImpl.reset(event);
				FabricEventSourceFactoryImpl.setEventId(event, SourceStreamCollection.this.eventId);

		    	SourceStreamCollection.this.dataspace.raiseEvent(event, 0);
			}
		}
	};
	
	/**
	 * Implementation of reader specially for source stream provider based tables streaming
	 *
	 */
	class SourceStreamProviderReader extends CollectionReader {
		Object currentRow = null;
		SourceStreamProvider provider = null;

		/**
	     * Constructor
	     * @param provider
	     * @param timeout
	     * @throws FabricException 
	     * @throws FabricComponentAccessorException 
	     * @throws FabricConnectionException 
	     */
	    protected SourceStreamProviderReader(SourceStreamProvider provider, long timeout) throws FabricException, FabricConnectionException, FabricComponentAccessorException {
	    	super(null, timeout);
	    	this.provider = provider;
	    }	    
		
		/**
		 * SourceStreamProvider based initialization 
		 * @throws FabricException 
		 */
		@Override
		protected void init() throws FabricException {
			// Data is already in database
			// Just set data provider for reading since now
			this.provider.initForStreaming();
			super.init();
		}

		/**
		 * Using streaming based functions of data provider
		 * @return true if no more data exists
		 */
		@Override
		protected boolean checkForStreamEnd() {
			// Fetching happens here, and getCurrentRow returns the result, so the two calls must
			// stay in this order.
			this.currentRow = this.provider.getNextRowForStream();
			return (this.currentRow == null);
		}
		
		/**
		 * Gets the next row to stream
		 */
		@Override
		public Object getCurrentRow() {
			return this.currentRow;
		}

		/**
		 * Gets data to send from already generated row
		 * @param row
		 * @return array of data
		 */
		@Override
		protected Object[] getDataForRow(Object rowParser, Object row) {
			// In parallel mode each task's own parser turns the raw row into column values.
			return this.provider.materializeRowForStream(session, rowParser, row);
		}
		
		/**
		 * Creates parser for source stream data parsing
		 * @return Row parser
		 */
		@Override
		Object createRowParser() {
			return this.provider.createRowParser();
		}

		/**
		 * Assigns row for parallel processing
		 * @param task
		 * @param row
		 */
		@Override
		void assignRowForProcessing(RowProcessorTask task, Object row) {
			// Binds the row to the task's parser on the reader thread before the task is queued.
			task.row = row;
			this.provider.initParserWithRow(task.rowParser, row);
		}

		/**
		 * Sets current data to the range iterator for using in check condition
		 * @param data
		 */
		@Override
		protected void setCurrentDataToIterator(Object[] data) {
			this.iterator.setCurrent(data);
		}
		
		/**
		 * Closes reader
		 */
		@Override
		protected void closeReader() {
			// Stops stream
			SourceStreamCollection.this.stop(null);
		}
	};
	
	class SourceStreamProviderFromFileDescriptorReader extends SourceStreamProviderReader {
		
		protected SourceStreamProviderFromFileDescriptorReader(SourceStreamProvider provider, long timeout)
				throws FabricException, FabricConnectionException, FabricComponentAccessorException {
			super(provider, timeout);
		}

		/**
		 * SourceStreamProvider based initialization 
		 * @throws FabricException 
		 */
		@Override
		protected void init() throws FabricException {
			// Data is already in database
			// Just set data provider for reading since now
			FileDescriptor descriptor = ((FileTableCollection)this.provider).getFileTable().getFileDescriptor();
			// Every descriptor record must be a plain record type whose event id is valid and has
			// a prototype. Each such event is bound before reading starts, so sendEvent can raise
			// it.
			for(FileDescriptorRecord record : descriptor.getRecords()) {
				if (record instanceof RecordTypeDefinition) {
					RecordTypeDefinition recordTypeDefinition = (RecordTypeDefinition)record;
					if (!StringUtils.validateEventId(recordTypeDefinition.getEventId())) {
						throw new DataspaceException("Invalid EventId [" + recordTypeDefinition.getEventId() + "] for record '" + record.getTypeKey()+ "'.");
					}
					
					if (!PrototypeFactory.existsPrototype(recordTypeDefinition.getEventId())) {
						throw new DataspaceException("EventId [" + recordTypeDefinition.getEventId() + "] for record '" + record.getTypeKey()+ "' doesn't exist.");
					}
					
					try {
						SourceStreamCollection.this.dataspace.bindProducerFor(recordTypeDefinition.getEventId(), SourceStreamCollection.this);
					} catch(Exception exception) {
						throw new DataspaceException(exception.getMessage());
					}
				}
				else throw new DataspaceException("If source stream created in file table constrained by file descriptor " + 
												  "involved file descriptor should contain simple record definitions only.");
			}

			super.init();
		}		

		/**
		 * Sends the event
		 * @param data
		 * @param row
		 * @throws Exception 
		 */
		@Override
		protected void sendEvent(Object[] data, Object row) throws Exception {
			AbstractRecordTypeDefinition abstractRecordTypeDefinition = ((RowInputTextFileDescriptorTypesOnly)row).getLastRecordTypeDefinition();
			if (abstractRecordTypeDefinition instanceof RecordTypeDefinition) {
				RecordTypeDefinition recordTypeDefinition = (RecordTypeDefinition)abstractRecordTypeDefinition;
			
				// Produce event and raise it
				DataEvent event = (DataEvent)EventDatagramFactory.getInstance().createEvent(recordTypeDefinition.getEventId());
				// Two columns mean the first is a RowId and the payload is second. Otherwise the
				// single column is the payload.
				event.setData(data.length == 2 ? data[1] : data[0]); // Fist column is a RowId

				if (SourceStreamCollection.this.dataspace != null) {
					SourceStreamCollection.this.dataspace.raiseEvent(event, 0);
				}
			}
		}
		
		/**
		 * Closes reader
		 */
		@Override
		protected void closeReader() {
			// Unbinds data events
			FileDescriptor descriptor = ((FileTableCollection)this.provider).getFileTable().getFileDescriptor();
			// Unbinds the per-record events bound in init before the stream stops.
			if (descriptor != null) {
				for(FileDescriptorRecord record : descriptor.getRecords()) {
					if (record instanceof RecordTypeDefinition) {
						SourceStreamCollection.this.dataspace.unbindProducerFor(((RecordTypeDefinition)record).getEventId(), SourceStreamCollection.this);
					}
				}
			}
			
			super.closeReader();
		}
	};
	
	/**
	 * Special range iterator without support of row position
	 * We use DSQL optimization here that our considers that range iterator just row iterator
	 *
	 */
	class SpecificRangeIterator extends RangeVariable.RangeIteratorBase {
		/**
		 * Constructor
		 */
		SpecificRangeIterator() {
			super();
		}
		
		/**
		 * Sets row iterator for range variable
		 * @param iter
		 */
		void setRowIterator(RowIterator iter) {
			this.it = iter;
		}
		
		/**
		 * Gets next element
		 */
		@Override
		public boolean next() {
	        // The first call fetches without checking the iterator for null.
	        if (this.isBeforeFirst) {
	            this.isBeforeFirst = false;
	        }
	        else if (this.it == null) {
	            return false;
	        }

	        this.currentRow = this.it.getNextRow();
	        if (this.currentRow == null) {
	            return false;
	        }

	        return true;
	    }

		/**
		 * Gets current row
		 */
		@Override
	    public Object[] getCurrent() {
	        return this.currentRow.getData();
	    }
	}

	/**
	 * Create proxy object to present Client View
	 */
	@Override
	public AccessibleObjectProxy getProxy()
	{
		return new SourceStreamProxy();
	}

	@Override
	public List<ActiveEvent> getEvents()
	{
		List<ActiveEvent> events = super.getEvents();

		if ( eventId != null ) {
			ActiveEvent e = new ActiveEvent(eventId);
			e.setType(ActiveEvent.ActiveEventType.Source);
			e.setEventScope(dataspace.getEventScope());
			e.setEventModel(SqlUtils.resolveEventModel(runtimeCtx, eventId));

			events.add(e);
		}

		return events;
	}

	@Override
	public EventFlowEntity  getEntity()
	{
		return EventFlowEntity.DATASPACE_SOURCE_STREAM;
	}

	@Override
	public String getEntityName()
	{
		return this.name.name;
	}

	@Override
	public EventScope getEntityScope()
	{
		return null;
	}

	@Override
	public HashMap<String, String> getEntityParameters()
	{
		return null;
	}
}
