package com.alvitra.ds.trigger;

import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.session.Session;

/**
 * A trigger that can be recompiled and return SQL.
 *
 */
public interface RecompiledTrigger extends RplSchemaObject {
	
	/**
	 * (Re) compile the trigger. 
	 */
	public void recompileTrigger(Session session);
	
	/**
	 * Return SQL to (re) create the trigger
	 */
	public String getPrettyPrintedSQL();
}
