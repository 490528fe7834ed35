package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.expression.function.DataspaceFunctionsUnit;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitsManager;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitsManagerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Context of a statement block. Every block has its own variable pool, chained to the pool of the
 * enclosing block; everything else (the script, the functions units, the default dataspace unit
 * and the event ids collected while compiling) is shared by all blocks of one trigger function and
 * kept by the root context.
 */
public class StatementContext {

	/** Root context of the trigger function; this for the root itself */
	private final StatementContext root;
	/** Variables declared in the block */
	private final VariablePool variablePool;

	/*
	 * Shared state, used only on the root context
	 */
	private String script;
	private FunctionsUnitsManager functionsUnitsManager;
	private DataspaceFunctionsUnit defaultDataspaceFunctionsUnit;
	private Set<String> usedEventIds;
	private Set<String> raisedEventIds;
	private Set<String> replyEventIds;
	private boolean raiseAdvisory = false;

	/**
	 * Creates the context of a root block.
	 *
	 * @param script source of the trigger function, used to resolve error positions
	 */
	StatementContext(String script) {
		this.root = this;
		this.variablePool = new VariablePool();
		this.script = script;
		// The base manager is wrapped, so the default dataspace unit registered here is visible
		// to this trigger function only.
		this.functionsUnitsManager = new FunctionsUnitsManagerFactory().getBaseFunctionsUnitsManager();
		this.defaultDataspaceFunctionsUnit = new DataspaceFunctionsUnit();
		this.defaultDataspaceFunctionsUnit.setDefault(true);
		this.functionsUnitsManager.registerUnit(defaultDataspaceFunctionsUnit);
		this.usedEventIds = new LinkedHashSet<String>();
		this.raisedEventIds = new LinkedHashSet<String>();
		this.replyEventIds = new LinkedHashSet<String>();
	}

	/**
	 * Creates the context of a nested block.
	 *
	 * @param parent context of the enclosing block
	 */
	StatementContext(StatementContext parent) {
		this.root = parent.root;
		this.variablePool = new VariablePool(parent.getVariablePool());
	}

	public VariablePool getVariablePool() {
		return variablePool;
	}

	public String getScript() {
		return root.script;
	}

	public FunctionsUnitsManager getFunctionsUnitsManager() {
		return root.functionsUnitsManager;
	}

	public DataspaceFunctionsUnit getDefaultDataspaceFunctionsUnit() {
		return root.defaultDataspaceFunctionsUnit;
	}

	public void addUsedEventId(String eventId) {
		root.usedEventIds.add(eventId);
	}

	/**
	 * Returns a new list on each call, so callers may change it.
	 */
	public List<String> listUsedEventIds() {
		return new ArrayList<String>(root.usedEventIds);
	}

	public void addRaisedEventId(String eventId) {
		root.raisedEventIds.add(eventId);
	}

	/**
	 * Returns a new list on each call, so callers may change it.
	 */
	public List<String> listRaisedEventIds() {
		return new ArrayList<String>(root.raisedEventIds);
	}

	/**
	 * Marks a raised event id as a reply (an acknowledgement raised by the script), which may
	 * carry the id of a request event.
	 */
	public void addReplyEventId(String eventId) {
		root.replyEventIds.add(eventId);
	}

	public boolean isEventIdForReply(String eventId) {
		return root.replyEventIds.contains(eventId);
	}

	public boolean isRaiseAdvisory() {
		return root.raiseAdvisory;
	}

	public void setRaiseAdvisory(boolean raiseAdvisory) {
		root.raiseAdvisory = raiseAdvisory;
	}
}
