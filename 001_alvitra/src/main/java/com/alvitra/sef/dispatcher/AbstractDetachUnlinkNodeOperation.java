/*
 * Shared base for detach and unlink node operations. The constructor builds the DSL syntax for the
 * operation name and lets subclasses add their node and optional modifiers. Static helpers then
 * read FORCE, WITH TIMEOUT and STOP SCAVENGER from a parsed statement into a Definition.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LongParameter;

abstract class AbstractDetachUnlinkNodeOperation extends AbstractSysplexOperation {

	/**
	 * The abstract modifier hooks are called from this constructor, so subclass fields are not yet
	 * initialized when they run.
	 */
	AbstractDetachUnlinkNodeOperation(String opName) {
		super(true);

		createDSLSyntax(opName);
		this.syntax.setAction(opName);
		addNodeModifiers();
		addOptionalModifiers();
	}

	abstract void addNodeModifiers();

	abstract void addOptionalModifiers();

	Modifier makeForceModifier(boolean required) {
		return new Modifier("FORCE", required);
	}

	Modifier makeWithTimeoutModifier(boolean required) {
		return new Modifier("WITH TIMEOUT", required).addParameter(new LongParameter("Timeout"));
	}

	Modifier makeStopScavengerModifier() {
		return new Modifier("STOP SCAVENGER", false);
	}

	static boolean getForceParameter(DSLStatement stmt) {
		return stmt.existsModifier("FORCE");
	}

	static Long getTimeoutParameter(DSLStatement stmt) {
		// Returns null when no Timeout parameter was given, leaving getTimeout to apply the
		// default; a non-numeric value throws NumberFormatException.
		return stmt.existsParameter("Timeout") ? Long.parseLong(stmt.getParameter("Timeout").getValue()) : null;
	}

	static boolean getStopScavengerParameter(DSLStatement stmt) {
		return stmt.existsModifier("STOP SCAVENGER");
	}

	void stopScavenger(Definition definition) {
		if (definition.stopScavenger) {
			((RuntimeContext) this.callable).exchange.scavenger.stop();
		}
	}

	static long getTimeout(Definition definition) {
		// A null timeout falls back to 10.
		return (definition.timeout != null ? definition.timeout : 10L);
	}

	static class Definition extends AbstractSLStatement {

		boolean force;

		Long timeout;

		boolean stopScavenger;

		Definition(String source, boolean force, Long timeout, boolean stopScavenger) {
			super(source);

			this.force = force;
			this.timeout = timeout;
			this.stopScavenger = stopScavenger;
		}
	}
}
