/*
 * Deletes the triggering file's path within the transaction opened by action; the deletion is
 * applied only when action commits.
 */
package com.alvitra.sef.evtrigger.file;

import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.exceptions.TransactionException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.FileEvent;

public class DeleteFileActionStrategy extends AbstractTransactionalFileActionStrategy {

	public DeleteFileActionStrategy(String tempDirectory, boolean sendContent) {
		super(tempDirectory,sendContent);
	}

	@Override
	protected void doInTransaction(FileTransaction tx, FileEvent changeEvent) throws TransactionException {
		try {
			tx.delete(changeEvent.getPath());
		} catch (SecurityViolationException e) {
			e.printStackTrace();
		}
	}

}
