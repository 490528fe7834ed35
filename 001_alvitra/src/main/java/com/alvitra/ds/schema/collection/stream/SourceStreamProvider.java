/*
 * Contract for feeding a source stream: raw rows from getNextRowForStream become Object arrays
 * through materializeRowForStream and a parser from createRowParser.
 */
package com.alvitra.ds.schema.collection.stream;

import com.alvitra.ds.session.Session;

public interface SourceStreamProvider
{
    void initForStreaming();
    Object getNextRowForStream();
    Object[] materializeRowForStream( Session session, Object row, Object rowParser );
    Object createRowParser();
    void initParserWithRow( Object retVal, Object row );
}
