package com.alvitra.omf.java.defaults;

import java.sql.SQLTransactionRollbackException;

/**
 * Custom JSerialSupport to efficiently store Throwable instances.
 */
public class SQLTransactionRollbackExceptionSerialSupport extends SQLTransientExceptionSerialSupport {

	@Override
	protected Throwable createInstance(String message) {
		// Gives an SQLTransactionRollbackException back, built from the stored message.
		return new SQLTransactionRollbackException(message);
	}

}
