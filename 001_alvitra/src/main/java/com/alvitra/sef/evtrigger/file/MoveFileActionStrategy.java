/*
 * Moves the file or folder named by a file event inside a file transaction, to a destination taken
 * from the action script. Folders move as a whole. For a file, a destination ending in a separator
 * is treated as a target directory.
 */
package com.alvitra.sef.evtrigger.file;

import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.exceptions.TransactionException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.FileEvent;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * This strategy is responsible for moving file or directory.
 */
public class MoveFileActionStrategy extends AbstractTransactionalDestinationFileActionStrategy {

  public MoveFileActionStrategy(String destinationDirectory, String tempDir, boolean sendContent) {
    super(destinationDirectory, tempDir, sendContent);
    isEval = false;
  }

  @Override
  protected void doInTransaction(FileTransaction tx, FileEvent changeEvent) throws TransactionException {
    try {
      String dstPath = parseDestinationPath();
      String srcPath = changeEvent.getPath();
      File srcFile = new File(srcPath);

      // Folders are passed unchanged to moveFolder; the name-appending rule below applies to files
      // only.
      if (srcFile.isDirectory()) {
        tx.moveFolder(srcPath, dstPath);
      } else {
        // Destination given as a directory: append the source file name
        if (dstPath.endsWith("/") || dstPath.endsWith(File.separator)) {
          // For example, destination "/out/" and source "/in/a.txt" give "/out/a.txt".
          dstPath += FilenameUtils.getName(srcPath);
        }
        tx.moveFile(srcPath, dstPath);
      }
    } catch (SecurityViolationException e) {
      e.printStackTrace();
    }
  }
}
