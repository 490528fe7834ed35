/*
 * Exposes a journal file table's settings, lifecycle and statistics to clients by forwarding each
 * JournalFileTable call, by method name and with its arguments, through the
 * invokeCollectionsMethod helpers inherited from TableProxy. Getters pass the expected boxed class
 * and cast the answer back to the declared type.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.cli.ds.collection.JournalFileTable;
import com.alvitra.ds.schema.collection.tspace.table.TableProxy;
import com.alvitra.ds.schema.table.AppendableFileTableReader;

public class JournalFileTableProxy extends TableProxy
 implements JournalFileTable {

	@Override
	public void setDataSource(String dataSource) {
		invokeCollectionsMethod("setDataSource", dataSource);
	}

	@Override
	public String getDataSource() {
		return invokeCollectionsMethodWithReturn("getDataSource", String.class);
	}

	@Override
	public long getCheckInterval() {
		// The cast unboxes the returned Long, so a null answer from the forwarded call would throw
		// NullPointerException here; isStarted and isSuspendOnFail unbox a Boolean the same way.
		return (long)invokeCollectionsMethodWithReturn("getCheckInterval", Long.class);
	}

	@Override
	public void setCheckInterval(long checkInterval) {
		invokeCollectionsMethod("setCheckInterval", checkInterval);
	}

	@Override
	public void start() {
		invokeCollectionsMethod("start");
	}

	@Override
	public void stop() {
		invokeCollectionsMethod("stop");
	}

	@Override
	public boolean isStarted() {
		return (boolean)invokeCollectionsMethodWithReturn("isStarted", Boolean.class);
	}

	@Override
	public void truncate() {
		invokeCollectionsMethod("truncate");
	}

	@Override
	public AppendableFileTableReader.Statistics getStatistics() {
		// The forwarded name is getAppendableStatistics, not getStatistics, so the target must
		// expose that name for this call to resolve.
		return invokeCollectionsMethodWithReturn("getAppendableStatistics", AppendableFileTableReader.Statistics.class);
	}

	@Override
	public void setProcessingStrategy(JournalFileTableCollection.ProcessingStrategy strategy) {
		// Both overloads end in one forwarded three-argument call, with -1 as the offset and time
		// when the caller gives none.
		setProcessingStrategy(strategy, -1, -1);
	}

	@Override
	public void setProcessingStrategy(JournalFileTableCollection.ProcessingStrategy strategy, long offset, long time) {
		invokeCollectionsMethod("setProcessingStrategy", strategy, offset, time);
	}

	@Override
	public JournalFileTableCollection.ProcessingStrategy getProcessingStrategy() {
		return invokeCollectionsMethodWithReturn("getProcessingStrategy", JournalFileTableCollection.ProcessingStrategy.class);
	}

	@Override
	public void setSuspendOnFail(boolean enable) {
		invokeCollectionsMethod("setSuspendOnFail", enable);
	}

	@Override
	public boolean isSuspendOnFail() {
		return (boolean)invokeCollectionsMethodWithReturn("isSuspendOnFail", Boolean.class);
	}
	
	
}
