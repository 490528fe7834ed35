package com.alvitra.sef.evtrigger.file;

import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.exceptions.TransactionException;
import com.alvitra.sdo.event.FileEvent;

/**
 * This implementation of strategy is responsible for sending file content only.
 */
public class SendFileActionStrategy extends AbstractTransactionalFileActionStrategy {

  /**
   * Content sending is always on, since sending is the whole action.
   */
  public SendFileActionStrategy(String tempDir) {
    super(tempDir, true);
  }

  @Override
  protected void doInTransaction(FileTransaction tx, FileEvent changeEvent) throws TransactionException {
    // Nothing to do: content sending is requested from the base class
  }
}
