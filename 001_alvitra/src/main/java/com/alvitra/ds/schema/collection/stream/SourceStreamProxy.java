/*
 * Client handle implementing SourceStream that holds no state. Its start, stop, resume and suspend
 * only forward their method names, with no arguments, through the inherited
 * invokeCollectionsMethod.
 */
package com.alvitra.ds.schema.collection.stream;

import com.alvitra.cli.ds.collection.SourceStream;
import com.alvitra.ds.schema.collection.AbstractDataCollectionProxy;

public class SourceStreamProxy
        extends AbstractDataCollectionProxy
        implements SourceStream
{
    public void start() {
        invokeCollectionsMethod("start");
    }
    
    public void stop() {
        invokeCollectionsMethod("stop");
    }

    public void resume() {
        invokeCollectionsMethod("resume");
    }

    public void suspend() {
        invokeCollectionsMethod("suspend");
    }
}
