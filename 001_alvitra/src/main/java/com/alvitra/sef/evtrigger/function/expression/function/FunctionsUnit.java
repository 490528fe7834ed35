package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Represents named collection of functions with common purpose.
 */
public abstract class FunctionsUnit {
	
	/** Type of this unit */
	private FunctionsUnitType type;
	
	/**
	 * Creates new FunctionsUnit with specified unit type.
	 * @param type
	 */
	FunctionsUnit(FunctionsUnitType type){
		this.type = type;
	}
	
	/***
	 * Returns type of this unit.
	 * @return
	 */
	public FunctionsUnitType getType(){
		return type;
	}
	
	/**
	 * Lists names of functions implemented in this unit.
	 * @param ctx - parser context owning this function.(null if no context available)
	 * @return
	 */
	public abstract Set<String> listFunctionNames(TriggerFunctionParserContext ctx);
	/**
	 * Lookups function with specified name.
	 * @param name - function name.
	 * @param context - context where this function will be executed.
	 * @return - AbstractFunctionExpression related to this function or null if no function found.
	 */
	public abstract AbstractFunctionExpression lookupFunction(String name, TriggerFunctionParserContext context);
	
	/**
	 * Overridden by subclasses to return optionally another set of names. Default functionality returns
	 * names returned by listFunctionNames() method.
	 * @param contetx
	 * @return Set of function names considered for completion suggestions.
	 */
	protected Set<String> listFunctionNamesForComplete(TriggerFunctionParserContext contetx){
		return listFunctionNames(contetx);
	}
	/*
	 * Add functionality for complete suggestions.
	 */
	public DSLCompletion complete(TriggerFunctionParserContext ctx, String prefix) {
		// Collects names from listFunctionNamesForComplete, so a subclass can offer a different
		// set for completion than for lookup. A null prefix accepts every name.
		List<String> lst = new ArrayList<String>();
		for(String name : listFunctionNamesForComplete(ctx)){
			if(prefix==null || name.startsWith(prefix))
				lst.add(name);
		}
		DSLCompletion prefixAndCompletion = DSLCompletion.buildPrefixAndCompletion(prefix, lst);
		if(prefixAndCompletion!=null){
			for (String name : lst) {
				// Names whose lookup returns null still count toward the prefix and completion
				// built above but get no method suggestion.
				AbstractFunctionExpression fun = lookupFunction(name, ctx);
				if(fun!=null){
					prefixAndCompletion.addSuggestion(fun.getMetaData().buildMethodSuggestion().setOffset(prefix));
				}
			}
			// Compression and single-suggestion promotion run only after all suggestions are
			// added, so a lone match becomes the completion itself.
			prefixAndCompletion.checkAndCompress();
			prefixAndCompletion.moveSingleSuggestionToCompletion();
			
		}
		// May be null when buildPrefixAndCompletion finds nothing to offer; callers must handle
		// that.
		return prefixAndCompletion;
	}

}
