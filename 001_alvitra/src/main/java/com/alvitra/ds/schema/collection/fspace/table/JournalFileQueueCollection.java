/*
 * In-memory table collection of the journal-file-queue type, whose table is a
 * JournalFileQueueTable instead of the base table type. open, close and destroy only pass through
 * to the base class.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.table.JournalFileQueueTable;
import com.alvitra.ds.session.Session;

public class JournalFileQueueCollection extends TableCollection {
	public JournalFileQueueCollection(DataspaceStore store, NameManager.ObjectName name) {
		super(store, name, CollectionType.JOURNAL_FILE_QUEUE, MemoryModel.MEMORY, 15);
	}

	@Override
	protected void doCreateTable(DataspaceStore store, NameManager.ObjectName tableName, int type) {
		// Replaces the base table creation and binds the new table to this collection; the type
		// argument is not used.
		table = new JournalFileQueueTable(store, tableName, this);
	}

	@Override
	public void open(Session session) {
		super.open(session);
	}

	@Override
	public void close() {
	    super.close();
    }

	@Override
	public void destroy(Session session) {
		super.destroy(session);
	}
}
