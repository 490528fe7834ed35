/*
 * Holds what every collection window trigger shares. It is a trigger on the collection's base
 * table that resolves its owning dataspace at construction and identifies itself to the event flow
 * as a dataspace window trigger. Subclasses call bindEvent from compile to register as producer of
 * the window-change event. They raise that event after each window change using
 * COLLECTION_WINDOW_CHANGE_EVENT_ID, and destroy unbinds the producer again.
 */
package com.alvitra.ds.trigger.window;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.HashMap;

public class CollectionWindowTrigger extends TriggerDef implements SourceEventFlowData
{
    /**
     * One id is used for binding, unbinding and every change event the subclasses raise.
     */
    public static final String COLLECTION_WINDOW_CHANGE_EVENT_ID = "event.CollectionWindowChange";
    protected AbstractDataspace dataspace;
    protected Collection collection;
    /**
     * Set by each subclass constructor and reported both in change events and in
     * getEntityParameters.
     */
    protected CollectionWindowType windowType;

    CollectionWindowTrigger(NameManager.ObjectName name, Collection collection, CollectionWindowType windowType, int statType)
    {
        // statType comes from the subclasses, all of which pass 50.
        super(name, 6,
                statType, true, collection.getBaseTable(), new Table[5],
                new RangeVariable[5], null, null, null);
        this.collection = collection;
        this.windowType = windowType;
        // The trigger is enabled as soon as it is built.
        this.enabled = true;
        // The dataspace is the schema named by the collection's own schema; a schema that is not
        // an AbstractDataspace makes this cast throw ClassCastException and the constructor fail.
        this.dataspace = (AbstractDataspace) this.table.database.schemaManager.findSchema(collection.getObjectName().schema.name);
    }

    @Override
    public void enable(Session session)
    {
        super.enable(session);
    }

    @Override
    public void disable()
    {
        super.disable();
    }

    /**
     * Package-private so only the window triggers in this package bind; a failure is logged and
     * not rethrown, so compile still completes.
     */
    void bindEvent()
    {
        try
        {
            dataspace.bindProducerForSystem(COLLECTION_WINDOW_CHANGE_EVENT_ID, this);
        } catch (Exception error)
        {
            Trace.logError(this, "Unable to bind event id for collection window change event.");
        }
    }

    /**
     * Subclasses that hold a session close it first and then call this; unbind failures are logged
     * and swallowed.
     */
    public void destroy()
    {
        try
        {
            dataspace.unbindProducerFor(COLLECTION_WINDOW_CHANGE_EVENT_ID, this);
        } catch (Exception error)
        {
            Trace.logError(this, "Unable to bind event id for collection window change event.");
        }
    }

    @Override
    public String getSQL()
    {
        // This trigger has no SQL text, so an empty string is returned.
        return "";
    }

    @Override
    public EventFlowEntity getEntity()
    {
        return EventFlowEntity.DATASPACE_WINDOW_TRIGGER;
    }

    @Override
    public String getEntityName()
    {
        return getObjectName().name;
    }

    @Override
    public EventScope getEntityScope()
    {
        // The scope is taken from the dataspace on each call instead of being stored.
        return dataspace.getEventScope();
    }

    @Override
    public HashMap<String, String> getEntityParameters()
    {
        // Describes this producer by collection name and window type name, for example windowType
        // BATCH_SIZE_WINDOW.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("collection", collection.getCollectionName());
        result.put("windowType", windowType.name());
        return result;
    }
}
