/*
 * Table fed from a data source string, with a long check interval, start and stop, and a
 * processing strategy that one overload sets together with minimum and maximum intervals. It also
 * has a suspend-on-fail flag, truncate, and statistics of the same AppendableFileTableReader type
 * that FileTable reports.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.table.AppendableFileTableReader;

/**
 * RPL JournalFileTable
 */
public interface JournalFileTable extends Table
{

    public void setDataSource(String dataSource);

    public String getDataSource();

    public long getCheckInterval();

    public void setCheckInterval(long interval);

    public void start();

    public void stop();

    public void setProcessingStrategy(JournalFileTableCollection.ProcessingStrategy processingStrategy);
    public void setProcessingStrategy(JournalFileTableCollection.ProcessingStrategy processingStrategy, long minInterval, long maxInterval);

    public JournalFileTableCollection.ProcessingStrategy getProcessingStrategy();

    public void setSuspendOnFail(boolean suspendOnFail);

    public boolean isSuspendOnFail();

    public boolean isStarted();

    public void truncate();

    public AppendableFileTableReader.Statistics getStatistics();

}
