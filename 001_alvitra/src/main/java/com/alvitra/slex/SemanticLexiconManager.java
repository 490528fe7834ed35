package com.alvitra.slex;

import com.alvitra.sdo.operation.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>SemanticLexiconManager</code> is used to organize work with <code>Operations</code>.
 */
public abstract class SemanticLexiconManager 
{
	
	/**
	 * Maps a component type to its set of providers. The set stops the same provider being added
	 * twice under one type. A provider may still appear under several types.
	 */
	protected HashMap<String, HashSet<DSLProvider>> registeredProviders = new HashMap<String, HashSet<DSLProvider>>();
	
	// can't create instances directly
	protected SemanticLexiconManager() {  }

	/**
	 * Registers DSL Provider with SLExManager. Each provider maps to specific DSL 
	 * component type.
	 * @param dslComponentType	component type as string
	 * @param provider	DSLProvider object
	 * @throws SemanticLexiconException if provider has already been registered 
	 */
	public void registerProvider(String dslComponentType, DSLProvider provider) throws SemanticLexiconException
	{
		// get DSL providers registered with the given DSL component type
		HashSet<DSLProvider> providersSet = registeredProviders.get(dslComponentType);
		// The set is created on first use for a type. Only later registrations under that type are
		// checked for duplicates, and a new set is always empty.
		if (providersSet == null)
		{
			registeredProviders.put(dslComponentType, new HashSet<DSLProvider>());
			providersSet = registeredProviders.get(dslComponentType);
		}
		else	// check if the given provider has been already registered
			if (providersSet.contains(provider))
				throw new SemanticLexiconException(7007, "Provider '" + provider.getName() + "' already registered.");
		providersSet.add(provider);
	}
	
	/**
	 * Returns false both when the type has no providers and when this provider is not among them.
	 */
	public boolean isProviderRegistered(String dslComponentType, DSLProvider provider)
	{
		HashSet<DSLProvider> providersSet = registeredProviders.get(dslComponentType);
		if (providersSet != null)
			if (providersSet.contains(provider))
				return true;
		return false;
	}
	
	/**
	 * Collects DSL Providers registered with current component type.
	 * @param component for which providers are loaded.
	 * @return a collection of providers.
	 */
	public List<DSLProvider> loadProviders(DSLComponent component)
	{
		// Returns a fresh list, so callers cannot change the registered set. An unknown type gives
		// an empty list, never null.
		HashSet<DSLProvider> providersSet = registeredProviders.get(component.getType());
		if (providersSet != null)
			return new ArrayList<DSLProvider>(providersSet);
		else
			return new ArrayList<DSLProvider>();
	}
	
	// -------------------------------------------------------
	//   Base Processor
	// -------------------------------------------------------

	/**
	 * Returns <code>SemanticLexiconProcessor</code> that serves as a base for all other 
	 * instances of <code>SemanticLexiconProcessor</code>.
	 * <code>getExportableOperation</code> and <code>listExportableOperations</code> supplies 
	 * Operations from the returned <code>SemanticLexiconProcessor</code>.
	 * @return <code>SemanticLexiconProcessor</code> used to expose Operations.
	 */
	public abstract SemanticLexiconProcessor getBaseProcessor();

	/**
	 * Sources Operations from the Base Processor.
	 * @param operation name of the exported operation.
	 * @param session current object.
	 * @return <code>Operation</code> from the Base Processor.
	 */
	public abstract Operation<?> getExportableOperation(String operation, MFSession session);

	/**
	 * Lists Operations from a Base Processor.
	 * @param criteria search criteria.
	 * @param session current object.
	 * @return operations matching the search criteria.
	 */
	public abstract Set<String> listExportableOperations(MFSession session, String criteria);

	/**
	 * Lists Operations by tag from a Base Processor.
	 * @param tag tag to search.
	 * @param session current object.
	 * @return operations with the tag.
	 */
	public abstract Set<String> listExportableOperationsByTag(String tag, MFSession session);

	/**
	 * Lists tags from a Base Processor.
	 * @param session current object.
	 * @return list of foreign system tags.
	 */
	public abstract Set<String> listForeignTags(MFSession session);

}
