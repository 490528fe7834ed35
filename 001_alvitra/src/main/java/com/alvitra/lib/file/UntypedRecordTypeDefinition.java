package com.alvitra.lib.file;

/**
 * Class for file descriptor untyped record definition
 */
public class UntypedRecordTypeDefinition extends AbstractRecordTypeDefinition {
	
	/**
	 * Adds nothing to its base class. The type alone marks a record as untyped.
	 */
	public UntypedRecordTypeDefinition() {}

}
