/*
 * Routes events, requests and consumers for one fabric component along two paths: an in-process
 * LocalEventDispatcher, and the AbstractExchange once one is set and started. A raise resolves the
 * event scope, checks that the event id is bound (unless it is a system raise), coalesces the
 * datagram with component data, delivers it locally and then publishes it to the exchange when the
 * scope is not LOCAL. Consumer creation parses the filter, validates scope, name and filter, then
 * registers the consumer with the local dispatcher, then the exchange, then the consumer storage.
 * Bound event ids are kept in a set that setExchange hands to the component reference. destroy
 * unbinds, drops consumers, stops the local dispatcher and clears the exchange and reference
 * fields, so it must be the last call.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventAsyncConsumerImpl;
import com.alvitra.lib.dispatcher.EventConsumerImpl;
import com.alvitra.lib.dispatcher.EventDispatcher;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.dispatcher.RequestException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.selector.SelectorExternalDataSource;
import com.alvitra.lib.selector.SelectorInValues;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.SystemAdvisories;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.ChunkEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.StreamEvent;
import com.alvitra.sdo.event.SystemEvents;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventCache;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.EventRequestConsumer;
import com.alvitra.sef.FabricEventDispatcher;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.scheduler.Metaset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Implementation of {@link FabricEventDispatcher} interface.
 */
class FabricEventDispatcherImpl extends AbstractFabricConsumerStorage implements FabricEventDispatcher {

    /**
     * Owning component: it supplies the default event scope, the fabric address, the metaset and
     * the source data used by coalesce, and it is told about every dropped consumer.
     */
    private AbstractFabricComponent component;

    /**
     * Looked up by checkPrototypeExistence: binding a producer, and any non-system filter without
     * metacharacters, needs a registered prototype for the id.
     */
    private DatagramPrototypeCache prototypeCache;

    /**
     * Null until setExchange runs and null again after destroy; isExchangeReady treats a null or
     * unstarted exchange as not ready.
     */
    private AbstractExchange exchange;

    /**
     * In-process dispatcher, started in the constructor and stopped and cleared in destroy.
     */
    private LocalEventDispatcher localDispatcher;

    /**
     * Set only by the two-argument setExchange; while it is null, binding changes are recorded in
     * boundEventIds but are not announced to the exchange.
     */
    private ComponentReferenceImpl componentReference;

    /**
     * Event ids this component may raise; checkEventBinding refuses any non-system event whose id
     * is missing. The same set object is given to componentReference in setExchange. Writes to it
     * here happen inside synchronized methods.
     */
    private Set<String> boundEventIds = new HashSet<String>();

    /**
     * Read on every local delivery by the local event processors, so a change applies to the next
     * event; changes are also announced to the exchange.
     */
    private ExceptionStrategy exceptionStrategy = ExceptionStrategy.ABORT;

    /**
     * A filter or cache filter from a non-system caller whose text starts with any of these
     * prefixes is refused with error 6047.
     */
    private static final List<String> RESERVED_EVENT_FILTER_PREFIXES = ExtendedEventDispatcher.RESERVED_EVENT_FILTER_PREFIXES;

    /**
     * Starts without an exchange, so until setExchange is called only LOCAL-scope traffic can be
     * served.
     */
    FabricEventDispatcherImpl(AbstractFabricComponent component, DatagramPrototypeCache prototypeCache) {
        this.component = component;

        this.prototypeCache = prototypeCache;

        // Started at once so LOCAL events and LOCAL consumers work before any exchange exists.
        localDispatcher = new LocalEventDispatcher();
        localDispatcher.start();
    }

    @Override
    public void raiseAdvisory(AdvisoryEventDatagram event, EventScope eventScope)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // System advisories are refused here; they can only be raised through raiseSystemAdvisory,
        // which skips this check. Other advisories then take the normal raiseEvent path with a
        // zero time to live, so they must be bound.
        checkSystemAdvisory(event);

        raiseEvent(event, eventScope, 0);
    }

    /**
     * Check system advisory.
     * 
     * @param event the event
     * @throws FabricEventSourceException if failure occurs
     */
    private void checkSystemAdvisory(AdvisoryEventDatagram event) throws FabricEventSourceException {
        // Error 6046 is shared with checkSystemEvent; only the message differs.
        if (SystemAdvisories.isSystem(event.getEventId())) {
            throw new FabricEventSourceException(6046, "System advisory '" + event.getEventId()
                + "' cannot be raised directly.");
        }
    }

    /**
     * Raise system advisory.
     */
    void raiseSystemAdvisory(AdvisoryEventDatagram event, EventScope eventScope) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        // Skips the advisory check and the binding check by going through the system event path,
        // which passes a time to live of -1.
        raiseSystemEvent(event, eventScope);
    }

    @Override
    public void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, long timeToLive)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // A null group link makes doRaiseEvent use this dispatcher's own local dispatcher and
        // exchange.
        raiseEvent(event, eventScope, timeToLive, (FabricGroupLinkImpl) null);
    }

    /**
     * Raise event with group link.
     */
    void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, long timeToLive, FabricGroupLinkImpl groupLink)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        try {
            // System event ids are refused first, before scope or binding are looked at.
            checkSystemEvent(event);

            // INHERITED becomes the component's scope; an explicit scope wider than the
            // component's is refused. The event must also be bound, and it is coalesced with
            // component data before any delivery.
            eventScope = prepareEvent(event, eventScope, false);

            // Stream events are sent as numbered chunk events, optionally followed by the full
            // event.
            if (event instanceof StreamEvent) {
                raiseStreamEvent((StreamEvent) event, eventScope, timeToLive, groupLink);
            } else {
                doRaiseEvent(event, eventScope, timeToLive, groupLink);
            }
        } catch (IncompatibleScopeException e) {
            // IncompatibleScopeException is private to this class and never escapes it; callers
            // see a source exception with code 6044 and the same message.
            throw new FabricEventSourceException(6044, e.getMessage());
        }
    }

    /**
     * Check system event.
     */
    private void checkSystemEvent(ImmutableEventDatagram event) throws FabricEventSourceException {
        // This check runs for events, advisories and exceptions raised by applications alike,
        // because all three pass through raiseEvent.
        if (SystemEvents.isSystem(event.getEventId())) {
            throw new FabricEventSourceException(6046, "System event ["
                + event.getEventId() + "] cannot be raised directly.");
        }
    }

    /**
     * Raise stream event.
     */
    private void raiseStreamEvent(StreamEvent event, EventScope eventScope, long timeToLive,
        FabricGroupLinkImpl groupLink) throws FabricEventSourceException, FabricUnboundEventException,
        IncompatibleScopeException, FabricEventException {
        try {
            // Chunk count is ceil(data/chunk). Example: 2500 bytes with chunkSize 1000 gives 3
            // chunks; dataSize drops to 1500, 500 and -500, so the buffers are 1000, 1000 and -500
            // + 1000 = 500 bytes, 2500 in total.
            long chunkSize = event.getChunkSize();
            long dataSize = event.getBytesLength();
            String chunkEventId = event.getChunkEventId();

            // A non-positive chunk size or an empty payload produces no chunks; only the full
            // event can still be raised below.
            if (chunkSize > 0 && dataSize > 0) {
                int nChunks = (int) Math.ceil((double) dataSize / chunkSize);

                for (int iChunk = 0; iChunk < nChunks; iChunk++) {
                    // create next chunk
                    dataSize -= chunkSize;
                    // While the remaining count is still non-negative the chunk is full size; a
                    // negative remainder means the last partial chunk, whose length is the
                    // remainder plus chunkSize.
                    byte[] chunkBytes = new byte[(int) (dataSize >= 0 ? chunkSize : dataSize + chunkSize)];
                    // Nothing here tracks an offset, so the loop relies on each read continuing
                    // from where the previous one stopped.
                    event.readBytes(chunkBytes);

                    // The chunk event is built through a protected constructor with the stream's
                    // chunk event id, and its chunk numbers start at 1, not 0.
                    ChunkEvent chunkEvent = InternalUtils.createProtectedObject(ChunkEvent.class, new Class[] { String.class },
                        chunkEventId);
                    chunkEvent.setBytes(chunkBytes);
                    InternalUtils.invokeProtectedMethod(chunkEvent, "setChunkNumber", new Class[] { int.class },
                        iChunk + 1);
                    // Chunks are coalesced with component data but skip the binding check, because
                    // they never pass through prepareEvent.
                    FabricEventSourceFactoryImpl.coalesce(chunkEvent, component);

                    // raise chunk event
                    doRaiseEvent(chunkEvent, eventScope, timeToLive, groupLink);

                    // The delay also follows the last chunk, before the full event is raised.
                    if (event.getChunkDelay() > 0) {
                        Utils.sleep(event.getChunkDelay());
                    }
                }
            }
        } catch (SecurityViolationException e) {
            // A security violation keeps its own error code; any other SDO failure while reading
            // or building chunks becomes code 5002.
            throw new FabricEventSourceException(e.getErrorCode(), e);
        } catch (SDOException e) {
            throw new FabricEventSourceException(5002, e);
        }

        // raise full stream event unless skipped
        if (!event.skipFullEvent()) {
            // Consumers therefore see chunks 1..n before the full stream event, unless the event
            // asks to skip the full event.
            doRaiseEvent(event, eventScope, timeToLive, groupLink);
        }
    }

    /**
     * Raise system event internally.
     */
    void raiseSystemEvent(ImmutableEventDatagram event, EventScope eventScope) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        try {
            // isSystem true skips the binding check but still coalesces. The time to live is -1,
            // and delivery goes through this dispatcher, never a group link.
            doRaiseEvent(event, prepareEvent(event, eventScope, true), -1, (FabricGroupLinkImpl) null);
        } catch (IncompatibleScopeException e) {
            throw new FabricEventSourceException(6044, e.getMessage());
        }
    }

    @Override
    public ImmutableEventDatagram raiseRequest(RequestConsumerReference consumer, ImmutableEventDatagram request,
        long timeout) throws FabricEventSourceException, FabricUnboundEventException, FabricRequestException {
        // Application path: the request id must be bound to this component.
        return doRaiseRequest(consumer, request, timeout, false);
    }

    /**
     * Raise system request internally
     */
    ImmutableEventDatagram raiseSystemRequest(RequestConsumerReference consumer, ImmutableEventDatagram request,
        long timeout) throws FabricEventSourceException, FabricUnboundEventException, FabricRequestException {
        // System path: the binding check is skipped; the scope and exchange checks in
        // doRaiseRequest still apply.
        return doRaiseRequest(consumer, request, timeout, true);
    }

    /**
     * Raise direct request.
     * 
     * @param consumer request consumer to raise request directly
     * @param request the request
     * @param timeout maximum time to wait for reply
     * @param isSystem if true system request is raised
     * @return raised reply
     * @throws FabricUnboundEventException if request id is not bound
     * @throws FabricRequestException if request processing fails
     * @throws FabricEventSourceException if Fabric exception occurs
     */
    private ImmutableEventDatagram doRaiseRequest(RequestConsumerReference consumer, ImmutableEventDatagram request,
        long timeout, boolean isSystem) throws FabricEventSourceException, FabricUnboundEventException,
        FabricRequestException {
        try {
            // A direct request always needs a started exchange, even when the target consumer runs
            // on this node.
            if (!isExchangeReady()) {
                throw new FabricEventSourceException(6012, "Exchange is not ready.");
            }

            if (consumer == null) {
                throw new FabricEventSourceException(6041, "Request consumer not found.");
            }

            // The reference must be the RequestConsumerReferenceImpl type. prepareRequest
            // validates the component's scope against where the consumer lives, checks binding and
            // coalesces; its returned scope is not used here.
            prepareRequest((RequestConsumerReferenceImpl) consumer, request, isSystem);

            // Blocks until a reply arrives or the timeout ends, which is reported as
            // TimeoutException.
            ImmutableEventDatagram reply = exchange.raiseRequest((RequestConsumerReferenceImpl) consumer,
                request, timeout);
            
            // A reply can carry an exception object in place of a normal datagram; such replies
            // are rethrown to the caller instead of being returned.
            if (reply instanceof FabricEventSourceException) {
                throw (FabricEventSourceException) reply;
            }

            if (reply instanceof FabricRequestException) {
                throw (FabricRequestException) reply;
            }

            return reply;
        } catch (IncompatibleScopeException e) {
            throw new FabricEventSourceException(6044, e.getMessage());
        } catch (RequestException e) {
            // RequestException wraps a FabricRequestException as its cause, and that cause is
            // rethrown directly.
            throw (FabricRequestException) e.getCause();
        } catch (EventDispatcherException e) {
            // The exchange helper turns dispatcher failures into source exceptions.
            throw AbstractExchange.createSourceException(e);
        } catch (FabricException e) {
            throw new FabricEventSourceException(6011, "Raising of request ["
                + request.getEventId() + "] failed.", e);
        } catch (TimeoutException e) {
            // A reply timeout becomes code 6042, the same code the broadcast path uses.
            throw new FabricEventSourceException(6042, e); // wrap
                                                           // timeout
                                                           // exception
        }
    }

    @Override
    public AcknowledgementEvent raiseRequest(EventDatagram request, EventScope eventScope,
        RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // Broadcast path: the request goes to every matching consumer under the chosen
        // distribution strategy, and the caller waits for one reply chosen by the match strategy.
        return doRaiseRequest(request, eventScope, distributionStrategy, matchStrategy, timeout, false);
    }

    /**
     * Raise system request internally.
     */
    AcknowledgementEvent raiseSystemRequest(EventDatagram request, EventScope eventScope,
        RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // System variant: the request id and its replyTo id are not checked against bindings or
        // reserved names.
        return doRaiseRequest(request, eventScope, distributionStrategy, matchStrategy, timeout, true);
    }

    /**
     * Raise request internally.
     */
    private AcknowledgementEvent doRaiseRequest(EventDatagram request, EventScope eventScope,
        RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout,
        boolean isSystem) throws FabricEventSourceException, FabricUnboundEventException,
        FabricEventException {
        try {
            // Resolves the scope and, for non-system requests, checks binding and refuses a
            // replyTo id that is reserved, a system event or a system advisory.
            eventScope = prepareRequest(request, eventScope, isSystem);

            // LOCAL requests are handled entirely by the local dispatcher, which waits for its own
            // reply, so no exchange is needed on this path.
            if (eventScope == EventScope.LOCAL) {
                return (AcknowledgementEvent) localDispatcher.raiseRequest(request, distributionStrategy, matchStrategy,
                    timeout);
            }

            // For every other scope a started exchange is required before a reply consumer can be
            // created.
            if (!isExchangeReady()) {
                throw new FabricEventSourceException(6012, "Exchange is not ready.");
            }

            // The reply consumer uses the match strategy to pick replies; its name is made node-
            // and component-qualified.
            ExtendedEventDispatcher.ReplyConsumer replyConsumer = exchange.createReplyConsumer(request, matchStrategy);
            replyConsumer.setName(makeConsumerFullName(replyConsumer.getName()));

            // Registered before the request is sent, so a reply that comes back at once already
            // has a consumer to land in.
            addReplyConsumer(replyConsumer, eventScope);
            try {
                FabricEventSourceFactoryImpl.coalesce(request, component);
                raiseRequest(request, distributionStrategy, eventScope);
                // Zero or negative timeouts are passed to doWait as 0.
                replyConsumer.doWait(timeout > 0 ? timeout : 0);
            } catch (Exception e) {
                // Any failure while sending or waiting first removes the reply consumer so it does
                // not stay registered; an interrupt becomes code 6049 and anything else goes on to
                // the outer catch blocks.
                removeReplyConsumer(replyConsumer);
                if (e instanceof InterruptedException) {
                    throw new FabricEventSourceException(6049,
                        "Waiting of reply interrupted.");
                } else {
                    throw e;
                }
            }
            // Normal path: removed once the wait ends, whether or not a reply came.
            removeReplyConsumer(replyConsumer);

            // No reply after the wait is reported as a timeout with code 6042.
            if (replyConsumer.getReplyEvent() == null) {
                throw new FabricEventSourceException(6042, "Reply timeout expired.");
            }

            return (AcknowledgementEvent) replyConsumer.getReplyEvent();
        } catch (FabricUnboundEventException e) {
            // These three are rethrown unchanged; they must come before the general Exception
            // handler, which would otherwise wrap them as 6011.
            throw e;
        } catch (FabricEventSourceException e) {
            throw e;
        } catch (FabricEventException e) {
            throw e;
        } catch (IncompatibleScopeException e) {
            throw new FabricEventSourceException(6044, e.getMessage());
        } catch (EventException e) {
            // EventException carries the listener's FabricEventException as its cause.
            throw (FabricEventException) e.getCause();
        } catch (EventDispatcherException e) {
            // A source exception wrapped by the dispatcher is unwrapped; any other dispatcher
            // failure becomes 6011.
            if (e.getCause() instanceof FabricEventSourceException) {
                throw (FabricEventSourceException) e.getCause();
            } else {
                throw new FabricEventSourceException(6011, "Raising of request ["
                    + request.getEventId() + "] failed.", e);
            }
        } catch (Exception e) {
            // Catch-all, which also covers exceptions rethrown from the inner block, such as the
            // base Exception from addReplyConsumer.
            throw new FabricEventSourceException(6011, "Raising of request ["
                + request.getEventId() + "] failed.", e);
        }
    }

    /**
     * Add reply consumer (internally and externally).
     */
    private synchronized void addReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer, EventScope scope)
        throws Exception {
        // The exchange copy is added only when the exchange is ready, so remote replies can be
        // received; the local copy is always added.
        if (isExchangeReady()) {
            exchange.addReplyConsumer(consumer, component.getFabricAddress(), scope);
        }
        // The non-local variant registers the reply consumer with the base dispatcher without
        // putting it into localConsumers.
        localDispatcher.addReplyConsumerNonLocal(consumer);
    }

    /**
     * Remove reply consumer (internally and externally).
     */
    private synchronized void removeReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer) {
        // Tolerates null. The local copy is removed first, and an exchange failure is only logged,
        // because this runs on cleanup paths that must not throw.
        if (consumer != null) {
            localDispatcher.removeReplyConsumerNonLocal(consumer);
            try {
                if (isExchangeReady()) {
                    exchange.removeReplyConsumer(consumer);
                }
            } catch (Exception e) {
                logException(e);
                logError("Removing of reply consumer '" + consumer.getUnderlyingConsumer().getName() + "' failed.");
            }
        }
    }

    /**
     * Raise request with distribution strategy.
     */
    private void raiseRequest(EventDatagram request, RequestDistributionStrategy distributionStrategy,
        EventScope eventScope) throws Exception {
        // Only AUCTION is supported: the request is raised locally, then delivered to the exchange
        // if it is ready. Every other strategy fails with code 6048.
        switch (distributionStrategy) {
            case AUCTION:
                localDispatcher.raiseEvent(request, eventScope);
                if (isExchangeReady()) {
                    exchange.deliverEvent(request, component.getFabricAddress(), eventScope);
                }
                break;
            default:
                throw new FabricEventSourceException(6048,
                    "Request distribution strategy '" + distributionStrategy + "' is not supported.'");
        }
    }

    @Override
    public void raiseException(ExceptionEventDatagram event, EventScope eventScope)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // Exceptions take the normal event path with a zero time to live, so their ids must be
        // bound and must not be system ids.
        raiseEvent(event, eventScope, 0);
    }

    @Override
    public void raiseAcknowledgement(AcknowledgementEvent event, EventScope eventScope, long timeToLive)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        try {
            // Only the scope is checked here; unlike raiseEvent there is no system-id check.
            eventScope = checkEventScope(eventScope);
        } catch (IncompatibleScopeException e) {
            throw new FabricEventSourceException(6044, e.getMessage());
        }

        // Reply acknowledgements, with ids starting "e.reply." or "e.sys.reply.", may be raised
        // without a binding; every other acknowledgement id must be bound.
        if (!event.getEventId().startsWith("e.reply.") && !event.getEventId().startsWith("e.sys.reply.")) {
            checkEventBinding(event);
        }

        FabricEventSourceFactoryImpl.coalesce(event, component);

        // Acknowledgements never go through a group link.
        doRaiseEvent(event, eventScope, timeToLive, (FabricGroupLinkImpl) null);
    }

    /**
     * Raise event internally and externally.
     * 
     * @param event the event
     * @param eventScope event scope
     * @param timeToLive time to live
     * @param groupLink owner group link or null
     */
    private void doRaiseEvent(ImmutableEventDatagram event, EventScope eventScope, long timeToLive,
        FabricGroupLinkImpl groupLink) throws FabricEventSourceException, FabricUnboundEventException,
        FabricEventException {
        // Local delivery always comes first, through the group link's local dispatcher when a link
        // is given.
        try {
            (groupLink != null ? groupLink.localDispatcher : localDispatcher).raiseEvent(event, eventScope);

            // LOCAL events, and any event raised while the exchange is not ready, stay on this
            // node; otherwise the group, or else the exchange, publishes the event with this
            // component's address.
            if (eventScope != EventScope.LOCAL && isExchangeReady()) {
                ((ExchangeEventPublisher) (groupLink != null ? groupLink.group : exchange)).raiseEvent(event,
                    component.getFabricAddress(), eventScope);
            }
        } catch (EventException e) {
            // A listener's FabricEventException comes back as the cause of EventException and is
            // rethrown as-is.
            throw (FabricEventException) e.getCause();
        } catch (EventDispatcherException e) {
            // Local dispatcher failures map to 6016; other fabric failures to 6011.
            throw new FabricEventSourceException(6016,
                "Raising of event [" + event.getEventId() + "] failed.", e);
        } catch (FabricException e) {
            throw new FabricEventSourceException(6011, "Raising of event ["
                + event.getEventId() + "] failed.", e);
        }
    }

    @Override
    public void acknowledgeEvent(EventDatagram event, boolean withSourceData, AcknowledgeAction action,
        String recipientId, EventScope eventScope, long timeToLive) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        AcknowledgementEvent ackEvent;

        try {
            // The acknowledgement is derived from the original event. With withSourceData the
            // event's source data is copied into it; the action and recipient id are then set.
            ackEvent = EventDatagramFactory.getInstance().createAcknowledgement(event);
            if (withSourceData) {
                FabricEventSourceFactoryImpl.setSourceData(event, ackEvent);
            }
            ackEvent.setAction(action);
            ackEvent.setRecipientID(recipientId);
        } catch (Exception e) {
            // A source exception from the factory or setters passes through; anything else becomes
            // code 6050.
            if (e instanceof FabricEventSourceException) {
                throw (FabricEventSourceException) e;
            } else {
                throw new FabricEventSourceException(6050, e);
            }
        }

        // Raised through raiseAcknowledgement, so reply ids skip the binding check and all other
        // ids must be bound.
        raiseAcknowledgement(ackEvent, eventScope, timeToLive);
    }

    @Override
    public void acknowledgeException(ExceptionEventDatagram event, AcknowledgeAction action, String recipientId,
        EventScope eventScope, long timeToLive) throws FabricEventSourceException, FabricUnboundEventException,
        FabricEventException {
        AcknowledgementEvent ackEvent;

        try {
            // Same as acknowledgeEvent, but the source data is never copied.
            ackEvent = EventDatagramFactory.getInstance().createAcknowledgement(event);
            ackEvent.setAction(action);
            ackEvent.setRecipientID(recipientId);
        } catch (Exception e) {
            if (e instanceof FabricEventSourceException) {
                throw (FabricEventSourceException) e;
            } else {
                throw new FabricEventSourceException(6050, e);
            }
        }

        raiseAcknowledgement(ackEvent, eventScope, timeToLive);
    }

    @Override
    public void acknowledgeAndForward(EventDatagram event, boolean withSourceData, AcknowledgeAction action,
        String recipientId, long timeToLive) throws FabricEventSourceException {
    }

    @Override
    public void acknowledgeAndForward(EventDatagram event, AcknowledgementEvent acknowledgementEvent,
        boolean withSourceData, AcknowledgeAction action, String recipientId, long timeToLive)
        throws FabricEventSourceException {
    }

    @Override
    public EventConsumer createEventConsumer(String consumerName, FabricEventListener listener, String eventFilter,
        String eventSelector, EventScope eventScope, boolean noLocal) throws FabricEventDispatcherException {
        // A null group link keeps the consumer in this dispatcher's own storage and local
        // dispatcher.
        return createEventConsumer(consumerName, listener, eventFilter, eventSelector, eventScope, noLocal,
            (FabricGroupLinkImpl) null);
    }

    /**
     * Create event consumer for group link.
     */
    FabricEventDirectConsumerImpl createEventConsumer(String consumerName, FabricEventListener listener,
        String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal, FabricGroupLinkImpl groupLink)
        throws FabricEventDispatcherException {
        // Application consumer: neither system nor hidden, so the name and filter must avoid
        // reserved prefixes and exact filter ids need prototypes.
        return doCreateEventConsumer(consumerName, listener, eventFilter, eventSelector, eventScope, noLocal, false,
            false, groupLink);
    }

    /**
     * Create system event consumer.
     * 
     * @param consumerName the consumer name (must be valid system name)
     * @param listener the listener
     * @param eventFilter the event filter
     * @param eventSelector the selector
     * @param eventScope the event scope
     * @param noLocal no-local flag
     * @return created consumer
     * @throws FabricEventDispatcherException if consumer creation fails
     */
    FabricEventDirectConsumerImpl createSystemEventConsumer(String consumerName, FabricEventListener listener,
        String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal)
        throws FabricEventDispatcherException {
            // System, but visible.
            return createSystemEventConsumer(consumerName, listener, eventFilter, eventSelector, eventScope, noLocal, false);
    }
    
    /**
     * Create hidden event consumer.
     */
    EventConsumer createHiddenEventConsumer(String consumerName, FabricEventListener listener,
        String eventFilter, String eventSelector) throws FabricEventDispatcherException {
        // Hidden consumers always have OBSERVABLE scope and noLocal true, so they are never
        // registered with the local dispatcher and only receive what the exchange sends them.
        return createSystemEventConsumer(consumerName, listener, eventFilter, eventSelector, EventScope.OBSERVABLE, true,
            true);
    }

    private FabricEventDirectConsumerImpl createSystemEventConsumer(String consumerName, FabricEventListener listener,
        String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal, boolean isHidden)
        throws FabricEventDispatcherException {
        // The name is turned into a system name first. isSystem then skips the reserved-name,
        // reserved-prefix and prototype checks, and system consumers never belong to a group link.
        return doCreateEventConsumer(getSystemName(consumerName), listener, eventFilter, eventSelector, eventScope, noLocal,
            true, isHidden, null);
    }
    
    /**
     * Create direct event consumer. The local consumer is added before the external one.
     */
    private synchronized FabricEventDirectConsumerImpl doCreateEventConsumer(String consumerName,
        FabricEventListener listener, String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal,
        boolean isSystem, boolean isHidden, FabricGroupLinkImpl groupLink) throws FabricEventDispatcherException {
        // Parsing comes first, so a malformed filter fails with code 6057 before any scope or name
        // check.
        CompositeFilter filter = createCompositeFilter(eventFilter);
        // Resolves INHERITED, requires a ready exchange for non-LOCAL scopes, refuses LOCAL
        // together with noLocal, and checks that the name is valid and not taken in the target
        // storage.
        eventScope = checkConsumerParameters(consumerName, filter, eventScope, noLocal, isSystem, groupLink);

        FabricEventDirectConsumerImpl consumer = new FabricEventDirectConsumerImpl(consumerName, filter, eventSelector,
            listener, eventScope, noLocal, this, groupLink);
        try {
            // noLocal consumers are not registered with the local dispatcher, so local deliveries
            // from this component never reach them.
            if (!noLocal) {
                (groupLink != null ? groupLink.localDispatcher : localDispatcher).addDirectConsumer(
                    consumer.underlyingConsumer, eventScope, isSystem);
            }

            // Exchange readiness was already confirmed by checkConsumerParameters for every
            // non-LOCAL scope.
            if (eventScope != EventScope.LOCAL) {
                exchange.addDirectConsumer(consumer, component.getFabricAddress(), eventScope, noLocal, isSystem,
                    isHidden, groupLink);
            }

            (groupLink != null ? groupLink : this).addDirectConsumer(consumerName, consumer);
        } catch (Exception e) {
            // Any registration failure is reported as code 6011 with the cause attached.
            throw new FabricEventDispatcherException(6011, "Creation of consumer '" + consumerName
                + "' failed.", e);
        }

        // Logs the underlying consumer's name, which may differ from the name that was passed in.
        logDebug("Direct consumer '" + consumer.underlyingConsumer.getName() + "' created.");

        return consumer;
    }

    @Override
    public synchronized void dropEventConsumer(String consumerName) throws FabricEventDispatcherException {
        // Drops from this dispatcher's own storage, not from a group link.
        dropEventConsumer(consumerName, (FabricGroupLinkImpl) null);
    }

    /**
     * Drop event consumer (synchronize whole method).
     */
    synchronized AbstractFabricConsumer dropEventConsumer(String consumerName, FabricGroupLinkImpl groupLink)
        throws FabricEventDispatcherException {
        // Uses isSystem false, so a reserved name is refused and system consumers cannot be
        // dropped here.
        checkConsumerName(consumerName, false);

        // Returns null when no direct consumer has that name, and then nothing else happens.
        FabricEventDirectConsumerImpl droppedConsumer = (groupLink != null ? groupLink : this)
            .removeDirectConsumer(consumerName);
        if (droppedConsumer != null) {
            // The storage entry is removed before the local and exchange registrations are torn
            // down.
            dropConsumer(droppedConsumer, groupLink);
        }
        return droppedConsumer;
    }

    @Override
    public EventAsyncConsumer createEventAsyncConsumer(String consumerName, FabricEventListener listener,
        String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal)
        throws FabricEventDispatcherException {
        // A null group link keeps the consumer in this dispatcher.
        return createEventAsyncConsumer(consumerName, listener, eventFilter, eventSelector, eventScope, noLocal,
            (FabricGroupLinkImpl) null);
    }

    /**
     * Create async event consumer for group link.
     */
    FabricEventAsyncConsumerImpl createEventAsyncConsumer(String consumerName, FabricEventListener listener,
        String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal, FabricGroupLinkImpl groupLink)
        throws FabricEventDispatcherException {
        // Application async consumer: neither system nor hidden.
        return doCreateEventAsyncConsumer(consumerName, listener, eventFilter, eventSelector, eventScope, noLocal, false,
            false, groupLink);
    }

    /**
     * Create system asynchronous event consumer.
     * 
     * @param consumerName the consumer name
     * @param listener the listener
     * @param eventFilter the event filter
     * @param eventSelector the selector
     * @param eventScope the event scope
     * @param noLocal no-local flag
     * @return created consumer
     * @throws FabricEventDispatcherException if consumer creation fails
     */
    FabricEventAsyncConsumerImpl createSystemEventAsyncConsumer(String consumerName, FabricEventListener listener,
        String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal)
        throws FabricEventDispatcherException {
            // System, but visible.
            return createSystemEventAsyncConsumer(consumerName, listener, eventFilter, eventSelector, eventScope, noLocal, false);
    }
    
    /**
     * Create hidden asynchronous event consumer.
     */
    EventAsyncConsumer createHiddenEventAsyncConsumer(String consumerName, FabricEventListener listener,
        String eventFilter, String eventSelector) throws FabricEventDispatcherException {
        // Hidden: OBSERVABLE scope and noLocal true, so only the exchange feeds it.
        return createSystemEventAsyncConsumer(consumerName, listener, eventFilter, eventSelector, EventScope.OBSERVABLE,
            true, true);
    }

    private FabricEventAsyncConsumerImpl createSystemEventAsyncConsumer(String consumerName,
        FabricEventListener listener, String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal,
        boolean isHidden) throws FabricEventDispatcherException {
        // System name, system checks skipped, and never part of a group link.
        return doCreateEventAsyncConsumer(getSystemName(consumerName), listener, eventFilter, eventSelector, eventScope,
            noLocal, true, isHidden, null);
    }

    /**
     * Create async event consumer. The local consumer is added before the external one.
     */
    private synchronized FabricEventAsyncConsumerImpl doCreateEventAsyncConsumer(String consumerName,
        FabricEventListener listener, String eventFilter, String eventSelector, EventScope eventScope,
        boolean noLocal, boolean isSystem, boolean isHidden, FabricGroupLinkImpl groupLink) throws FabricEventDispatcherException {
        // Same order as the direct case: parse, validate, build, then register locally, with the
        // exchange, and in storage.
        CompositeFilter filter = createCompositeFilter(eventFilter);
        eventScope = checkConsumerParameters(consumerName, filter, eventScope, noLocal, isSystem, groupLink);

        FabricEventAsyncConsumerImpl consumer = new FabricEventAsyncConsumerImpl(consumerName, filter, eventSelector,
            listener, eventScope, noLocal, this, groupLink);
        try {
            // noLocal async consumers are left out of the local dispatcher.
            if (!noLocal) {
                (groupLink != null ? groupLink.localDispatcher : localDispatcher).addAsyncConsumer(
                    consumer.underlyingConsumer, eventScope, isSystem);
            }

            // Exchange readiness was checked earlier for non-LOCAL scopes.
            if (eventScope != EventScope.LOCAL) {
                exchange.addAsyncConsumer(consumer, component.getFabricAddress(), eventScope, noLocal, isSystem,
                    isHidden, groupLink);
            }

            (groupLink != null ? groupLink : this).addAsyncConsumer(consumerName, consumer);
        } catch (Exception e) {
            // Registration failures become code 6011.
            throw new FabricEventDispatcherException(6011, "Creation of async consumer '"
                + consumerName + "' failed.", e);
        }

        logDebug("Async consumer '" + consumer.underlyingConsumer.getName() + "' created.");

        return consumer;
    }

    @Override
    public synchronized void dropEventAsyncConsumer(String consumerName) throws FabricEventDispatcherException {
        // The fixed 30000 timeout is what dropConsumer passes to stopDelayed on the underlying
        // consumer.
        dropEventAsyncConsumer(consumerName, 30000, (FabricGroupLinkImpl) null);
    }

    /**
     * Drop async event consumer (synchronize whole method).
     */
    synchronized AbstractFabricConsumer dropEventAsyncConsumer(String consumerName, long timeout,
        FabricGroupLinkImpl groupLink) throws FabricEventDispatcherException {
        // Reserved names are refused, so system async consumers cannot be dropped here.
        checkConsumerName(consumerName, false);

        FabricEventAsyncConsumerImpl droppedConsumer = (groupLink != null ? groupLink : this)
            .removeAsyncConsumer(consumerName);
        if (droppedConsumer != null) {
            // A missing name returns null and does nothing else.
            dropConsumer(droppedConsumer, timeout, groupLink);
        }
        return droppedConsumer;
    }

    @Override
    public EventRequestConsumer createRequestConsumer(String consumerName, FabricRequestListener listener,
        EventScope eventScope) throws FabricEventDispatcherException {
        // Application request consumer, not tied to an accessor session.
        return doCreateRequestConsumer(consumerName, listener, eventScope, false, false);
    }

    /**
     * Create system request consumer internally.
     */
    FabricEventRequestConsumerImpl createSystemRequestConsumer(String consumerName, FabricRequestListener listener,
        EventScope eventScope) throws FabricEventDispatcherException {
        // System request consumer that is not for an accessor.
        return createSystemRequestConsumer(consumerName, listener, eventScope, false);
    }

    FabricEventRequestConsumerImpl createSystemRequestConsumer(String consumerName, FabricRequestListener listener,
        EventScope eventScope, boolean forAccessor) throws FabricEventDispatcherException {
        // forAccessor is passed to the exchange as the accessor-session flag.
        return doCreateRequestConsumer(getSystemName(consumerName), listener, eventScope, true, forAccessor);
    }

    /**
     * Create request consumer.
     */
    synchronized FabricEventRequestConsumerImpl doCreateRequestConsumer(
        String consumerName, FabricRequestListener listener, EventScope eventScope, boolean isSystem, boolean isAccessorSession)
        throws FabricEventDispatcherException {
        // Resolves INHERITED and checks the exchange only for non-LOCAL scopes; LOCAL is then
        // refused explicitly below.
        eventScope = checkEventScopeAndExchange(eventScope);
        // Request consumers are registered only with the exchange, never with the local
        // dispatcher, so LOCAL scope is refused with code 6017.
        if (eventScope == EventScope.LOCAL) {
            throw new FabricEventDispatcherException(6017,
                "Request consumer cannot have 'LOCAL' event scope.");
        }

        // The name must be valid and unused in this dispatcher's storage; request consumers never
        // belong to a group link.
        checkConsumerName(consumerName, isSystem, (FabricGroupLinkImpl) null);

        FabricEventRequestConsumerImpl consumer = new FabricEventRequestConsumerImpl(consumerName, listener, eventScope,
            this);

        try {
            // Registered with the exchange first, so a failure there leaves nothing in local
            // storage.
            exchange.addRequestConsumer(consumer, component.getFabricAddress(), eventScope, isAccessorSession);

            addRequestConsumer(consumerName, consumer);
        } catch (Exception e) {
            throw new FabricEventDispatcherException(6011, "Creation of request consumer '"
                + consumerName + "' failed.", e);
        }

        logDebug("Request consumer '" + consumer.underlyingConsumer.getName() + "' created.");

        return consumer;
    }

    @Override
    public synchronized void dropRequestConsumer(String consumerName) throws FabricEventDispatcherException {
        checkConsumerName(consumerName, false);

        // Returns null when no request consumer has that name, and then nothing is dropped.
        FabricEventRequestConsumerImpl droppedConsumer = removeRequestConsumer(consumerName);
        if (droppedConsumer != null) {
            dropConsumer(droppedConsumer);
        }
    }

    @Override
    public void dropConsumer(String consumerName) throws FabricEventDispatcherException {
        // Drops by name across the kinds handled by doDropConsumer, with a 30000 timeout for async
        // consumers.
        doDropConsumer(consumerName, 30000, false);
    }

    /**
     * Drop system consumer with specified name.
     */
    AbstractFabricConsumer dropSystemConsumer(String consumerName) {
        try {
            // The name is turned into a system name, and errors are swallowed: failure and "not
            // found" both return null.
            return doDropConsumer(getSystemName(consumerName), 30000, true);
        } catch (FabricEventDispatcherException e) {
            return null;
        }
    }

    /**
     * Drop specified consumer (synchronize whole method).
     */
    synchronized AbstractFabricConsumer doDropConsumer(String consumerName, long timeout,
        boolean isSystem) throws FabricEventDispatcherException {
        // Validates the name, then looks for a direct, an async and a request consumer, in that
        // order; the first match is dropped. Receivers are not searched.
        checkConsumerName(consumerName, isSystem);

        AbstractFabricConsumer droppedConsumer = removeDirectConsumer(consumerName);
        if (droppedConsumer != null) {
            dropConsumer((FabricEventDirectConsumerImpl) droppedConsumer);
        } else if ((droppedConsumer = removeAsyncConsumer(consumerName)) != null) {
            dropConsumer((FabricEventAsyncConsumerImpl) droppedConsumer, timeout);
        } else if ((droppedConsumer = removeRequestConsumer(consumerName)) != null) {
            dropConsumer((FabricEventRequestConsumerImpl) droppedConsumer);
        }
        return droppedConsumer;
    }

    @Override
    public EventReceiver createEventReceiver(String receiverName, String eventFilter, String eventSelector,
        EventScope eventScope, boolean noLocal) throws FabricEventDispatcherException {
        // A null group link keeps the receiver in this dispatcher.
        return createEventReceiver(receiverName, eventFilter, eventSelector, eventScope, noLocal,
            (FabricGroupLinkImpl) null);
    }

    /**
     * Create receiver for group link.
     */
    FabricEventReceiverImpl createEventReceiver(String receiverName, String eventFilter, String eventSelector,
        EventScope eventScope, boolean noLocal, FabricGroupLinkImpl groupLink) throws FabricEventDispatcherException {
        // Application receiver: reserved names and prefixes are refused.
        return doCreateEventReceiver(receiverName, eventFilter, eventSelector, eventScope, noLocal, false, groupLink);
    }

    /**
     * Create system receiver.
     * 
     * @param receiverName the receiver name
     * @param eventFilter the filter
     * @param eventSelector the selector
     * @param eventScope the event scope
     * @param noLocal no-local flag
     * @return created consumer
     * @throws FabricEventDispatcherException if consumer creation fails
     */
    FabricEventReceiverImpl createSystemEventReceiver(String receiverName, String eventFilter, String eventSelector,
        EventScope eventScope, boolean noLocal) throws FabricEventDispatcherException {
        // The receiver name is used as given here; only isSystem is set.
        return doCreateEventReceiver(receiverName, eventFilter, eventSelector, eventScope, noLocal, true,
            (FabricGroupLinkImpl) null);
    }

    /**
     * Create event receiver. The local consumer is added before the external one.
     */
    private synchronized FabricEventReceiverImpl doCreateEventReceiver(String receiverName, String eventFilter,
        String eventSelector, EventScope eventScope, boolean noLocal, boolean isSystem, FabricGroupLinkImpl groupLink)
        throws FabricEventDispatcherException {
        // Same validation and registration order as for consumers.
        CompositeFilter filter = createCompositeFilter(eventFilter);
        eventScope = checkConsumerParameters(receiverName, filter, eventScope, noLocal, isSystem, groupLink);

        FabricEventReceiverImpl receiver = new FabricEventReceiverImpl(receiverName, filter, eventSelector, eventScope,
            noLocal, this, groupLink);
        try {
            // A receiver is registered with the local dispatcher as an async consumer, so incoming
            // events are queued for it.
            if (!noLocal) {
                (groupLink != null ? groupLink.localDispatcher : localDispatcher).addAsyncConsumer(receiver.underlyingConsumer, eventScope,
                    isSystem);
            }

            if (eventScope != EventScope.LOCAL) {
                // Exchange readiness was already confirmed for non-LOCAL scopes.
                exchange.addReceiver(receiver, component.getFabricAddress(), eventScope, noLocal, isSystem, groupLink);
            }

            (groupLink != null ? groupLink : this).addReceiver(receiverName, receiver);
        } catch (Exception e) {
            // Registration failures become code 6011.
            throw new FabricEventDispatcherException(6011, "Creation of receiver '"
                + receiverName + "' failed.", e);
        }

        logDebug("Receiver '" + receiver.underlyingConsumer.getName() + "' created.");

        return receiver;
    }

    @Override
    public void dropEventReceiver(String receiverName) throws FabricEventDispatcherException {
        // A null group link looks in this dispatcher's own storage.
        dropEventReceiver(receiverName, (FabricGroupLinkImpl) null);
    }

    /**
     * Drop event receiver.
     */
    AbstractFabricConsumer dropEventReceiver(String receiverName, FabricGroupLinkImpl groupLink)
        throws FabricEventDispatcherException {
        // Application path: reserved names are refused.
        return doDropEventReceiver(receiverName, false, groupLink);
    }

    /**
     * Drop system event receiver.
     */
    AbstractFabricConsumer dropSystemEventReceiver(String receiverName) {
        try {
            // System path: the name is turned into a system name, and failures return null.
            return doDropEventReceiver(getSystemName(receiverName), true, (FabricGroupLinkImpl) null);
        } catch (FabricEventDispatcherException e) {
            return null;
        }
    }

    /**
     * Drop receiver (synchronize whole method).
     */
    synchronized AbstractFabricConsumer doDropEventReceiver(String receiverName, boolean isSystem, FabricGroupLinkImpl groupLink)
        throws FabricEventDispatcherException {
        // System names skip the reserved-name check.
        checkConsumerName(receiverName, isSystem);

        // Returns null when no receiver has that name in the chosen storage.
        FabricEventReceiverImpl droppedConsumer = (groupLink != null ? groupLink : this).removeReceiver(receiverName);
        if (droppedConsumer != null) {
            dropReceiver(droppedConsumer, groupLink);
        }
        return droppedConsumer;
    }

    @Override
    public void addEventCache(String eventFilter, int maxSize, CacheThresholdAction thresholdAction)
        throws FabricEventDispatcherException {
        // Event caches live only on the exchange, so a started exchange is always required,
        // whatever the scope.
        checkExchange();

        // A single simple filter, not a composite one; a format error fails with code 6057.
        Filter filter = createSimpleFilter(eventFilter);

        // Reserved prefixes are refused here, with no system exemption.
        checkEventId(filter.toString(), RESERVED_EVENT_FILTER_PREFIXES);

        try {
            exchange.addEventCache(filter, maxSize, thresholdAction, component.getFabricAddress());
        } catch (ExchangeException e) {
            // An exchange error keeps its own code; a dispatcher error becomes 6007; anything else
            // becomes 6011.
            throw new FabricEventDispatcherException(e.getErrorCode(), e);
        } catch (EventDispatcherException e) {
            throw new FabricEventDispatcherException(6007, e);
        } catch (Exception e) {
            throw new FabricEventDispatcherException(6011,
                "Adding event cache with filter '" + eventFilter + "' failed.", e);
        }

        logDebug("Event cache '" + eventFilter + "' added.");
    }

    @Override
    public void removeEventCache(String eventFilter) {
        // Does nothing when the exchange is not ready; the filter string is passed unparsed.
        if (isExchangeReady()) {
            exchange.removeEventCache(eventFilter);

            logDebug("Event cache '" + eventFilter + "' removed.");
        }
    }

    @Override
    public EventCache getEventCache(String eventFilter) {
        // Returns null while no exchange is ready.
        return isExchangeReady() ? exchange.getEventCache(eventFilter) : null;
    }

    @Override
    public void bindProducerFor(String eventId) throws FabricEventDispatcherException {
        // Application binding: reserved, system-event and system-advisory ids are refused.
        doBindProducerFor(eventId, false);
    }

    /**
     * Bind system producer for specified event id.
     * 
     * @param eventId the event id
     * @throws FabricEventDispatcherException if producer binding fails
     */
    void bindProducerForSystem(String eventId) throws FabricEventDispatcherException {
        // System binding: the reserved-id check is skipped, but uniqueness and prototype existence
        // still apply.
        doBindProducerFor(eventId, true);
    }

    /**
     * Bind producer for specified event id.
     */
    private synchronized void doBindProducerFor(String eventId, boolean isSystem)
        throws FabricEventDispatcherException {
        // Code 6047 covers all three reserved categories.
        if (!isSystem && (ReservedSubjects.isReserved(eventId) || SystemEvents.isSystem(eventId) ||
            SystemAdvisories.isSystem(eventId))) {
            throw new FabricEventDispatcherException(6047, "Event id [" + eventId
                + "] reserved for system purposes.");
        }

        // Binding an id twice fails with code 6063, even for system callers.
        checkEventIdUniqueness(eventId);
        // An id cannot be bound unless a prototype for it exists; chunk ids need their stream's
        // prototype.
        checkPrototypeExistence(eventId);

        // With a ready exchange and a component reference, the binding is announced as
        // PRODUCER_BOUND and is not added to the set directly here. Otherwise it is only recorded
        // locally, and setExchange later hands the set to the reference.
        if (isExchangeReady() && componentReference != null) {
            exchange.changeComponent(componentReference, ModeratorAdvisoryType.PRODUCER_BOUND, eventId);
        } else {
            boundEventIds.add(eventId);
        }
    }
    
    /**
     * Check event id uniqueness.
     * 
     * @param eventId the event id
     * @throws FabricEventDispatcherException if event id already bound
     */
    void checkEventIdUniqueness(String eventId) throws FabricEventDispatcherException {
        // Checks only the local set, so it relies on the set shared with the component reference.
        if (boundEventIds.contains(eventId)) {
            throw new FabricEventDispatcherException(6063, "Event id [" + eventId
                + "] already bound.");
        }
    }

    /**
     * Unbind producer from specified event id.
     */
    @Override
    public synchronized void unbindProducerFor(String eventId) {
        // The id is removed first. Only if it was present and an exchange with a reference is
        // ready is the unbinding announced; otherwise the removal stays local.
        if (boundEventIds.remove(eventId) && isExchangeReady() && componentReference != null) {
            doUnbindProducerFor(eventId);
        }
    }

    /**
     * Unbind all producers (destroy).
     */
    private synchronized void unbindProducers() {
        // Without a ready exchange nothing is announced. A copy of the set is iterated so that
        // changes to the shared set during unbinding cannot break the loop; the ids are not
        // removed from the set here.
        if (isExchangeReady() && componentReference != null) {
            for (String eventId : new ArrayList<String>(boundEventIds)) {
                doUnbindProducerFor(eventId);
            }
        }
    }

    /**
     * Unbind producer from specified event id.
     */
    private void doUnbindProducerFor(String eventId) {
        // Announces the unbinding to the exchange only; callers decide whether the id leaves
        // boundEventIds.
        exchange.changeComponent(componentReference, ModeratorAdvisoryType.PRODUCER_UNBOUND, eventId);
    }

    @Override
    public boolean hasBoundEventIds() {
        // Reads the set without taking the lock.
        return !boundEventIds.isEmpty();
    }

    @Override
    public boolean isBoundEventId(String eventId) {
        return boundEventIds.contains(eventId);
    }

    @Override
    public List<String> listBoundEventIds() {
        // Returns a copy, so changes by the caller do not touch the bound set.
        return new ArrayList<String>(boundEventIds);
    }

    @Override
    public ExceptionStrategy getExceptionStrategy() {
        return exceptionStrategy;
    }

    @Override
    public synchronized void setExceptionStrategy(ExceptionStrategy exceptionStrategy) {
        // Only a real change is stored and announced; setting the same strategy again does
        // nothing.
        if (this.exceptionStrategy != exceptionStrategy) {
            this.exceptionStrategy = exceptionStrategy;

            if (isExchangeReady() && componentReference != null) {
                // The change reaches the exchange only when it is ready and a component reference
                // exists; local processors see the new value either way.
                exchange.changeComponent(componentReference, ModeratorAdvisoryType.COMPONENT_CHANGED, exceptionStrategy);
            }
        }
    }

    /**
     * Set component's exchange.
     */
    void setExchange(AbstractExchange exchange) {
        // Replaces only the exchange; the component reference and bound ids stay as they are.
        this.exchange = exchange;
    }

    synchronized void setExchange(AbstractExchange exchange, ComponentReferenceImpl componentReference) {
        this.exchange = exchange;
        this.componentReference = componentReference;

        // From here on the component reference holds the same set object that this dispatcher
        // reads and writes.
        componentReference.setBoundEventIds(boundEventIds);
    }

    /**
     * Destroy event dispatcher.
     */
    synchronized void destroy(long timeout) {
        // Producers are unbound first, while the exchange and reference are still set, so the
        // unbinding can be announced.
        unbindProducers();

        // Consumers are dropped next; async consumers get the given timeout to finish.
        destroyConsumers(timeout);

        localDispatcher.stop();

        // After these fields are cleared, any method that uses the local dispatcher can no longer
        // be called.
        localDispatcher = null;
        exchange = null;
        componentReference = null;
    }

    /**
     * Raise actionable event.
     */
    void raiseActionableEvent(ImmutableEventDatagram event, long timeToLive) throws FabricEventSourceException,
        FabricEventException {
        try {
            // Actionable events skip the scope and binding checks: they are coalesced and
            // delivered only inside this process.
            FabricEventSourceFactoryImpl.coalesce(event, component);

            // The one-argument raiseEvent delivers to every consumer of the local dispatcher,
            // whatever its scope.
            localDispatcher.raiseEvent(event);
        } catch (EventDispatcherException e) {
            throw new FabricEventSourceException(6016, "Raising of actionable event ["
                + event.getEventId() + "] failed.", e);
        } catch (EventException e) {
            // A listener's FabricEventException is unwrapped from EventException.
            throw (FabricEventException) e.getCause();
        }
    }

    /**
     * Raise actionable request.
     */
    AcknowledgementEvent raiseActionableRequest(EventDatagram request,
        RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout)
        throws FabricEventSourceException, FabricEventException {
        try {
            // Local only; any failure other than a listener exception becomes code 6016.
            return (AcknowledgementEvent) localDispatcher.raiseRequest(request, distributionStrategy, matchStrategy,
                timeout);
        } catch (EventException e) {
            throw (FabricEventException) e.getCause();
        } catch (Exception e) {
            throw new FabricEventSourceException(6016, "Raising of actionable request ["
                + request.getEventId() + "] failed.", e);
        }
    }

    /**
     * Create direct actionable consumer.
     */
    synchronized FabricEventDirectConsumerImpl createActionableConsumer(String consumerName,
        FabricEventListener listener, String eventFilter, String eventSelector) throws FabricEventDispatcherException {
        // Parsed first, then the name is checked as an application name, so reserved names are
        // refused.
        CompositeFilter filter = createCompositeFilter(eventFilter);
        checkConsumerName(consumerName);
        // Exactly one filter is allowed; ids starting "e.action." skip the reserved-prefix and
        // prototype checks.
        checkActionableEventFilter(filter);

        // Always LOCAL scope, never noLocal, and never part of a group link.
        FabricEventDirectConsumerImpl result = new FabricEventDirectConsumerImpl(consumerName, filter, eventSelector,
            listener, EventScope.LOCAL, false, this, null);
        // The inherited two-argument add, with isSystem true, does not enter localConsumers, so
        // non-LOCAL raises, which deliver only to localConsumers, never reach this consumer.
        localDispatcher.addDirectConsumer(result.underlyingConsumer, true);
        // Stored with the other direct consumers, so the ordinary drop methods can find it by
        // name.
        addDirectConsumer(consumerName, result);

        return result;
    }

    /**
     * Create async actionable consumer.
     */
    synchronized FabricEventAsyncConsumerImpl createActionableAsyncConsumer(String consumerName,
        FabricEventListener listener, String eventFilter, String eventSelector) throws FabricEventDispatcherException {
        // Same rules as createActionableConsumer: one filter, with an "e.action." exemption.
        CompositeFilter filter = createCompositeFilter(eventFilter);
        checkConsumerName(consumerName);
        checkActionableEventFilter(filter);

        FabricEventAsyncConsumerImpl result = new FabricEventAsyncConsumerImpl(consumerName, filter, eventSelector,
            listener, EventScope.LOCAL, false, this, null);
        // Also kept out of localConsumers, so it is fed only by LOCAL-scope and actionable raises.
        localDispatcher.addAsyncConsumer(result.underlyingConsumer, true);
        addAsyncConsumer(consumerName, result);

        return result;
    }

    /**
     * Make full component name.
     */
    String makeComponentFullName() {
        // Before an exchange is set the node name passed is null.
        return ModeratorUtils.makeComponentFullName(exchange != null ? exchange.getNode().getName() : null, component);
    }

    /**
     * Make full consumer name.
     */
    String makeConsumerFullName(String consumerName) {
        // The node name is null until an exchange is set, so a name made earlier can differ from
        // one made afterwards.
        return ModeratorUtils.makeConsumerFullName(exchange != null ? exchange.getNode().getName() : null, component,
            consumerName);
    }

    /* (non-Javadoc)
     * @see com.alvitra.sef.dispatcher.AbstractFabricConsumerStorage#dropConsumer(com.alvitra.sef.dispatcher.FabricEventDirectConsumerImpl)
     */
    @Override
    void dropConsumer(FabricEventDirectConsumerImpl consumer) {
        // Storage callback without a group link.
        dropConsumer(consumer, (FabricGroupLinkImpl) null);
    }

    /**
     * Drop direct consumer.
     */
    synchronized void dropConsumer(FabricEventDirectConsumerImpl consumer, FabricGroupLinkImpl groupLink) {
        // Tolerates null. The consumer's scope decides whether it also leaves localConsumers, and
        // exchange removal happens only for non-LOCAL consumers while the exchange is ready.
        if (consumer != null) {
            (groupLink != null ? groupLink.localDispatcher : localDispatcher).dropConsumer(consumer.underlyingConsumer,
                consumer.eventScope);
            if (consumer.getEventScope() != EventScope.LOCAL && isExchangeReady()) {
                exchange.removeDirectConsumer(consumer, groupLink);
            }
            // The component is told of every dropped direct consumer.
            component.onConsumerRemoved(consumer);

            (groupLink != null ? groupLink : this).logDebug("Direct consumer '"
                + consumer.underlyingConsumer.getName() + "' removed.");
        }
    }

    /* (non-Javadoc)
     * @see com.alvitra.sef.dispatcher.AbstractFabricConsumerStorage#dropConsumer(com.alvitra.sef.dispatcher.FabricEventAsyncConsumerImpl, long)
     */
    @Override
    void dropConsumer(FabricEventAsyncConsumerImpl consumer, long timeout) {
        // Storage callback without a group link.
        dropConsumer(consumer, timeout, (FabricGroupLinkImpl) null);
    }

    /**
     * Drop asynchronous consumer.
     */
    synchronized void dropConsumer(FabricEventAsyncConsumerImpl consumer, long timeout, FabricGroupLinkImpl groupLink) {
        // Tolerates null and uses the same local and exchange removal rules as direct consumers.
        if (consumer != null) {
            (groupLink != null ? groupLink.localDispatcher : localDispatcher).dropAsyncConsumer(
                consumer.underlyingConsumer, consumer.eventScope);
            if (consumer.getEventScope() != EventScope.LOCAL && isExchangeReady()) {
                exchange.removeAsyncConsumer(consumer, groupLink);
            }

            // The consumer is closed first, then stopped with the given timeout so queued events
            // can still be handled.
            consumer.underlyingConsumer.close();
            consumer.underlyingConsumer.stopDelayed(timeout);
            // The component is notified after the consumer has been stopped.
            component.onConsumerRemoved(consumer);

            (groupLink != null ? groupLink : this).logDebug("Async consumer '"
                + consumer.underlyingConsumer.getName() + "' removed.");
        }
    }

    /* (non-Javadoc)
     * @see com.alvitra.sef.dispatcher.AbstractFabricConsumerStorage#dropConsumer(com.alvitra.sef.dispatcher.FabricEventRequestConsumerImpl)
     */
    @Override
    synchronized void dropConsumer(FabricEventRequestConsumerImpl consumer) {
        // Tolerates null. The request consumer is removed from the local dispatcher by name, then
        // from the exchange when it is ready.
        if (consumer != null) {
            localDispatcher.dropRequestConsumer(consumer.underlyingConsumer.getName());
            if (isExchangeReady()) {
                exchange.removeRequestConsumer(consumer);
            }
            logDebug("Request consumer '" + consumer.underlyingConsumer.getName() + "' removed.");
        }
    }

    /* (non-Javadoc)
     * @see com.alvitra.sef.dispatcher.AbstractFabricConsumerStorage#dropReceiver(com.alvitra.sef.dispatcher.FabricEventReceiverImpl)
     */
    @Override
    void dropReceiver(FabricEventReceiverImpl receiver) {
        // Storage callback without a group link.
        dropReceiver(receiver, (FabricGroupLinkImpl) null);
    }

    /**
     * Drop receiver.
     */
    synchronized void dropReceiver(FabricEventReceiverImpl receiver, FabricGroupLinkImpl groupLink) {
        // Tolerates null.
        if (receiver != null) {
            (groupLink != null ? groupLink.localDispatcher : localDispatcher).dropAsyncConsumer(receiver.underlyingConsumer.getName());
            // Exchange removal only for non-LOCAL receivers while the exchange is ready.
            if (receiver.getEventScope() != EventScope.LOCAL && isExchangeReady()) {
                exchange.removeReceiver(receiver, groupLink);
            }
            // Unlike async consumers, a receiver is stopped at once, with no delay.
            receiver.underlyingConsumer.close();
            receiver.underlyingConsumer.stop();

            // The component is notified after the receiver has been stopped.
            component.onConsumerRemoved(receiver);

            (groupLink != null ? groupLink : this).logDebug("Receiver '"
                + receiver.underlyingConsumer.getName() + "' removed.");
        }
    }

    /**
     * Prepare event.
     */
    private EventScope prepareEvent(ImmutableEventDatagram event, EventScope eventScope, boolean isSystem)
        throws IncompatibleScopeException, FabricEventSourceException, FabricUnboundEventException {
        // Returns the resolved scope; INHERITED becomes the component's scope.
        eventScope = checkEventScope(eventScope);

        // System events skip the binding check but are still coalesced.
        checkBindingAndCoalesce(event, isSystem);

        return eventScope;
    }

    /**
     * Prepare request.
     */
    private EventScope prepareRequest(RequestConsumerReferenceImpl consumer, ImmutableEventDatagram request,
        boolean isSystem) throws IncompatibleScopeException, FabricEventSourceException,
        FabricUnboundEventException {
        // Direct requests use the component's own scope, not a scope given by the caller.
        EventScope componentScope = component.getEventScope();

        // LOCAL components are refused with code 6017, because a direct request always goes
        // through the exchange.
        if (componentScope == EventScope.LOCAL) {
            throw new FabricEventSourceException(6017,
                "Component with LOCAL event scope cannot raise direct request.");
        }

        if (componentScope == EventScope.OBSERVABLE) {
            // OBSERVABLE components may only target consumers on this node.
            if (!exchange.isLocal(consumer.getAddress())) {
                throw new IncompatibleScopeException("Component with OBSERVABLE event scope "
                    + "cannot raise direct request to remote node.");
            }
        } else if (componentScope == EventScope.CLUSTER) {
            // CLUSTER components may target remote consumers only within their own cluster; when
            // the exchange is not clustered, no cluster check is made.
            if (!exchange.isLocal(consumer.getAddress()) && exchange.isClustered()) {
                // raise direct request to remote node of another cluster
                if (!exchange.matchesCluster(consumer)) {
                    throw new IncompatibleScopeException("Component with CLUSTER event scope "
                        + "cannot raise direct request to remote node of another cluster.");
                }
            }
        }

        // Binding check, skipped for system requests, and coalesce happen after the scope checks
        // pass.
        checkBindingAndCoalesce(request, isSystem);

        // The caller ignores this returned scope.
        return componentScope;
    }

    /**
     * Check event binding and coalesce event.
     */
    private void checkBindingAndCoalesce(ImmutableEventDatagram event, boolean isSystem)
        throws FabricUnboundEventException, FabricEventSourceException {
        // System datagrams skip the binding check.
        if (!isSystem) {
            checkEventBinding(event);
        }

        // Coalescing always runs, so each raised datagram carries the component's source data.
        FabricEventSourceFactoryImpl.coalesce(event, component);
    }

    /**
     * Prepare request.
     */
    private EventScope prepareRequest(EventDatagram request, EventScope eventScope, boolean isSystem)
        throws IncompatibleScopeException, FabricUnboundEventException, FabricEventDispatcherException {
        // Resolves INHERITED and refuses scopes wider than the component's, or CLUSTER without a
        // clustered exchange.
        eventScope = checkEventScope(eventScope);

        if (!isSystem) {
            // Non-system requests must be bound; system requests skip both this check and the
            // replyTo check below.
            checkEventBinding(request);

            String replyTo = request.getReplyTo();
            // A null replyTo is allowed; otherwise it must not be reserved, a system event or a
            // system advisory.
            if (replyTo != null && (ReservedSubjects.isReserved(replyTo) 
                || SystemEvents.isSystem(replyTo) || SystemAdvisories.isSystem(replyTo))) {
                throw new FabricEventDispatcherException(6047,
                    "ReplyTo event id [" + replyTo + "] reserved for system purposes.");
            }
        }

        return eventScope;
    }

    /**
     * Check event binding.
     */
    private void checkEventBinding(ImmutableEventDatagram event) throws FabricUnboundEventException {
        // A missing id fails; the message names the component reference when one exists, or else
        // the locally computed full name.
        if (!boundEventIds.contains(event.getEventId())) {
            // The exception is built through a protected constructor taking the component name and
            // the event id.
            throw InternalUtils.createProtectedObject(FabricUnboundEventException.class, new Class[] {
                String.class, String.class },
                componentReference != null ? componentReference.getName() : makeComponentFullName(), event.getEventId());
        }
    }

    /**
     * Check consumer parameters.
     */
    private EventScope checkConsumerParameters(String name, CompositeFilter filter, EventScope eventScope,
        boolean noLocal, boolean isSystem, FabricGroupLinkImpl groupLink) throws FabricEventDispatcherException {
        // The scope is checked first, so a missing exchange is reported before any name or filter
        // problem.
        eventScope = checkConsumerEventScope(eventScope, noLocal, groupLink);

        checkConsumerName(name, isSystem, groupLink);
        // System consumers skip all filter checks.
        checkEventFilter(filter, isSystem);

        return eventScope;
    }

    /**
     * Check consumer event scope.
     */
    private EventScope checkConsumerEventScope(EventScope eventScope, boolean noLocal, FabricGroupLinkImpl groupLink)
        throws FabricEventDispatcherException {
        // Resolves INHERITED and, for non-LOCAL scopes, requires a ready exchange.
        eventScope = checkEventScopeAndExchange(eventScope);

        // LOCAL together with noLocal would leave the consumer with no source at all, so code 6045
        // refuses it.
        if (eventScope == EventScope.LOCAL && noLocal) {
            throw new FabricEventDispatcherException(6045,
                "Event scope 'LOCAL' and 'noLocal=true' are incompatible.");
        }
        return eventScope;
    }

    /**
     * Check consumer name.
     */
    private void checkConsumerName(String name) throws FabricEventDispatcherException {
        // Application name check against this dispatcher's storage.
        checkConsumerName(name, false, (FabricGroupLinkImpl) null);
    }

    /**
     * Check consumer name.
     */
    private void checkConsumerName(String name, boolean isSystem, FabricGroupLinkImpl groupLink) throws FabricEventDispatcherException {
        // The name must be valid (and not reserved, unless system) before uniqueness is checked.
        checkConsumerName(name, isSystem);

        // Uniqueness is checked in the group link's storage when a link is given, otherwise in
        // this dispatcher's storage.
        if ((groupLink != null ? groupLink : this).existsConsumer(name)) {
            throw new FabricEventDispatcherException(6055,
                "Consumer '" + name + "' already exists.");
        }
    }

    /**
     * Check consumer name.
     */
    private void checkConsumerName(String name, boolean isSystem) throws FabricEventDispatcherException {
        // Every name, system names included, must pass StringUtils validation; otherwise code
        // 6054.
        if (!StringUtils.validateConsumerName(name)) {
            throw new FabricEventDispatcherException(6054, "Invalid consumer name: '"
                + name + "'.");
        }

        if (isSystem) {
            return;
        }

        // The message shows the prefix up to and including the first "$": "abc$x" gives "abc$"; a
        // name with no "$" gives an empty prefix.
        if (ReservedNames.isReserved(name)) {
            throw new FabricEventDispatcherException(6047,
                "Illegal use of reserved prefix '" + name.substring(0, name.indexOf("$") + 1) + "'.");
        }
    }

    /**
     * Get system name.
     * 
     * @param name the received name
     * @return system name to be fully used
     */
    private String getSystemName(String name) {
        // Delegates to InternalUtils, so every system path here builds names the same way.
        return InternalUtils.getSystemName(name);
    }

    /**
     * Create composite filter.
     */
    private CompositeFilter createCompositeFilter(String eventFilter) throws FabricEventDispatcherException {
        try {
            // Format errors become code 6057 with the parser's message.
            return new CompositeFilter(eventFilter);
        } catch (FilterFormatException e) {
            throw new FabricEventDispatcherException(6057, e.getMessage());
        }
    }

    /**
     * Create filter.
     */
    private Filter createSimpleFilter(String eventFilter) throws FabricEventDispatcherException {
        try {
            // Same error mapping as the composite case.
            return new Filter(eventFilter);
        } catch (FilterFormatException e) {
            throw new FabricEventDispatcherException(6057, e.getMessage());
        }
    }

    /**
     * Check event filter.
     */
    private void checkEventFilter(CompositeFilter compositeFilter, boolean isSystem)
        throws FabricEventDispatcherException {
        // Each part of a composite filter is checked on its own.
        for (Filter filter : compositeFilter.getFilters()) {
            if (!isSystem) {
                // Reserved prefixes are refused only for non-system filters.
                checkEventId(filter.toString(), RESERVED_EVENT_FILTER_PREFIXES);
            }

            // Only exact ids, with no metacharacters, need a prototype; a wildcard pattern cannot
            // be looked up in the cache.
            if (!filter.hasMetacharacters() && !isSystem) {
                checkPrototypeExistence(filter.toString());
            }
        }
    }

    /**
     * Check actionable event filter.
     */
    private void checkActionableEventFilter(CompositeFilter compositeFilter) throws FabricEventDispatcherException {
        // Actionable consumers need exactly one filter; zero or several fail with code 6057.
        if (compositeFilter.getFilters().size() != 1) {
            throw new FabricEventDispatcherException(6057,
                "Actionable event id cannot be composite.");
        }

        String eventId = compositeFilter.getFilters().get(0).toString();
        // Ids under "e.action." need neither a prototype nor a prefix check; any other id must
        // pass both.
        if (!eventId.startsWith("e.action.")) {
            checkEventId(eventId, RESERVED_EVENT_FILTER_PREFIXES);
            checkPrototypeExistence(eventId);
        }
    }

    /**
     * Check reserved event id or filter.
     */
    private static void checkEventId(String eventId, List<String> reservedPrefixes)
        throws FabricEventDispatcherException {
        // The first matching prefix is named in the code 6047 error.
        for (String reservedPrefix : reservedPrefixes) {
            if (eventId.startsWith(reservedPrefix)) {
                throw new FabricEventDispatcherException(6047,
                    "Illegal use of reserved prefix '" + reservedPrefix + "'.");
            }
        }
    }

    /**
     * Check existence of prototype for the specified event id.
     */
    private void checkPrototypeExistence(String eventId) throws FabricEventDispatcherException {
        // A chunk id has no prototype of its own, so the prototype of the stream it comes from is
        // checked instead.
        if (eventId.startsWith("e.chunk.")) {
            if (!prototypeCache.existsEventId(ChunkEvent.getStreamEventId(eventId))) {
                throw new FabricEventDispatcherException(6053, "StreamEvent prototype ["
                    + ChunkEvent.getStreamEventId(eventId) + "] does not exist.");
            }
        } else if (!prototypeCache.existsEventId(eventId)) {
            // Any other id needs its own prototype; otherwise code 6053.
            throw new FabricEventDispatcherException(6053, "Event prototype ["
                + eventId + "] does not exist.");
        }
    }

    /**
     * Create domain constraint.
     */
    @Override
    public DomainConstraint createDomainConstraint(String domainName, String description, Set<Object> values)
        throws FabricEventDispatcherException {
        // Constraints live on the exchange, so a started exchange is required.
        checkExchange();

        try {
            return exchange.createDomainConstraint(domainName, component.getFabricAddress(), description, values);
        } catch (EventDispatcherException e) {
            // Any dispatcher error on create is reported as "already exists" with code 6059; other
            // failures become 6011.
            throw new FabricEventDispatcherException(6059, "Domain '" + domainName
                + "' already exists.");
        } catch (Exception e) {
            throw new FabricEventDispatcherException(6011, "Creation of domain '"
                + domainName + "' failed.", e);
        }
    }

    /**
     * Drop domain constraint.
     */
    @Override
    public void dropDomainConstraint(String domainName) throws FabricEventDispatcherException {
        checkExchange();

        try {
            // Every failure, including a missing domain, is reported as 6011.
            exchange.dropDomainConstraint(domainName);
        } catch (Exception e) {
            throw new FabricEventDispatcherException(6011, "Dropping domain '" + domainName
                + "' failed.", e);
        }
    }

    /**
     * Get domain constraint.
     */
    @Override
    public DomainConstraint getDomainConstraint(String domainName) throws FabricEventDispatcherException {
        checkExchange();

        // Whatever the exchange returns is passed straight back.
        return exchange.getDomainConstraint(domainName);
    }

    /**
     * Set domain constraint.
     */
    @Override
    public void setDomainConstraint(DomainConstraint domain) throws FabricEventDispatcherException {
        checkExchange();

        try {
            // Only the concrete FabricDomainConstraintImpl type is accepted; any other type fails
            // the cast and lands in the 6011 handler.
            FabricDomainConstraintImpl domainImpl = (FabricDomainConstraintImpl) domain;
            
            // The pending changes are sent to the exchange and then cleared, so a second update
            // does not resend them.
            exchange.setDomainConstraint(domainImpl.getUpdater());

            domainImpl.getUpdater().reset();
        } catch (EventDispatcherException e) {
            // A dispatcher error on update means the domain does not exist, code 6060.
            throw new FabricEventDispatcherException(6060, "Domain '"
                + domain.getName() + "' does not exist.");
        } catch (Exception e) {
            throw new FabricEventDispatcherException(6011, "Update of domain '"
                + domain.getName() + "' failed.", e);
        }
    }

    /**
     * Create range constraint.
     */
    @Override
    public RangeConstraint createRangeConstraint(String rangeName, String description, Object minValue, Object maxValue)
        throws FabricEventDispatcherException {
        // Same pattern as domains: a started exchange is needed.
        checkExchange();

        try {
            return exchange.createRangeConstraint(rangeName, component.getFabricAddress(), description, minValue,
                maxValue);
        } catch (EventDispatcherException e) {
            // A dispatcher error on create means the range already exists, code 6061.
            throw new FabricEventDispatcherException(6061, "Range '" + rangeName
                + "' already exists.");
        } catch (Exception e) {
            throw new FabricEventDispatcherException(6011, "Creation of range '"
                + rangeName + "' failed.", e);
        }
    }

    /**
     * Drop range constraint.
     */
    @Override
    public void dropRangeConstraint(String rangeName) throws FabricEventDispatcherException {
        checkExchange();

        try {
            // Every failure becomes 6011.
            exchange.dropRangeConstraint(rangeName);
        } catch (Exception e) {
            throw new FabricEventDispatcherException(6011, "Dropping range '" + rangeName
                + "' failed.", e);
        }
    }

    /**
     * Get range constraint.
     */
    @Override
    public RangeConstraint getRangeConstraint(String rangeName) throws FabricEventDispatcherException {
        checkExchange();

        // Whatever the exchange returns is passed straight back.
        return exchange.getRangeConstraint(rangeName);
    }

    /**
     * Set range constraint.
     */
    @Override
    public void setRangeConstraint(RangeConstraint range) throws FabricEventDispatcherException {
        checkExchange();

        try {
            // Only FabricRangeConstraintImpl is accepted; any other type ends in the 6011 handler.
            FabricRangeConstraintImpl rangeImpl = (FabricRangeConstraintImpl) range;
            
            // The pending changes are sent and then cleared, as for domains.
            exchange.setRangeConstraint(rangeImpl.getUpdater());

            rangeImpl.getUpdater().reset();
        } catch (EventDispatcherException e) {
            // A dispatcher error means the range does not exist, code 6062.
            throw new FabricEventDispatcherException(6062, "Range '"
                + range.getName() + "' does not exist.");
        } catch (Exception e) {
            throw new FabricEventDispatcherException(6011, "Update of range '"
                + range.getName() + "' failed.", e);
        }
    }

    /**
     * Check event scope and exchange availability.
     */
    private EventScope checkEventScopeAndExchange(EventScope eventScope) throws FabricEventDispatcherException {
        try {
            // Resolves the scope first, so an INHERITED scope is checked against the exchange as
            // the component's actual scope.
            eventScope = checkEventScope(eventScope);

            checkExchange(eventScope);

            return eventScope;
        } catch (IncompatibleScopeException e) {
            // Scope errors become code 6044.
            throw new FabricEventDispatcherException(6044, e.getMessage());
        }
    }

    /**
     * Check event scope.
     */
    private EventScope checkEventScope(EventScope eventScope) throws IncompatibleScopeException {
        // An explicit scope is checked against the component's scope, and CLUSTER also needs a
        // clustered exchange. INHERITED is replaced by the component's scope with no further
        // check.
        if (eventScope != EventScope.INHERITED) {
            if (isEventScopeIncompatible(eventScope)) {
                throw new IncompatibleScopeException(eventScope);
            } else if (eventScope == EventScope.CLUSTER && (exchange == null || !exchange.isClustered())) {
                throw new IncompatibleScopeException("Event scope CLUSTER is not allowed.");
            }
        } else {
            eventScope = component.getEventScope();
        }

        return eventScope;
    }

    /**
     * Check data scope.
     */
    private void checkDataScope(EventScope eventScope) throws IncompatibleScopeException {
        // CLUSTER is always refused for data constraints; other scopes follow the ordinal rule.
        if (eventScope == EventScope.CLUSTER) {
            throw new IncompatibleScopeException("Event scope CLUSTER is not supported for Data Constraints.");
        } else if (isDataScopeIncompatible(eventScope)) {
            throw new IncompatibleScopeException(eventScope);
        }
    }

    /**
     * Check exchange for non-local scope.
     * 
     * @param eventScope the event scope
     * @throws FabricEventDispatcherException if exchange is not ready
     */
    private void checkExchange(EventScope eventScope) throws FabricEventDispatcherException {
        // LOCAL scope needs no exchange.
        if (eventScope != EventScope.LOCAL) {
            checkExchange();
        }
    }

    /**
     * Check exchange availability.
     * 
     * @throws FabricEventDispatcherException if exchange is not ready
     */
    private void checkExchange() throws FabricEventDispatcherException {
        // Code 6012 is used for every "exchange not ready" failure here.
        if (!isExchangeReady()) {
            throw new FabricEventDispatcherException(6012, "Exchange is not ready.");
        }
    }

    /**
     * Check whether data scope is incompatible with component one.
     * 
     * @param dataScope the data scope to check
     * @return true - incompatible, false - compatible
     */
    private boolean isDataScopeIncompatible(EventScope dataScope) {
        // Data scopes use the same ordinal rule as event scopes.
        return isEventScopeIncompatible(dataScope);
    }

    /**
     * Check whether event scope is incompatible with component one.
     * 
     * @param evtScope the event scope to check
     * @return true - incompatible, false - compatible
     */
    private boolean isEventScopeIncompatible(EventScope evtScope) {
        // Compares enum order: with a component scope of ordinal 1, ordinal 2 is refused while 0
        // and 1 pass.
        return evtScope.ordinal() > component.getEventScope().ordinal();
    }

    /**
     * Inner (non-static) class so it can read the component's scope; it is always turned into code
     * 6044 before leaving this class.
     */
    private class IncompatibleScopeException extends Exception {
        IncompatibleScopeException(EventScope eventScope) {
            // The message pairs the refused scope with the component's current scope.
            this(eventScope, component.getEventScope(), "component");
        }

        IncompatibleScopeException(EventScope scope, EventScope incompatibleScope, String incompatScope) {
            // Builds the message "Event scope X and <owner> event scope Y incompatible."
            super("Event scope " + scope + " and " + incompatScope + " event scope " + incompatibleScope
                + " incompatible.");
        }

        /**
         * Used for cases that are not plain ordinal checks, such as CLUSTER rules.
         */
        IncompatibleScopeException(String errorMsg) {
            super(errorMsg);
        }
    }

    /**
     * Check whether exchange is ready.
     */
    boolean isExchangeReady() {
        // Needs both a set exchange and one that has started.
        return exchange != null && exchange.isStarted();
    }

    /**
     * May return null before setExchange or after destroy.
     */
    AbstractExchange getExchange() {
        return exchange;
    }

    /**
     * Get selector data source.
     */
    SelectorExternalDataSource getSelectorDataSource() {
        // Reads the exchange field on each call, so the data source follows later setExchange and
        // destroy calls.
        return new SelectorExternalDataSource() {

            @Override
            public SelectorInValues getInValues() {
                // Returns null while no exchange is set.
                return exchange != null ? exchange.getDataConstraintStore() : null;
            }

            @Override
            public Moderator getModerator() {
                // Returns null while no exchange is set.
                return exchange != null ? exchange.getModerator() : null;
            }

            @Override
            public Metaset getMetaset() {
                // Comes from the component and does not depend on the exchange.
                return component.getMetaset();
            }
        };
    }

    /**
     * Local event dispatcher.
     */
    class LocalEventDispatcher extends ExtendedEventDispatcher {
        /**
         * Holds only LOCAL-scope consumers and local reply consumers. A non-LOCAL raise delivers
         * locally only to these; the other local consumers were also registered with the exchange.
         */
        EventDispatcherFilterMap localConsumers = new EventDispatcherFilterMap();

        /**
         * Records LOCAL consumers, then adds the consumer to the base dispatcher.
         */
        void addDirectConsumer(EventConsumerImpl consumer, EventScope eventScope, boolean isSystem) {
            putLocalConsumer(consumer, eventScope);
            super.addDirectConsumer(consumer, isSystem);
        }

        /**
         * Same as the direct case, for queued consumers.
         */
        void addAsyncConsumer(EventAsyncConsumerImpl consumer, EventScope eventScope, boolean isSystem) {
            putLocalConsumer(consumer, eventScope);
            super.addAsyncConsumer(consumer, isSystem);
        }

        /**
         * Consumers with any other scope are not recorded here.
         */
        private void putLocalConsumer(EventConsumerImpl consumer, EventScope eventScope) {
            if (eventScope == EventScope.LOCAL) {
                localConsumers.putConsumer(consumer);
            }
        }

        /**
         * Uses the scope to decide whether to remove the consumer from localConsumers; the base
         * removal is done by name.
         */
        void dropConsumer(EventConsumerImpl consumer, EventScope eventScope) {
            removeLocalConsumer(consumer, eventScope);
            super.dropConsumer(consumer.getName());
        }

        /**
         * Same as dropConsumer, for async consumers.
         */
        void dropAsyncConsumer(EventConsumerImpl consumer, EventScope eventScope) {
            removeLocalConsumer(consumer, eventScope);
            super.dropAsyncConsumer(consumer.getName());
        }

        /**
         * Mirrors putLocalConsumer: only LOCAL entries were ever stored.
         */
        private void removeLocalConsumer(EventConsumerImpl consumer, EventScope eventScope) {
            if (eventScope == EventScope.LOCAL) {
                localConsumers.removeConsumer(consumer);
            }
        }

        /**
         * Overriding versions also record the reply consumer in localConsumers, so it is found by
         * non-LOCAL raises here.
         */
        @Override
        protected void addReplyConsumer(EventDispatcher.ReplyConsumer consumer) {
            localConsumers.putReplyConsumer(consumer);
            super.addReplyConsumer(consumer);
        }

        @Override
        protected void removeReplyConsumer(EventDispatcher.ReplyConsumer consumer) {
            // Removes from both places, matching addReplyConsumer.
            localConsumers.removeReplyConsumer(consumer);
            super.removeReplyConsumer(consumer);
        }

        /**
         * Exchange-backed waits use these variants, which leave localConsumers untouched.
         */
        void addReplyConsumerNonLocal(ExtendedEventDispatcher.ReplyConsumer consumer) {
            super.addReplyConsumer(consumer);
        }

        /**
         * Counterpart of addReplyConsumerNonLocal.
         */
        void removeReplyConsumerNonLocal(ExtendedEventDispatcher.ReplyConsumer consumer) {
            super.removeReplyConsumer(consumer);
        }

        @Override
        public void raiseEvent(ImmutableEventDatagram event) throws EventDispatcherException, EventException {
            // Unlike raiseRequest, the dispatcher state is checked before delivery.
            checkState();

            // Delivers to every matching local consumer, whatever its scope.
            deliverEvent(event);
        }

        void raiseEvent(ImmutableEventDatagram event, EventScope eventScope) throws EventDispatcherException,
            EventException {
            checkState();

            // LOCAL events reach every matching local consumer; other scopes reach only the
            // consumers recorded in localConsumers for the event id.
            if (eventScope == EventScope.LOCAL) {
                deliverEvent(event);
            } else {
                doDeliverEvent(event, localConsumers.get(event.getEventId()));
            }
        }

        @Override
        protected void raiseRequest(EventDatagram request, RequestDistributionStrategy distributionStrategy)
            throws EventDispatcherException, EventException {
            try {
                // The request is coalesced with the outer component's data before the base
                // dispatcher sends it.
                FabricEventSourceFactoryImpl.coalesce(request, FabricEventDispatcherImpl.this.component);
            } catch (FabricEventSourceException e) {
                // A coalesce failure is wrapped so callers see a dispatcher exception.
                throw new EventDispatcherException(e);
            }

            // do not check state
            super.raiseRequest(request, distributionStrategy);
        }

        /**
         * Local event processor with locally configured exception strategy.
         */
        protected class LocalEventProcessor extends EventProcessor {
            /**
             * Needs no setup beyond the base processor.
             */
            protected LocalEventProcessor() {
                super();
            }

            @Override
            protected ExceptionStrategy getExceptionStrategy(ImmutableEventDatagram event) {
                // Reads the outer dispatcher's current strategy for each event, so
                // setExceptionStrategy affects the next delivery.
                return FabricEventDispatcherImpl.this.exceptionStrategy;
            }
        }

        /**
         * Local event processor with locally configured exception strategy.
         */
        protected class LocalEventProcessorWithPrefix extends EventProcessorWithPrefix {
            /**
             * Passes the reserved prefix to the base processor unchanged.
             */
            protected LocalEventProcessorWithPrefix(String reservedPrefix) {
                super(reservedPrefix);
            }

            @Override
            protected ExceptionStrategy getExceptionStrategy(ImmutableEventDatagram event) {
                // Same live strategy lookup as LocalEventProcessor.
                return FabricEventDispatcherImpl.this.exceptionStrategy;
            }
        }

        @Override
        protected EventProcessor createEventProcessor() {
            // Makes every processor the base dispatcher creates use this component's exception
            // strategy.
            return new LocalEventProcessor();
        }

        @Override
        protected EventProcessor createEventProcessor(String reservedPrefix) {
            // Prefixed processors also use this component's strategy.
            return new LocalEventProcessorWithPrefix(reservedPrefix);
        }

        @Override
        protected void raiseLocalException(ExceptionEventDatagram event) throws FabricEventSourceException {
            // Local exception events are coalesced with component data before delivery.
            FabricEventSourceFactoryImpl.coalesce(event, FabricEventDispatcherImpl.this.component);
            
            try {
                // Delivered to every local consumer through the one-argument raise; any failure
                // becomes code 6016.
                raiseEvent(event);
            } catch (Exception e) {
                throw new FabricEventSourceException(6016, "Raising of local exception '"
                    + event.getEventId() + "' failed.", e);
            }
        }
    }
}
