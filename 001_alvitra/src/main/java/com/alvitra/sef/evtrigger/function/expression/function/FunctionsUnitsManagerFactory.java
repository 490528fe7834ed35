package com.alvitra.sef.evtrigger.function.expression.function;

/**
 * Creates base FunctionsUnitsManager to be later used as source of registered function units. It populates this default manager with
 * base function units. Using this factory FunctionsUnitsManger can be specialized for context and any unit can be registered or overriten without any 
 * impact on base units.
 */
public class FunctionsUnitsManagerFactory {
	
	/** Base functions units manager */
	private static FunctionsUnitsManager baseFunctionsUnitsManager;
	
	/**
	 * Creates FunctionsUnitsManager and register all base functions units with default types.
	 * @return - base FunctionsUnitManger.
	 */
	private FunctionsUnitsManager createBaseFunctionsUnitsManager() {
		FunctionsUnitsManager manager = new FunctionsUnitsManagerImpl();
		manager.registerUnit(new EventFunctionsUnit());
		manager.registerUnit(new LogFunctionsUnit());
		manager.registerUnit(new ThisFunctionsUnit());
		manager.registerUnit(new FileFunctionsUnit());
		manager.registerUnit(new SysFunctionsUnit());
		manager.registerUnit(new SchedulerFunctionsUnit());
		manager.registerUnit(new DateFunctionsUnit());
		manager.registerUnit(new RepositoryFunctionsUnit());
		manager.registerUnit(new OsFunctionsUnit());
		return manager;
	}

	/**
	 * Gets base FunctionsUnitsManager. Lazy creates base manager.
	 * @return - base FunctionsUnitsManager.
	 */
	public FunctionsUnitsManager getBaseFunctionsUnitsManager() {
		// Double-checked lazy init: the lock is taken only while the base manager is unset, and
		// the second check stops two threads from each building one.
		if(baseFunctionsUnitsManager==null){
			synchronized (FunctionsUnitsManagerFactory.class) {
				if(baseFunctionsUnitsManager==null)
					baseFunctionsUnitsManager = createBaseFunctionsUnitsManager();
			}
		}
		// Each call returns a fresh hierarchical wrapper, so units registered by one caller go
		// into that wrapper and never alter the shared base.
		return createHierarchicalFunctionsUnitsManager(baseFunctionsUnitsManager);
	}
	
	/**
	 * Creates new hierarchical functions units manager based on provided parent.
	 * @param parent - parent for created hierarchical functions units manager.
	 * @return - FunctionsUnitsManager created as hierarchical manager based on another one (parent).
	 */
	public FunctionsUnitsManager createHierarchicalFunctionsUnitsManager(FunctionsUnitsManager parent){
		return new HierarchicalFunctionsUnitsManagerImpl(parent);
	}
	
	/**
	 * Test for FunctionsUnitsManagerFactory.
	 * @param args
	 */
	public static void main(String[] args) {
		// Registers straight into a new base manager, not a wrapper, so the extra units and the
		// second SysFunctionsUnit replace entries only in this local instance.
		FunctionsUnitsManager manager = new FunctionsUnitsManagerFactory().createBaseFunctionsUnitsManager();
		manager.registerUnit(new DataspaceFunctionsUnit());
		manager.registerUnit(new SysFunctionsUnit());
		manager.registerUnit(new RuntimeFunctionsUnit());
		for (String unitName : manager.listFunctionUnits()) {
			System.out.println(unitName+" unit");
			System.out.println("------------\n");
			FunctionsUnit unit = manager.lookupFunctionUnit(unitName);
			for (String functionName : unit.listFunctionNames(null)) {
				AbstractFunctionExpression fun = unit.lookupFunction(functionName, null);
				// Assumes every listed name resolves; a null from lookupFunction would throw here.
				FunctionMetaData metaData = fun.getMetaData();
				System.out.println(metaData.getFullDescription());
				System.out.println();
				
			}
		}
	}

}
