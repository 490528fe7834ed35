/*
 * Client-side FileTable whose operations forward by method name to the collection-side table
 * through the base invoke helpers. Both link variants call "linkDataSource" with read-only,
 * stream, append and check-interval arguments: a plain link passes append false and interval 0. An
 * append link forces read-only on, stream off and append on, with the caller's interval. relink
 * forwards to "link".
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.cli.ds.collection.FileTable;
import com.alvitra.ds.schema.collection.tspace.table.TableProxy;
import com.alvitra.ds.schema.table.AppendableFileTableReader;

public class FileTableProxy extends TableProxy implements FileTable{

    @Override
    public void linkDataSource(String source, boolean readOnly, boolean forStream) {
        invokeCollectionsMethod("linkDataSource", source, readOnly, forStream, false, 0);
    }

    @Override
    public void linkDataSourceForAppend(String source, long checkInterval) {
        invokeCollectionsMethod("linkDataSource", source, true, false, true, checkInterval);
    }

    @Override
    public String getDataSource(){
        return invokeCollectionsMethodWithReturn("getDataSource", String.class);
    }

    @Override
    public void relink(boolean readonly) {
        invokeCollectionsMethod("link", readonly);
    }

    @Override
    public void unlink(){
        invokeCollectionsMethod("unlink");
    }

    @Override
    public boolean isLinked(){
        // The result is asked for as a Boolean and unboxed into the primitive return.
        return invokeCollectionsMethodWithReturn("isLinked",  Boolean.class);
    }

    @Override
    public void compress() {
        invokeCollectionsMethod("compress");
    }

    @Override
    public void decompress() {
        invokeCollectionsMethod("decompress");
    }

    @Override
    public void truncate() {
        // The no-argument form is the non-forced truncate.
        truncate(false);
    }

    @Override
    public void truncate(boolean force) {
        invokeCollectionsMethod("truncate", force);
    }

    @Override
    public AppendableFileTableReader.Statistics getAppendableStatistics(){
        return invokeCollectionsMethodWithReturn("getAppendableStatistics", AppendableFileTableReader.Statistics.class);
    }
}
