/*
 * Keeps one node's view of event flows, grouped per event id, and builds display copies of that
 * view. Source and sink flows go into per-event EventFlowsImpl entries. The exception is sink
 * flows whose filter FilterUtils reports as generic: these are parked in a side list and only
 * expanded per event id when normalize builds a copy. The mutators are synchronized on this map.
 * normalize and the lookups of event models need the RuntimeExchange, so they only work on
 * instances built from one. merge folds another map into this one and clears the node name.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.filter.FilterUtils;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.EventFlows;
import com.alvitra.sef.moderator.ModeratorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The implementation of the event flow map that represents the current state of the dispatcher for the particular node.
 */
class EventFlowMapImpl extends CloneableDataObject implements EventFlowMap {
    private String domain;
    private String nodeName;
    /**
     * Keyed by event id; an entry may exist with no flows, for example one added by addEventFlows
     * or one left behind after its last flow was removed.
     */
    private HashMap<String, EventFlowsImpl> eventFlows = new HashMap<>();
    private long timestamp;
    /**
     * The transient fields are left out of Java serialization; exchange is set only by the
     * RuntimeExchange constructor.
     */
    private transient RuntimeExchange exchange;
    /**
     * Sink flows with generic filters, kept out of eventFlows so that getEventFlows and
     * existsEventFlows never see them.
     */
    private transient List<SinkEventFlowImpl> genericEventFlows = new ArrayList<>();

    /**
     * The delegated constructor runs first, so exchange is assigned after domain, nodeName and the
     * timestamp are set.
     */
    EventFlowMapImpl(RuntimeExchange exchange) {
        this(exchange.getDomain(), exchange.getNodeName());
        this.exchange = exchange;
    }

    EventFlowMapImpl(String domain, String nodeName) {
        this.domain = domain;
        this.nodeName = nodeName;

        touch();
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public Date getTimestamp() {
        // A timestamp of zero or below yields null rather than the epoch.
        return timestamp > 0 ? new Date(timestamp) : null;
    }

    @Override
    public Map<String, ? extends EventFlows> getEventFlows() {
        // Returns the live map, so callers see later changes and could modify it.
        return eventFlows;
    }

    @Override
    public boolean existsEventFlows(String eventId) {
        EventFlows eventFlows = this.eventFlows.get(eventId);
        // An id that maps to an entry with no source or sink lists counts as absent.
        return eventFlows != null && !eventFlows.isEmpty();
    }

    synchronized void addEventFlows(String eventId) {
        // Replaces any existing entry for the id with an empty one that has a freshly looked-up
        // event model.
        eventFlows.put(eventId, new EventFlowsImpl(eventId, getEventModel(eventId)));
    }

    synchronized void removeEventFlows(String eventId) {
        eventFlows.remove(eventId);
    }

    synchronized void addEventFlow(EventFlowImpl eventFlow) {
        if (eventFlow instanceof SinkEventFlowImpl) {
            SinkEventFlowImpl sinkEventFlow = (SinkEventFlowImpl)eventFlow;
            // A generic sink flow is not tied to one event id, so it cannot be filed under a key;
            // it is stored aside and expanded later.
            if (FilterUtils.isGenericFilter(sinkEventFlow.getEventFilter())) {
                addGenericEventFlow(sinkEventFlow);
                return;
            }
        }
        doAddEventFlow(eventFlow);
    }

    private void doAddEventFlow(EventFlowImpl eventFlow) {
        String eventModel = getEventModel(eventFlow.getEventId());
        eventFlow.setEventModel(eventModel);
        // Creates the entry on the first flow for an event; the flow is stamped with the same
        // model that the new entry would get.
        eventFlows.computeIfAbsent(
                eventFlow.getEventId(),
                s -> new EventFlowsImpl(eventFlow.getEventId(), eventModel)
        ).addEventFlow(eventFlow);
    }

    synchronized void removeEventFlow(EventFlowImpl eventFlow) {
        if (eventFlow instanceof SinkEventFlowImpl) {
            SinkEventFlowImpl sinkEventFlow = (SinkEventFlowImpl)eventFlow;
            if (FilterUtils.isGenericFilter(sinkEventFlow.getEventFilter())) {
                removeGenericEventFlow(sinkEventFlow);
                return;
            }
        }
        doRemoveEventFlow(eventFlow);
    }

    private void doRemoveEventFlow(EventFlowImpl eventFlow) {
        // A flow for an unknown event id is ignored, and an entry emptied this way stays in the
        // map.
        EventFlowsImpl eventFlows = this.eventFlows.get(eventFlow.getEventId());
        if (eventFlows != null) {
            eventFlows.removeEventFlow(eventFlow);
        }
    }

    synchronized void removeSourceEventFlow(SourceEventFlowImpl eventFlow) {
        EventFlowsImpl eventFlows = this.eventFlows.get(eventFlow.getEventId());
        if (eventFlows != null) {
            eventFlows.removeSourceEventFlow(eventFlow);
        }
    }

    synchronized void removeSinkEventFlow(SinkEventFlowImpl eventFlow) {
        EventFlowsImpl eventFlows = this.eventFlows.get(eventFlow.getEventId());
        if (eventFlows != null) {
            eventFlows.removeSinkEventFlow(eventFlow);
        }
    }

    private void addGenericEventFlow(SinkEventFlowImpl eventFlow) {
        // Generic flows are compared with equals on removal; add does not check for duplicates.
        genericEventFlows.add(eventFlow);
    }

    private void removeGenericEventFlow(SinkEventFlowImpl eventFlow) {
        genericEventFlows.remove(eventFlow);
    }

    @Override
    public synchronized List<EventFlows> getComponentEventFlows(String componentName) {
        // Returns one result per event entry, including entries with no flows for the component.
        // The full component name is recomputed for each entry.
        return eventFlows.values().stream()
                .map(ef -> ef.filterByComponent(ModeratorUtils.checkComponentFullName(nodeName, componentName)))
                .collect(Collectors.toList());
    }

    synchronized void removeComponentFlows(AbstractFabricComponent component) {
        // Only keyed entries are affected; generic flows of the component stay in
        // genericEventFlows.
        eventFlows.values().forEach(flows -> flows.removeByComponent(component.getFullName()));
    }

    private String getEventModel(String eventId) {
        // Needs exchange, which only the RuntimeExchange constructor sets.
        return InternalUtils.getEventModel(eventId, exchange.context.getDatagramPrototypeCache());
    }

    @Override
    public String asXML() throws Exception {
        return XSerializerFactory.getInstance().getDefaultSerializer().serialize(this);
    }

    @Override
    public String asJSON() throws Exception {
        return JSONSerializerFactory.getInstance().getDefaultSerializer().serialize(this);
    }

    private void touch() {
        timestamp = System.currentTimeMillis();
    }

    synchronized void merge(EventFlowMapImpl eventFlowsMap) {
        if (eventFlowsMap != null) {
            // Entries new to this map are inserted as the other map's own objects, not copies, so
            // later changes through either map reach both.
            eventFlowsMap.eventFlows.forEach((key, value) -> {
                EventFlowsImpl eventFlows = this.eventFlows.get(key);
                if (eventFlows != null) {
                    eventFlows.merge(value);
                } else {
                    this.eventFlows.put(key, value);
                }
            });

            // domain is kept as is
            nodeName = null;

            // After nodeName is cleared, a merged map reports null from getNodeName and the time
            // of the merge from getTimestamp.
            touch();
        }
    }

    EventFlowMap normalize(boolean showSystemObjects) {
        // Works on a clone so that hiding system objects never alters this map's entries; the flow
        // objects themselves are still shared.
        EventFlowMapImpl result = clone();
        result.normalizeSystemEvents(showSystemObjects);
        result.normalizeSystemComponents(showSystemObjects);
        // Generic flows are expanded last, so the system-component filtering in the previous step
        // is not applied to the flows they add.
        result.normalizeGenericFlows(showSystemObjects);
        return result;
    }

    private void normalizeSystemEvents(boolean showSystemObjects) {
        // Every known event id ends up either removed, if it is a system event, or present with at
        // least an empty entry.
        exchange.context.getDatagramPrototypeCache().listEventIds().forEach(eventId -> {
            if (isSystem(eventId, showSystemObjects))
                removeEventFlows(eventId);    // hide system event
            else if (!existsEventFlows(eventId))
                addEventFlows(eventId);
        });
    }

    private void normalizeSystemComponents(boolean showSystemObjects) {
        eventFlows.values().forEach(each -> each.normalizeSystemComponents(showSystemObjects));
    }

    private void normalizeGenericFlows(boolean showSystemObjects) {
        // Each generic flow is cloned once per known, non-system event id that its filter matches.
        // If the filter cannot be parsed, only that flow is skipped.
        genericEventFlows.forEach(each -> {
            try {
                CompositeFilter filter = new CompositeFilter(each.getEventFilter());
                exchange.context.getDatagramPrototypeCache().listEventIds()
                        .forEach(eventId -> {
                            if (!isSystem(eventId, showSystemObjects) && FilterUtils.matches(eventId, filter))
                                doAddEventFlow(each.clone(eventId));
                        });
            } catch (FilterFormatException e) {
                // flows with an invalid filter are skipped
            }
        });
    }

    private static boolean isSystem(String eventId, boolean showSystemObjects) {
        // Reserved events are always hidden. Other system events are hidden only when they are not
        // marked visible and showSystemObjects is false. For example, a non-visible system event
        // is hidden with false and kept with true.
        return AbstractOperation.isReservedEvent(eventId) ||
                AbstractOperation.isSystemEvent(eventId) && !AbstractOperation.isVisibleEvent(eventId) && !showSystemObjects;
    }


    @Override
    public EventFlowMapImpl clone() {
        EventFlowMapImpl clone = (EventFlowMapImpl)super.clone();
        if (eventFlows != null) {
            // Each EventFlowsImpl is cloned so that removing flows from the copy leaves this map's
            // lists intact.
            clone.eventFlows = new HashMap<>();
            eventFlows.forEach((key, value) -> clone.eventFlows.put(key, value.clone()));
        }
        return clone;
    }

    @Override
    public String toString() {
        try {
            // Falls back to the default Object text if JSON serialization throws.
            return asJSON();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
