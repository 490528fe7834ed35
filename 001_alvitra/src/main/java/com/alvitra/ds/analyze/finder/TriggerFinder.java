package com.alvitra.ds.analyze.finder;

import com.alvitra.sef.dispatcher.AbstractOperation;

/**
 * Matches TRIGGER_NAME in SYS.TRIGGERS; parent is the trigger schema.
 */
public class TriggerFinder extends SchemaTypeFinder {
	
	public TriggerFinder() {
		super("Trigger","SYS","TRIGGERS","TRIGGER_NAME","TRIGGER_SCHEMA");
	}
	
	@Override
	public boolean findFilter(Object[] current) {
		// Skip triggers in system dataspaces.
    	return !AbstractOperation.isSystemDataspace((String) current[1]);
	}
}
