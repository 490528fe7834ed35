package com.alvitra.sef.evtrigger.function.expression.function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores registered functions units and allows to lookup registered units.
 */
class FunctionsUnitsManagerImpl implements FunctionsUnitsManager {

	/** Collection of registered functions units */
	private Map<String, FunctionsUnit> functionUnits;
	
	/**
	 * Creates empty FunctionsUnitsManagerImpl. 
	 */
	FunctionsUnitsManagerImpl(){
		functionUnits = new HashMap<String, FunctionsUnit>();
	}
	
	/**
	 * Registers new FunctionsUnit. Unit can be overwritten for example DEFAULT unit can be overwritten by stored function for specific context.
	 * @param functionUnit - FunctionsUnit to be registered.
	 */
	public void registerUnit(FunctionsUnit functionUnit){	
		// Keyed by the type name, so registering a second unit of the same type silently replaces
		// the first.
		functionUnits.put(functionUnit.getType().getName(), functionUnit);
	}
	
	/**
	 * List names of registered functions units
	 * @return - Set containing of units names.
	 */
	public Set<String> listFunctionUnits(){
		// Returns a copy so callers, such as the hierarchical manager, can add to it without
		// changing this registry.
		return new HashSet<>(functionUnits.keySet());
	}
	
	/**
	 * Lookups for FunctionsUnit with specified name. Returns that FunctionsUnit or null if there is no Unit with specified name.
	 * @param unitName - name of unit to find.
	 * @return - FunctionsUnit with specified name.
	 */
	public FunctionsUnit lookupFunctionUnit(String unitName){
		return functionUnits.get(unitName);
	}

	public boolean existsFunctionUnit(String unitName) {
		return functionUnits.containsKey(unitName);
	}
	
}
