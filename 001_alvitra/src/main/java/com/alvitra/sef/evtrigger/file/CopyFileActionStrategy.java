/*
 * Copies the triggering file or folder to the macro-expanded destination, inside the transaction
 * opened by action. A directory source is copied whole. For a file, a destination ending in a
 * separator is treated as a folder and gets the source file name appended: "/in/a.txt" to "/out/"
 * becomes "/out/a.txt".
 */
package com.alvitra.sef.evtrigger.file;

import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.exceptions.TransactionException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.FileEvent;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class CopyFileActionStrategy extends AbstractTransactionalDestinationFileActionStrategy {
	public CopyFileActionStrategy(String destinationPath, String tempDirectory, boolean sendContent) {
		super(destinationPath,tempDirectory,sendContent);
	}

	@Override
	protected void doInTransaction(FileTransaction tx, FileEvent changeEvent) throws TransactionException {

		try {
			String dstPath = parseDestinationPath();
			String srcPath = changeEvent.getPath();
			File srcFile =new File(srcPath);
			if(srcFile.isDirectory()){
				tx.copyFolder(srcPath,dstPath);
			}else{
				if(dstPath.endsWith("/") || dstPath.endsWith(File.separator)){
					dstPath+=FilenameUtils.getName(srcPath);
				}
	            tx.copy(srcPath, dstPath);
	        
			}
		} catch (SecurityViolationException e) {
			e.printStackTrace();
		}

		
	}

}
