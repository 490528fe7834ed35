/*
 * Declares the names of seven process-queue state advisories and the property keys they carry, and
 * builds their definitions. Each call to getStateAdvisoryDefinitions creates a new list of new
 * definition objects, in a fixed order, each with a name, a severity type, a description and
 * property slots whose default value is an empty string.
 */
package com.alvitra.ds.advisory;

import com.alvitra.sdo.enums.StateAdvisoryType;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;

import java.util.ArrayList;
import java.util.List;

public class StateAdvisories
{
	/**
	 * Advisory names; each is used as the definition name, and so as the key when a factory
	 * indexes these definitions.
	 */
	public static final String QUEUESPACE_PROCESSQUEUE_SUSPENDED = "qspace.ProcessQueue.Suspended";
	public static final String QUEUESPACE_PROCESSQUEUE_RESUMED = "qspace.ProcessQueue.Resumed";
	public static final String QUEUESPACE_PROCESSQUEUE_REQUEST_RETRIED = "qspace.ProcessQueue.RequestRetried";
	public static final String QUEUESPACE_PROCESSQUEUE_REQUEST_DISCARDED = "qspace.ProcessQueue.RequestDiscarded";
	public static final String QUEUESPACE_PROCESSQUEUE_REQUEST_REOFFERED = "qspace.ProcessQueue.RequestReoffered";
	public static final String QUEUESPACE_PROCESSQUEUE_CONSUMER_REOFFER = "qspace.ProcessQueue.ConsumerReoffer";
	public static final String QUEUESPACE_PROCESSQUEUE_CONSUMER_SUSPENDED = "qspace.ProcessQueue.ConsumerSuspended";
	
	/**
	 * Property keys attached to the definitions below; every advisory carries DATASPACE and
	 * COLLECTION, and the others vary by advisory.
	 */
	public static final String COLLECTION = "collection";
	public static final String DATASPACE = "dataspace";
	public static final String CONSUMER = "consumer";
	public static final String PRODUCER = "producer";
	public static final String ATTEMPT = "attempt";
	public static final String COMMENT = "comment";
	public static final String PROCESS_ID = "process_id";
	
	/**
	 * Callers get a list they can change freely, because no definition or list is shared between
	 * calls.
	 */
	public static List<StateAdvisoryDefinition> getStateAdvisoryDefinitions()
	{
		List<StateAdvisoryDefinition> advisories = new ArrayList<StateAdvisoryDefinition>();
		// One variable is reused for each definition; each block assigns a new object before
		// setting fields, so earlier entries in the list are not overwritten.
		StateAdvisoryDefinition definition = null;
		
		definition = new StateAdvisoryDefinition();
		definition.setName(QUEUESPACE_PROCESSQUEUE_SUSPENDED);
		// Queue suspension is the only advisory here typed FAILURE.
		definition.setType(StateAdvisoryType.FAILURE);
		definition.setDescription("This advisory is raised when process queue is suspended.");
		definition.addProperty(DATASPACE, "");
		definition.addProperty(COLLECTION, "");
		advisories.add(definition);
		
		definition = new StateAdvisoryDefinition();
		definition.setName(QUEUESPACE_PROCESSQUEUE_RESUMED);
		// Resumption is typed WARNING, like consumer suspension below.
		definition.setType(StateAdvisoryType.WARNING);
		definition.setDescription("This advisory is raised when process queue is resumed.");
		definition.addProperty(DATASPACE, "");
		definition.addProperty(COLLECTION, "");
		advisories.add(definition);
		
		definition = new StateAdvisoryDefinition();
		definition.setName(QUEUESPACE_PROCESSQUEUE_REQUEST_RETRIED);
		definition.setType(StateAdvisoryType.INFORMATION);
		definition.setDescription("This advisory is raised when process request is retried.");
		definition.addProperty(DATASPACE, "");
		definition.addProperty(COLLECTION, "");
		// The three request advisories (retried, discarded, reoffered) share the same shape:
		// INFORMATION type plus PROCESS_ID and COMMENT properties.
		definition.addProperty(PROCESS_ID, "");
		definition.addProperty(COMMENT, "");
		advisories.add(definition);
		
		definition = new StateAdvisoryDefinition();
		definition.setName(QUEUESPACE_PROCESSQUEUE_REQUEST_DISCARDED);
		definition.setType(StateAdvisoryType.INFORMATION);
		definition.setDescription("This advisory is raised when process request is discarded.");
		definition.addProperty(DATASPACE, "");
		definition.addProperty(COLLECTION, "");
		definition.addProperty(PROCESS_ID, "");
		definition.addProperty(COMMENT, "");
		advisories.add(definition);
		
		definition = new StateAdvisoryDefinition();
		definition.setName(QUEUESPACE_PROCESSQUEUE_REQUEST_REOFFERED);
		definition.setType(StateAdvisoryType.INFORMATION);
		definition.setDescription("This advisory is raised when process request is reoffered.");
		definition.addProperty(DATASPACE, "");
		definition.addProperty(COLLECTION, "");
		definition.addProperty(PROCESS_ID, "");
		definition.addProperty(COMMENT, "");
		advisories.add(definition);
		
		definition = new StateAdvisoryDefinition();
		definition.setName(QUEUESPACE_PROCESSQUEUE_CONSUMER_REOFFER);
		definition.setType(StateAdvisoryType.INFORMATION);
		definition.setDescription("This advisory is raised when process queue registered consumer reoffer process request.");
		definition.addProperty(DATASPACE, "");
		definition.addProperty(COLLECTION, "");
		// The consumer advisories name the consumer instead of a process id; only the reoffer one
		// also carries an ATTEMPT property.
		definition.addProperty(CONSUMER, "");
		definition.addProperty(ATTEMPT, "");
		advisories.add(definition);
		
		definition = new StateAdvisoryDefinition();
		definition.setName(QUEUESPACE_PROCESSQUEUE_CONSUMER_SUSPENDED);
		definition.setType(StateAdvisoryType.WARNING);
		// WARNING with no attempt count, unlike the reoffer advisory above.
		definition.setDescription("This advisory is raised when process queue registered consumer is suspended.");
		definition.addProperty(DATASPACE, "");
		definition.addProperty(COLLECTION, "");
		definition.addProperty(CONSUMER, "");
		advisories.add(definition);
		
		// Always seven definitions, in the order the blocks above add them.
		return advisories;
	}
}
