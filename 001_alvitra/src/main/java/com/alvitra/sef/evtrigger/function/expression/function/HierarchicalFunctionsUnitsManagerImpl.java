package com.alvitra.sef.evtrigger.function.expression.function;

import java.util.Set;

/**
 * Layers locally registered units over a parent; local units shadow parent units of the same name,
 * and the parent is never written to.
 */
public class HierarchicalFunctionsUnitsManagerImpl implements FunctionsUnitsManager {

	/** Parent FunctionsUnitsManager */
	private FunctionsUnitsManager parent;
	
	/** Directly registred units if any */
	private FunctionsUnitsManager current;
	
	/**
	 * Creates FunctionsUnitsManagerHierarchical with specified parent FunctionsUnitsManager from which registered units will be visible.
	 * @param parent
	 */
	HierarchicalFunctionsUnitsManagerImpl(FunctionsUnitsManager parent){
		this.parent = parent;
		// The local registry is created only on first registration, so wrappers that register
		// nothing stay cheap.
		this.current = null;
	}
	
	/*
	 * Register functions unit in this hierarchical functions units manager. If unit with that name is already registered then it is overwritten.
	 * @see com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitsManager#registerUnit(com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnit)
	 */
	@Override
	public void registerUnit(FunctionsUnit functionUnit) {
		if(current==null)
			current = new FunctionsUnitsManagerImpl();
		current.registerUnit(functionUnit);
	}

	/*
	 * Returns names of all functions units visible by this mananger.
	 * @see com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitsManager#listFunctionUnits()
	 */
	@Override
	public Set<String> listFunctionUnits() {
		// Relies on the parent returning a modifiable set that is safe to change, as
		// FunctionsUnitsManagerImpl's copy is.
		Set<String> unitsList = parent.listFunctionUnits();
		if(current!=null)
			unitsList.addAll(current.listFunctionUnits());
		return unitsList;
	}

	/*
	 * Looks for functions unit with requested name. If that unit is registered in this HierarchicalFunctionsUnitsManager.
	 * If is not this manager forwards looking for unit to parent.
	 * @see com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitsManager#lookupFunctionUnit(java.lang.String)
	 */
	@Override
	public FunctionsUnit lookupFunctionUnit(String unitName) {
		FunctionsUnit unit = null;
		if(current!=null)
			unit =current.lookupFunctionUnit(unitName);
		// Falls back to the parent only when no local unit matches, so a local unit overrides the
		// parent's one of the same name.
		if(unit==null)
			unit = parent.lookupFunctionUnit(unitName);
		return unit;
	}

	/*
	 * Check if unit with requested name exists in this hierarchical manager. If not, forwards check to parent manager.
	 * @see com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitsManager#existsFunctionUnit(java.lang.String)
	 */
	@Override
	public boolean existsFunctionUnit(String unitName) {
		return current != null && current.existsFunctionUnit(unitName) ? true : parent.existsFunctionUnit(unitName);
	}

}
