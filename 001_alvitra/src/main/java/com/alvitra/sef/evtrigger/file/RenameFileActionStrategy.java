/*
 * Renames the file or folder named by a file event inside a file transaction, to a destination
 * path in the same parent folder. A destination in another parent is refused with a
 * ResourceException. Folders are renamed by their new name only, and files are moved to the full
 * destination path.
 */
package com.alvitra.sef.evtrigger.file;

import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.exceptions.ResourceException;
import com.alvitra.lib.txfs.exceptions.TransactionException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.FileEvent;

import java.io.File;

/**
 * Renames the source file/directory within its parent folder.
 */

public class RenameFileActionStrategy extends AbstractTransactionalDestinationFileActionStrategy {
  public RenameFileActionStrategy(String destinationPath, String tempDirectory, boolean sendContent) {
    super(destinationPath, tempDirectory, sendContent);
    isEval = true;
  }

  @Override
  protected void doInTransaction(final FileTransaction tx, final FileEvent changeEvent) throws TransactionException {
    try {
      String dstPath = parseDestinationPath();
      String srcPath = changeEvent.getPath();
      File srcFile = new File(srcPath);
      File dstFile = new File(dstPath);

      // Both paths are normalized and made absolute before their parents are compared. For
      // example, "/data/a.txt" to "/data/./b.txt" passes, while "/data/sub/b.txt" fails.
      if (!srcFile.toPath().normalize().toAbsolutePath().getParent().equals(dstFile.toPath().normalize().toAbsolutePath().getParent())) {
        throw new ResourceException("Files must have the same parent folder.");
      }

      // renameFolder receives only the last name element of the destination, and moveFile receives
      // the full path.
      if (srcFile.isDirectory()) {
        tx.renameFolder(srcPath, dstFile.getName());
      } else {
        tx.moveFile(srcPath, dstPath);
      }
    } catch (SecurityViolationException e) {
      e.printStackTrace();
    }
  }
}
