/*
 * Searches event prototypes held in the runtime datagram prototype cache. listPrototypes keeps
 * only prototypes whose event id counts as a user event, pairing each id with its model name. find
 * matches the event ids against the tokens and reports each hit with the model name as its type,
 * the event id as its name, and "Event" as the parent.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.session.Session;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sef.dispatcher.AbstractOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EventPrototypeFinder extends OtherTypeFinder
{
    /**
     * Keeps the model name alongside the event id, so the filter can match on the id alone and the
     * model name is still there to build the row.
     */
    private class PrototypeRow
    {
        private String eventId;

        private String modelName;

        public PrototypeRow(String eventId, String modelName)
        {
            this.eventId = eventId;
            this.modelName = modelName;
        }
    }

    @Override
    public List<ResultRow> find(Session session, TokenSet query)
    {
        List<ResultRow> resultRows = new ArrayList<>();
        // The mapper hands only eventId to the matcher; model names are never searched.
        Collection<PrototypeRow> filteredList = filterByLikeExp(listPrototypes(), row -> row.eventId, query);
        for (PrototypeRow row : filteredList)
        {
            resultRows.add(new ResultRow(row.modelName, row.eventId, "Event"));
        }

        return resultRows;
    }

    private List<PrototypeRow> listPrototypes()
    {
        List<PrototypeRow> rows = new ArrayList<>();
        DatagramPrototypeCache cache = RuntimeContext.getInstance().getDatagramPrototypeCache();
        List<Prototype> prototypes = cache.getPrototypes();
        // The event id for each prototype comes from the cache, not from the prototype itself.
        prototypes.stream().forEach(prototype ->
            {
                String eventId = cache.lookupEventId(prototype);
                // Prototypes whose event id is not a user event are left out before any token
                // matching takes place.
                if (AbstractOperation.isUserEvent(eventId))
                    rows.add(new PrototypeRow(eventId, prototype.getModelName()));
            });
        return rows;
    }
}
