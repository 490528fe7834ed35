package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.sef.FabricException;

/**
 * JDBCConfigurationException is thrown when caught trying to access the RDS connections
 * configuration.
 *
 */
public class JDBCConfigurationException extends FabricException {
	
	/**
	 * Constructor for JDBCConfigurationException.
	 * 
	 * @param message
	 */
	public JDBCConfigurationException(String message) {
		// Message-only form, used when there is no underlying exception to chain.
		super(message);
	}

	/**
	 * Constructor for JDBCConfigurationException.
	 * 
	 * @param message
	 * @param exception
	 */
	public JDBCConfigurationException(String message, Throwable exception) {
		// Keeps the original failure as the cause, so the reason configuration access failed is
		// not lost.
		super(message, exception);
	}
	
	/**
	 * Constructor for JDBCConfigurationException.
	 * 
	 * @param exception
	 */
	public JDBCConfigurationException(Throwable exception) {
		super(exception);
	}

	/**
	 * Text that the FabricException base class can put in front of messages, so this error type
	 * can be recognised in output.
	 */
	@Override
	protected String getPrefix() {
		return "JDBC Configuration Exception";
	}

}
