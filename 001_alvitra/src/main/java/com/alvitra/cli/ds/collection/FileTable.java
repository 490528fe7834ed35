/*
 * Table bound to an external data source string, which can be linked with format flags or for
 * append with a long record size, relinked, unlinked, compressed, decompressed and truncated, and
 * which reports AppendableFileTableReader statistics.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.ds.schema.table.AppendableFileTableReader;

/**
 * RPL FileTable
 */
public interface FileTable extends Table
{

// table specific methods

    public void linkDataSource(String dataSource,
                               boolean fixedFormat,
                               boolean alignTopSchema);

    public void linkDataSourceForAppend(String dataSource, long recordSize);

    public String getDataSource();


    public void relink(boolean fullRelink);
    public void unlink();
    public boolean isLinked();

    public void compress();
    public void decompress();

    public void truncate();
    public void truncate(boolean keepstructure);


    public AppendableFileTableReader.Statistics getAppendableStatistics();

}
