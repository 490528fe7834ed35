/*
 * Finds views that have a definition in SYS.VIEWS, with their schema as parent.
 */
package com.alvitra.ds.analyze.finder;

public class ViewFinder extends SchemaTypeFinder {

	public ViewFinder() {
		super("View","SYS","VIEWS","TABLE_NAME","TABLE_SCHEMA");
	}
	
	@Override
	protected String generateStatement() {
		// Only views that have a definition
		return super.generateStatement() + " AND VIEW_DEFINITION IS NOT NULL";
	}
}
