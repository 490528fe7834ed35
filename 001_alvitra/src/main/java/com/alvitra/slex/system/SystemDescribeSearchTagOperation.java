/*
 * Answers a describe-search-tag request with a row set of the operations that carry the requested
 * tag. The processor's own operations come first, then its foreign operations, each added through
 * addValues. The row set is returned wrapped in an SLResponse.
 */
package com.alvitra.slex.system;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.lang.DescribeSearchTagOperation;

public class SystemDescribeSearchTagOperation extends DescribeSearchTagOperation<SemanticLexiconProcessor>{
    @Override
    public SLResponse invoke(SLStatement request, MFSession session, long timeout) throws Exception {
        // The request is cast to the describe definition, so any other statement type throws
        // ClassCastException.
        String tag = ((DescribeSearchTagOperation.Definition) request).getTag();
        RowSet rs = new RowSet(createResultDescriptor(tag));
        ((SemanticLexiconProcessor) callable).listOperationsByTag(tag, session)
                .forEach(op -> addValues(rs, op));
        ((SemanticLexiconProcessor) callable).listForeignOperationsByTag(tag, session)
                .forEach(op -> addValues(rs, op));
        return new SLResponse(rs);
    }
}
