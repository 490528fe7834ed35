/*
 * A Table that keeps a reference to its owning SemagraphCollection; unlike LogFileTable, the type
 * value is fixed in the constructor, not passed in by the caller.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.collection.SemagraphCollection;
import com.alvitra.ds.schema.table.Table;

public class SemagraphTable extends Table {    
	private SemagraphCollection parent;
	
	public SemagraphTable(DataspaceStore database, NameManager.ObjectName name, SemagraphCollection parent) {
		super(database, name, 3); 
		this.parent = parent;
	}
	
	public SemagraphCollection getParent() {
		return parent;
	}
}
