/*
 * Builds a lookup of advisory prototypes from the state advisory definitions a dataspace component
 * supplies, and hands out copies of them by name. The constructor calls init on a new
 * DataspaceStateAdvisory for each definition and stores it under the definition's name.
 * createAdvisory returns a clone of the stored prototype, and listAdvisoryNames reports which
 * names are available.
 */
package com.alvitra.ds.advisory;

import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.advisory.DataspaceStateAdvisory;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sef.advisories.AdvisoriesFactoryException;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;
import com.alvitra.sef.advisories.StateAdvisoryFactory;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DataspaceStateAdvisoriesFactory implements StateAdvisoryFactory
{
	/**
	 * Keyed by definition name; filled once in the constructor and only read afterwards.
	 */
	private Hashtable<String, DataspaceStateAdvisory> runtimeStateAdvisoriesTable;
	
	public DataspaceStateAdvisoriesFactory(AbstractDataspaceComponent dataspace)
	{
		this.runtimeStateAdvisoriesTable = new Hashtable<String, DataspaceStateAdvisory>();
		List<StateAdvisoryDefinition> advisories = dataspace.getStateAdvisoryDefinitions();
		for (StateAdvisoryDefinition advisoryDefinition : advisories)
		{
			DataspaceStateAdvisory advisory = new DataspaceStateAdvisory();
			try
			{
				// An SDOFormatException from any one definition is rethrown unchecked, so the
				// factory is never built with only some of the advisories.
				advisory.init(advisoryDefinition);
				// A later definition with the same name replaces the earlier one; as with any
				// Hashtable, a null name is rejected.
				this.runtimeStateAdvisoriesTable.put(advisoryDefinition.getName(), advisory);
			}
			catch (SDOFormatException ex)
			{
				throw new RuntimeException(ex);
			}
		}
	}

	@Override
	public StateAdvisory createAdvisory(String advisoryName) throws AdvisoriesFactoryException
	{
		// An unknown name gives null rather than an AdvisoriesFactoryException.
		DataspaceStateAdvisory advisory = this.runtimeStateAdvisoriesTable.get(advisoryName);
		if (advisory != null)
		{
			// The stored instance itself is never handed out; each caller gets the result of its
			// clone().
			return (StateAdvisory)advisory.clone();
		}
		
		return null;
	}

	@Override
	public Vector<String> listAdvisoryNames()
	{
		// A separate Vector copied from the keys, so changing it does not touch the table; the
		// order follows the Hashtable's iteration, not the order of the definitions.
		return new Vector<String>(this.runtimeStateAdvisoriesTable.keySet());
	}
}
