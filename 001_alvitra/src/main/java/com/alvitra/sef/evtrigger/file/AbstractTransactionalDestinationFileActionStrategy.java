/*
 * Adds a destination path to the transactional file strategies. The path may contain $-macros,
 * expanded per event through the inherited processor, and it is flagged at construction as
 * relative when it is not absolute. For a relative destination, getPathPrefix supplies the
 * directory of the triggering file.
 */
package com.alvitra.sef.evtrigger.file;

import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.FileEvent;

import java.io.File;

abstract class AbstractTransactionalDestinationFileActionStrategy extends AbstractTransactionalFileActionStrategy {

	protected String destinationPath;
	protected boolean isEval;
	/**
	 * Fixed in the constructor from File.isAbsolute on the raw, unexpanded path, so a macro that
	 * later expands to an absolute path is still treated as relative.
	 */
	protected boolean addPathPrefix;
	
	public AbstractTransactionalDestinationFileActionStrategy(String destinationPath, String tempDirectory, boolean sendContent) {
		super(tempDirectory, sendContent);
		this.destinationPath = destinationPath;
		this.isEval = false;
		
		File file = new File(destinationPath);
		if (!file.isAbsolute()) {
			addPathPrefix = true;
		}
	}
	
	protected void setEvalDestinationPath(boolean isEval) {
		this.isEval = isEval;
	}
	
	public boolean isEvalDestinationPath() {
		return isEval;
	}
	
	public String getDestinationPath() {
		return destinationPath;
	}
	
	/**
	 * Expands macros against the event most recently given to the processor by invokeAction.
	 */
	protected String parseDestinationPath() {
		return processor.process(destinationPath);
	}
	
	/**
	 * If the destination path is relative, returns the directory
	 * in which the triggered file lives; otherwise an empty prefix.
	 */
	protected String getPathPrefix(FileEvent changeEvent) {
		String pathPrefix = "";
		if (addPathPrefix) {
			try {
				// Cuts the path at the last occurrence of the file name: a path "/in/a.txt" with
				// name "a.txt" gives "/in/". If the path cannot be read, the prefix stays "".
				pathPrefix = changeEvent.getPath().substring(0, changeEvent.getPath().lastIndexOf(changeEvent.getName()));
			} catch (SecurityViolationException e) {
				e.printStackTrace();
			}
		}
		return processor.process(pathPrefix);	
	}


}
