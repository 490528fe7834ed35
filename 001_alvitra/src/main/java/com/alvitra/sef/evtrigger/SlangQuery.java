package com.alvitra.sef.evtrigger;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.RowSetEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.InvalidEventTriggerSyntaxException;
import com.alvitra.slex.slang.SLSession;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <pre>
 *    The "Slang" action type allows you to execute one or more SLANG operations against a SLANG capable resource.
 *    Any portion of an operation surrounded by $ will be parsed for macro replacement. 
 *    E.g.  SELECT * FROM TABLE MyTable WHERE ID = '$<[Event]>{KeyColumn}$';    SELECT * FROM COLLECTION MyTable
 *    Returns a RowSet Event built from the response of the last operation.
 * </pre> 
 */
public class SlangQuery extends AbstractEventTriggerAction {

	private EventDatagramFactory datagramFactory;
	// SLANG operations need to be executed sequentially
	private List<String> operations = new ArrayList<String>();
	private MacroProcessor processor;
    private static SLSession slSession = null;

	/**
	 * Default constructor. 
	 */
	public SlangQuery() {
		supportsAdvisory = false;
		syntax = "<Slang Operation> [; <Slang Operation>;... ]";
		description = "Executes one or more SLANG operations and return RowSetEvent based on the last response.";
	}

	public void init(FabricComponent fabric, EventTriggerDefinition trigger, String script, RuntimeContext context) throws InvalidEventTriggerSyntaxException {
		super.init(fabric, trigger, script, context);
		if (script != null) {
			validateSyntax(script);
		} else {
			throw new InvalidEventTriggerSyntaxException("Action script is NULL.");
		}
		datagramFactory = context.getEventDatagramFactory();
		this.processor = new MacroProcessor();
	}
	
	// ensure a connection and session is available once
    private void checkSLSession() throws FabricEventException {
		if(slSession == null) {
			synchronized(AbstractEventTriggerAction.class) {
				try {
					slSession = getConnection().createSLSession();
				} 
				catch(Exception e) {
					throw new FabricEventException("Creation of SLANG session failed.", e);
				}
			}	
		}
	}

	/**
	 * Invoked by fabric to initiate action
	 */
	public ImmutableEventDatagram invokeAction(ImmutableEventDatagram event) 
    	throws FabricEventException {
		checkSLSession();
		this.processor.setEvent(event);
		SLResponse slResponse;
		RowSet rowSet = null;
		RowSetEvent result;

		try {
			for(int operationIndex = 0; operationIndex < operations.size(); operationIndex++ ) {
				String processedOperation = this.processor.process(operations.get(operationIndex));
		    	Trace.logDebug(this, "Executing SLANG operation '"+processedOperation+"'...");
		    	slResponse = slSession.slangRequest(processedOperation, 0L);
		    	if(slResponse.isOK()) {
		    		// if last operation, convert SLANG response object in to RowSetEvent
		    		if(operationIndex == (operations.size() - 1)) {
		    			// if response has ResultSet which may be RowMetadata with 0 rows, use it
		    			if(slResponse.getRowSet() != null) {
		    				rowSet = slResponse.getRowSet();
		    			}
		    			// else construct RowSet for text response
		    			else {
		    				RowMetaData rowMetaData = new RowMetaData();
		    				rowMetaData.addColumn("Response", SQLType.STRING);
		    				rowSet = new RowSet(rowMetaData);
		    				if (slResponse.getText() != null) {
		    					rowSet.addToRowSet(new Object[] { slResponse.getText() });
			    			}
		    				else {
		    					rowSet.addToRowSet(new Object[] {"OK"});
		    				}
		    			}
		    		}
		    	}
		    	else {
		    		throw (slResponse.getException() != null) ? 
		    			new FabricEventException( slResponse.getException()) : new FabricEventException( slResponse.getText());
		    	}
			}
	    	if(rowSet != null) {
	    		result = (RowSetEvent) datagramFactory.newEventInstance("RowSetEvent");
		    	result.init(rowSet.getRowMetaData());
		    	// copy the raw row data into the result event's row set (rows are 1-based)
		    	for(int j = 1; j < rowSet.getRowCount()+1; j++) {
		    		result.getRowSet().addToRowSet(rowSet.getRowAt(j).getRawData());
		    	}	
	    		return result;
	    	}
		}
		catch(Exception e) {
			if(e instanceof FabricEventException)
				throw (FabricEventException)e;
			else
				throw new FabricEventException( e);
		}
		return event;
	}

	@Override
	public void validateSyntax(String script) throws InvalidEventTriggerSyntaxException {
		Trace.logDebug(this, "Initializing Slang Query event trigger action...");
		if(script != null && script.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(script, ";");
			while(tokenizer.hasMoreTokens()) {
				operations.add(tokenizer.nextToken().trim());
			}
			Trace.logDebug(this, "Slang Query event trigger action initialized.");
		} else
			throw new InvalidEventTriggerSyntaxException("SlangQuery event trigger action requires action script. May not be NULL.");
	}
	
	@Override
	public List<String> getOutboundPrototypeModelsConstraint() {
		List<String> modelList = new ArrayList<String>();
		modelList.add(RowSetEvent.class.getSimpleName());
		return modelList;
	}
}
