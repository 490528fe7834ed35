package com.alvitra.sef.service.advisories;

import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.advisory.ServiceStateAdvisory;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sef.advisories.AdvisoriesFactoryException;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;
import com.alvitra.sef.advisories.StateAdvisoryFactory;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.ServiceRuntimeException;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>
 * Implementation of Service State advisories configuration factory
 *
 */
public class ServiceStateAdvisoriesFactory implements StateAdvisoryFactory {

	/**
	 * Service State advisories configured per Service Context
	 */
	private Hashtable<String, ServiceStateAdvisory> runtimeStateAdvisoriesTable = 
		new Hashtable<String, ServiceStateAdvisory>();
	
	/**
	 * Service Context, to which the factory instance is associated with
	 */
	private ServiceContext serviceContext = null;
	
	/**
	 * Constructor from Service Context
	 * @param context Service Context to export Advisory definitions from
	 */
	public ServiceStateAdvisoriesFactory(ServiceContext context) {
		this.serviceContext = context;

		// A single malformed definition aborts construction with an unchecked exception. A partly
		// filled table is never kept.
		for (StateAdvisoryDefinition advisoryDefinition : context.getServiceConfiguration().getStateAdvisoryDefinitions()) {
			try {
				ServiceStateAdvisory advisory = new ServiceStateAdvisory();
				advisory.init(advisoryDefinition);

				// Advisories are keyed by definition name. Where two definitions share a name, the
				// later one wins.
				runtimeStateAdvisoriesTable.put(advisoryDefinition.getName(),
						advisory);
			} catch (SDOFormatException e) {
				throw new ServiceRuntimeException(e);
			}
		}
	}
	
	/**
	 * @see com.alvitra.sef.advisories.StateAdvisoryFactory#createAdvisory(java.lang.String)
	 */
	@Override
	public StateAdvisory createAdvisory(String eventId) throws AdvisoriesFactoryException {
		if (runtimeStateAdvisoriesTable.containsKey(eventId)) {
			ServiceStateAdvisory advisory = runtimeStateAdvisoriesTable.get(eventId);

			// Each call returns a clone, so callers can fill in an advisory without altering the
			// stored template.
			return advisory.clone();
		}

		// An unknown event ID gives null, not an exception.
		return null;
	}
	
	/**
	 * @see com.alvitra.sef.advisories.StateAdvisoryFactory#listAdvisoryNames()
	 */
	@Override
	public List<String> listAdvisoryNames() {
		List<String> list = serviceContext.listAdvisories();
		// The list returned by the context is sorted in place, so it must be modifiable.
		Collections.sort(list);
		return list;
	}
	
}
