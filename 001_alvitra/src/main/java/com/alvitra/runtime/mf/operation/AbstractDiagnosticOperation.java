package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;

/**
 * An operation that is always diagnostic-visible, and that may also be restricted to sessions in
 * diagnostic mode.
 */
public abstract class AbstractDiagnosticOperation<T extends RuntimeContext> extends AbstractOperation<T> {

	private boolean isDiagnosticOnly = false;

	/**
	 * Creates non-administrative diagnostic-visible operation.
	 */
	protected AbstractDiagnosticOperation() {
		this(false);
	}

	/**
	 * Creates diagnostic-visible operation which can be administrative or not.
	 */
	protected AbstractDiagnosticOperation(boolean isAdministrative) {
		this(isAdministrative, false);
	}

	/**
	 * Creates operation which just like parent class is diagnostic-visible but also it can be visible only in diagnostic
	 * mode.
	 */
	protected AbstractDiagnosticOperation(boolean isAdministrative, boolean isDiagnosticOnly) {
		super(isAdministrative, true);
		this.isDiagnosticOnly = isDiagnosticOnly;
	}

	protected boolean isDiagnosticVisible(MFSession session) {
		// Operations not marked diagnostic-only are visible to every session, including a null
		// one.
		return (session != null && session.isDiagnostic()) || !isDiagnosticOnly;
	}
}
