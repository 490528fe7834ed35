/*
 * A Table that keeps a reference to the LogFileTableCollection owning it, passing database, name
 * and type straight to the Table constructor.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.table.Table;

public class LogFileTable extends Table {    
	private LogFileTableCollection parent;
	
	public LogFileTable(DataspaceStore database, NameManager.ObjectName name, int type, LogFileTableCollection parent) {
		super(database, name, type);
		this.parent = parent;
	}
	
	public LogFileTableCollection getParent() {
		return parent;
	}

}
