/*
 * Matches the names of user semantic types held in the runtime semantic type cache against the
 * search tokens, in memory. Each match becomes a DataObject row whose parent is the type's
 * ancestor type.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.session.Session;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataObjectFinder extends OtherTypeFinder
{
    private static String TYPE_NAME = "DataObject";
    @Override
    public List<ResultRow> find(Session session, TokenSet query)
    {
        SemanticTypeCache cache = RuntimeContext.getInstance().getSemanticTypeCache();
        // filterByLikeExp applies the wildcard or substring rules from OtherTypeFinder to the type
        // names; only names that pass are looked up again below.
        Collection<String> filteredList = filterByLikeExp(cache.listUserSemanticTypes(), query);
        List<ResultRow> rows = new ArrayList<>();
        for (String type : filteredList)
        {
            // Each filtered name is resolved again through the same cache to reach its ancestor
            // type.
            SemanticType semanticType = cache.lookupSemanticType(type);
            rows.add(new ResultRow(TYPE_NAME, type, semanticType.getAncestorType()));
        }

        return rows;
    }
}
