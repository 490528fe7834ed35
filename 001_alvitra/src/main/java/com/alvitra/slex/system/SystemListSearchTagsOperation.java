/*
 * Answers a list-search-tags request with one row set that holds the processor's own tags followed
 * by its foreign tags. The row set is returned wrapped in an SLResponse.
 */
package com.alvitra.slex.system;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.lang.ListSearchTagsOperation;

public class SystemListSearchTagsOperation  extends ListSearchTagsOperation<SemanticLexiconProcessor> {

    @Override
    public SLResponse invoke(SLStatement request, MFSession session, long timeout) throws Exception {
        RowSet rs = new RowSet(createResultDescriptor());
        // callable is SemanticLexiconProcessor instance
        callable.listTags(session).forEach(t -> addValues(rs, t));
        // Foreign tags are added after the local ones in the same row set, and nothing here
        // removes duplicates.
        callable.listForeignTags(session).forEach(t -> addValues(rs, t));
        return new SLResponse(rs);
    }
}
