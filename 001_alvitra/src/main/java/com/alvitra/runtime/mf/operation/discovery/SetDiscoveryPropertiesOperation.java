/*
 * Implements the statement that writes key/value configuration parameters onto the active
 * Discovery Module. The constructor builds the grammar: the action keywords and one parameter-set
 * modifier labelled "Properties". convertDslToSl pulls the parsed map out of that modifier into a
 * Definition. invoke then looks up the active module configuration through the callable's
 * discovery module factory and hands each entry to setParameter. No values are checked here; each
 * key and value is passed through unchanged.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.discovery.DiscoveryModuleConfiguration;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.HashMap;
import java.util.Map;

public class SetDiscoveryPropertiesOperation extends AbstractDiscoveryOperation
{
	//
	// Constants
	//
	
	public static final String NAME = "set discovery properties";

	//
	// Constructors
	//

	public SetDiscoveryPropertiesOperation()
	{
		super(true, false);
		
		createDSLSyntax(NAME);
		
		syntax.setAction("SET DISCOVERY PROPERTIES");

		// The label "Properties" must match the one passed to SetParametersModifier.getValue in
		// convertDslToSl, or the parsed map cannot be found.
		syntax.addModifier(
			new SetParametersModifier("", "Properties").setSyntaxHintSpace());
		
		syntax.setDescription("Sets the specified configuration properties of the active Discovery Module.");
		
		syntax.setSyntaxDescription(
			"Default Discovery Module supports the following parameters:\n" + 
            "\n" + 
            "   fabricDirectory       - Path to file containing the Directory Table.\n" +
            "                           If this file exists the module replaces the current Directory Table.\n" +
            "   multicastEnabled      - Enables or disables multicast (UDP) discovery.\n" +
            "                           Multicast response contains all links of the current Directory Table.\n" +
            "   multicastWaitingTime  - Wait time (in seconds) of multicast response.\n" +
            "                           If the time is negative (< 0) the module does not wait for multicast responses.\n" +
            "   multicastAddress      - Address (host:port) on which the module listens multicast requests.\n" + 
            "   multicastUseAcceptors - Enables or disables a use of node acceptors in multicast response.");

		syntax.setExamples(
			"set discovery properties (fabricDirectory = 'DirectoryTable.xdo')\n" +
            "set discovery properties (multicastEnabled = 'true', multicastWaitingTime = '1', multicastAddress = '230.0.0.0:8889')");
	}

	//
	// AbstractRuntimeOperation Implementation
	//

	@Override	
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		// The map from the parser is stored by reference in the Definition, not copied.
		return new Definition(
			SetParametersModifier.getValue(dslStatement, "Properties"));
	}
	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession mfSession, long async) throws Exception
	{
		DiscoveryModuleConfiguration moduleConfiguration = 
			callable.getDiscoveryModuleFactory().getActiveModuleConfiguration();
		
		// Reads the private field directly rather than through getProperties, so no copy is made.
		// Entries are applied in the map's iteration order. An empty map changes nothing and still
		// yields an empty response.
		for (Map.Entry<String, String> property : ((Definition) slStatement).properties.entrySet())
		{
			moduleConfiguration.setParameter(property.getKey(), property.getValue());
		}
		
		// The response has no rows, so success is signalled only by the absence of an exception.
		return new SLResponse();
	}

	//
	// Definition
	//
	
	public static class Definition extends AbstractSLStatement
	{
		//
		// Fields
		//
		
		private Map<String, String> properties;
		
		//
		// Constructors
		//
		
		public Definition(
			Map<String, String> properties)
		{
			super(NAME);
			
			// Kept by reference, so the Definition sees the same map the parser produced.
			this.properties = properties;
		}
		
		//
		// Getters
		//
		
		public Map<String, String> getProperties()
		{
			// Returns a fresh HashMap on every call, so callers cannot change the statement's own
			// map through it.
			return new HashMap<String, String>(properties);
		}
	}
}
