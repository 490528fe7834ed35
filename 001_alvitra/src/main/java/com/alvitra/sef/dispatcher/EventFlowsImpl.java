/*
 * Holds the source and sink flows registered for one event id, together with that event's model.
 * The two lists are created lazily on the first add, and most removal paths set them back to null
 * once they are empty, so null means "no flows of that kind". Flows are routed to a list by their
 * concrete class. The map class uses filterByComponent, removeByComponent,
 * normalizeSystemComponents and merge to query, prune and combine entries, while clone gives each
 * copy its own lists.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.moderator.EventFlow;
import com.alvitra.sef.moderator.EventFlows;
import com.alvitra.sef.moderator.SinkEventFlow;
import com.alvitra.sef.moderator.SourceEventFlow;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of EventFlows interface that describes all event flows that correspond to the specified event.
 */
public class EventFlowsImpl extends CloneableDataObject implements EventFlows {
    private String eventId;
    private String eventModel;
    /**
     * The list fields are null rather than empty when there are no flows of that kind, and the
     * getters return them as they are.
     */
    private ArrayList<SourceEventFlowImpl> sourceEventFlows;
    private ArrayList<SinkEventFlowImpl> sinkEventFlows;

    public EventFlowsImpl(String eventId, String eventModel) {
        this.eventId = eventId;
        this.eventModel = eventModel;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getEventModel() {
        return eventModel;
    }

    void setEventModel(String eventModel) {
        this.eventModel = eventModel;
    }

    @Override
    public List<? extends SourceEventFlow> getSourceEventFlows() {
        return sourceEventFlows;
    }

    @Override
    public List<? extends SinkEventFlow> getSinkEventFlows() {
        return sinkEventFlows;
    }

    void addEventFlow(EventFlow eventFlow) {
        // Flows of any other EventFlow class are silently ignored.
        if (eventFlow instanceof SourceEventFlowImpl) {
            addSourceEventFlow((SourceEventFlowImpl)eventFlow);
        } else if (eventFlow instanceof SinkEventFlowImpl) {
            addSinkEventFlow((SinkEventFlowImpl)eventFlow);
        }
    }

    private void addSourceEventFlow(SourceEventFlowImpl eventFlow) {
        initSourceEventFlows();
        doAddEventFlow(eventFlow, sourceEventFlows);
    }

    private void addSinkEventFlow(SinkEventFlowImpl eventFlow) {
        initSinkEventFlows();
        doAddEventFlow(eventFlow, sinkEventFlows);
    }

    private <T extends EventFlowImpl> void doAddEventFlow(T eventFlow, List<T> list) {
        // contains uses equals, so a flow equal to one already listed is not added twice.
        if (!list.contains(eventFlow)) {
            list.add(eventFlow);
        }
    }

    void removeSourceEventFlow(SourceEventFlowImpl eventFlow) {
        doRemoveEventFlow(eventFlow, sourceEventFlows);
        // Nulls the list if this removal emptied it, which keeps isEmpty accurate.
        destroySourceEventFlows();
    }

    void removeSinkEventFlow(SinkEventFlowImpl eventFlow) {
        doRemoveEventFlow(eventFlow, sinkEventFlows);
        destroySinkEventFlows();
    }

    void removeEventFlow(EventFlowImpl eventFlow) {
        if (eventFlow instanceof SourceEventFlowImpl) {
            removeSourceEventFlow((SourceEventFlowImpl)eventFlow);
        } else if (eventFlow instanceof SinkEventFlowImpl) {
            removeSinkEventFlow((SinkEventFlowImpl)eventFlow);
        }
    }

    private <T extends EventFlow> void doRemoveEventFlow(T eventFlow, List<T> list) {
        // Removing from a list that was never created is a no-op.
        if (list != null) {
            list.remove(eventFlow);
        }
    }

    @Override
    public boolean isEmpty() {
        // True only when both lists are null. The remove methods and normalizeSystemComponents
        // null a list once it empties, but removeByComponent and merge leave an emptied list in
        // place.
        return sourceEventFlows == null && sinkEventFlows == null;
    }

    EventFlowsImpl filterByComponent(String componentFullName) {
        // Result lists stay null when no flow matches; matching is exact equality on the
        // component's full name.
        EventFlowsImpl result = new EventFlowsImpl(eventId, eventModel);
        doFilterByComponent(sourceEventFlows, componentFullName, result);
        doFilterByComponent(sinkEventFlows, componentFullName, result);
        return result;
    }

    private <T extends EventFlowImpl> void doFilterByComponent(List<T> list, String componentFullName, EventFlowsImpl result) {
        if (list != null) {
            list.stream()
                    .filter(ef -> ef.getComponentFullName().equals(componentFullName))
                    .forEach(result::addEventFlow);
        }
    }

    void removeByComponent(String componentFullName) {
        doRemoveByComponent(sourceEventFlows, componentFullName);
        doRemoveByComponent(sinkEventFlows, componentFullName);
    }

    private <T extends EventFlowImpl> void doRemoveByComponent(List<T> list, String componentFullName) {
        if (list != null) {
            // Any emptied list is kept as an empty list, not nulled.
            list.removeIf(ef -> ef.getComponentFullName().equals(componentFullName));
        }
    }

    void normalizeSystemComponents(boolean show) {
        // Each list is pruned and then nulled if nothing remains. With show true nothing is
        // removed, but a list that was already empty is still nulled.
        doNormalizeSystemComponents(sourceEventFlows, show);
        destroySourceEventFlows();
        doNormalizeSystemComponents(sinkEventFlows, show);
        destroySinkEventFlows();
    }

    private void doNormalizeSystemComponents(List<? extends EventFlow> list, boolean show) {
        if (list != null) {
            // A flow is dropped only when its component is a system component and show is false.
            list.removeIf(flow -> AbstractOperation.isSystemComponent(flow.getComponentType(), flow.getComponentName()) && !show);
        }
    }

    void merge(EventFlowsImpl eventFlowsImpl) {
        // The other entry's flows are appended as they are, without the duplicate check that
        // addEventFlow applies.
        if (eventFlowsImpl.sourceEventFlows != null) {
            initSourceEventFlows();
            sourceEventFlows.addAll(eventFlowsImpl.sourceEventFlows);
        }
        if (eventFlowsImpl.sinkEventFlows != null) {
            initSinkEventFlows();
            sinkEventFlows.addAll(eventFlowsImpl.sinkEventFlows);
        }
    }

    private void initSourceEventFlows() {
        if (sourceEventFlows == null) {
            sourceEventFlows = new ArrayList<>();
        }
    }

    private void destroySourceEventFlows() {
        // Turns an empty list back into null; a null or non-empty list is left alone.
        if (sourceEventFlows != null && sourceEventFlows.isEmpty()) {
            sourceEventFlows = null;
        }
    }

    private void initSinkEventFlows() {
        if (sinkEventFlows == null) {
            sinkEventFlows = new ArrayList<>();
        }
    }

    private void destroySinkEventFlows() {
        if (sinkEventFlows != null && sinkEventFlows.isEmpty()) {
            sinkEventFlows = null;
        }
    }


    @Override
    public EventFlowsImpl clone() {
        EventFlowsImpl clone = (EventFlowsImpl)super.clone();
        // ArrayList.clone copies the list but not its elements, so the clone shares the flow
        // objects yet can add or remove independently.
        clone.sourceEventFlows = sourceEventFlows != null ? (ArrayList<SourceEventFlowImpl>)sourceEventFlows.clone() : null;
        clone.sinkEventFlows = sinkEventFlows != null ? (ArrayList<SinkEventFlowImpl>)sinkEventFlows.clone() : null;
        return clone;
    }
}
