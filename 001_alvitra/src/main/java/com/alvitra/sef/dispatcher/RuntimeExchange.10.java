package com.alvitra.sef.dispatcher;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher,
    OutOfMemoryErrorHandler {

    // Classes

    private static class SlangData extends CloneableDataObject {
        SLStatement statement;
        MFSession session;
        long timeout;
        SlangData(SLStatement statement, MFSession session, long timeout) {
            this.statement = statement;
            this.session = session;
            this.timeout = timeout;
        }
    }

    // Data

    transient long broadcastReplyTimeout = 15;

    transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
    transient Map<FabricAddress, ClientExchangeConnection> clientConnections;

    transient long iBroadcastEvent;
    transient BroadcastAckListener broadcastAckListener;
    transient ConcurrentBroadcastAckListener userBroadcastAckListener;
    transient ConcurrentBroadcastAckListener clientBroadcastAckListener;

    // Data Constraints synchronization

    private void synchronizeDataConstraintsInNode(
        Map<String, DomainConstraintReferenceImpl> sysplexDomainConstraints,
        Map<String, RangeConstraintReferenceImpl> sysplexRangeConstraints)
    {
        logDebug("Data Constraints synchronization...");
        // The store is synchronized first and the in-memory maps are merged afterwards. putAll
        // overwrites local entries with the same name but keeps local-only ones.
        globalDataConstraintStore.synchronizeInNode(sysplexDomainConstraints, sysplexRangeConstraints);
        globalDomainConstraints.putAll(sysplexDomainConstraints);
        globalRangeConstraints.putAll(sysplexRangeConstraints);
        logInfo("Data Constraints synchronized.");
    }

    /**
     * Returns a shallow snapshot, so callers may iterate it while the global map changes. The
     * reference objects themselves are shared.
     */
    private Map<String, DomainConstraintReferenceImpl> getDomainConstraintsCopy() {
        return new HashMap<String, DomainConstraintReferenceImpl>(globalDomainConstraints);
    }

    private Map<String, RangeConstraintReferenceImpl> getRangeConstraintsCopy() {
        return new HashMap<String, RangeConstraintReferenceImpl>(globalRangeConstraints);
    }

    // Data Constraints event listeners

    private class AddDataConstraintEventListener extends
        AbstractExchange.InternalEventListenerWithAck<EntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, EntityReferenceImpl reference, ExchangeConnection connection)
            throws Exception
        {
            reference = createDataConstraintReferenceCreator(reference).create();
            addDataConstraintReference(reference);
            // false means nodes are not notified, because this change was already broadcast by
            // another node and only local clients need it.
            notifyOnUpdate(18, reference, AbstractExchange.UpdateType.ADD, false);
        }
    }

    private class RemoveDataConstraintEventListener extends
        AbstractExchange.InternalEventListenerWithAck<EntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, EntityReferenceImpl reference, ExchangeConnection connection)
            throws Exception
        {
            // The constraint is removed from the store before the in-memory reference so that
            // lookups never find a reference whose stored constraint is gone.
            removeDataConstraintFromStore(reference.getName(), reference.getExchangeRole());
            removeDataConstraintReference(reference.getName(), reference.getExchangeRole());
            notifyOnUpdate(19, reference, AbstractExchange.UpdateType.REMOVE, false);
        }
    }

    private class ChangeDataConstraintEventListener extends InternalEventListenerWithAck<AbstractFabricDataConstraint.Updater,
        ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, AbstractFabricDataConstraint.Updater updater,
            ExchangeConnection connection) throws Exception
        {
            doChangeDataConstraint(updater, null, false);
        }
    }

    private class ClientAddDataConstraintRequestListener extends
        AbstractExchange.InternalRequestListener<EntityReferenceImpl, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, EntityReferenceImpl reference,
            ExchangeConnection connection) throws Exception
        {
            addDataConstraint(createDataConstraintReferenceCreator(reference));
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
    }

    private class ClientRemoveDataConstraintRequestListener extends
        AbstractExchange.InternalRequestListener<EntityReferenceImpl, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, EntityReferenceImpl reference,
            ExchangeConnection connection) throws Exception
        {
            removeDataConstraint(reference.getName(), reference.getExchangeRole(), sourceAddress);
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
    }

    private class ClientChangeDataConstraintRequestListener extends
        InternalRequestListener<AbstractFabricDataConstraint.Updater, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, AbstractFabricDataConstraint.Updater updater,
            ExchangeConnection connection) throws Exception
        {
            changeDataConstraint(updater, sourceAddress);
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
    }

    // Notifications

    private void notifyOnUpdate(int eventId, EntityReferenceImpl reference, UpdateType updateType) {
        // Nodes are notified only when the entity's scope is not OBSERVABLE.
        notifyOnUpdate(eventId, reference, updateType, reference.eventScope != EventScope.OBSERVABLE);
    }

    private void notifyOnUpdate(int eventId, EntityReferenceImpl reference, UpdateType updateType, boolean notifyNodes) {
        notifyOnUpdate(eventId, reference, reference.componentAddress, updateType, notifyNodes);
    }

    private void notifyOnUpdate(int eventId, EntityReferenceImpl reference, FabricAddress clientAddress,
        UpdateType updateType, boolean notifyNodes)
    {
        notifyOnUpdate(eventId, reference, clientAddress, notifyNodes, reference, updateType);
    }

    private void notifyOnUpdate(int eventId, Object data, FabricAddress clientAddress, boolean notifyNodes,
        ModeratorAdvisoryType advisoryType, String advisoryEntity, String advisoryInfo)
    {
        doNotifyOnUpdate(eventId, data, clientAddress, notifyNodes);
        onSysplexUpdate(advisoryType, advisoryEntity, advisoryInfo);
    }

    private void notifyOnUpdate(int eventId, Object data, FabricAddress clientAddress, boolean notifyNodes,
        String advisoryEntity, ExchangeRole entityRole, UpdateType updateType)
    {
        doNotifyOnUpdate(eventId, data, clientAddress, notifyNodes);
        onSysplexUpdate(advisoryEntity, entityRole, updateType);
    }

    private void notifyOnUpdate(int eventId, Object data, FabricAddress clientAddress, boolean notifyNodes,
        EntityReference entity, UpdateType updateType)
    {
        doNotifyOnUpdate(eventId, data, clientAddress, notifyNodes);
        onSysplexUpdate(entity, updateType);
    }

    private void doNotifyOnUpdate(int eventId, Object data, FabricAddress clientAddress, boolean notifyNodes) {
        // Clients are always notified, and the originating client is excluded. Nodes are notified
        // second and only when asked, so a change arriving from another node is not rebroadcast
        // back to the node ring.
        broadcastWithAckToClients(eventId, data, clientAddress);
        if (notifyNodes)
            broadcastWithAckToNodes(eventId, data);
    }

    // internal events broadcast

    private Map<FabricAddress, Object> broadcastWithAckToNodes(int eventId, Object data) {
        return doBroadcastWithAckToNodes(broadcastAckListener, eventId, data, broadcastReplyTimeout, false,
            false); // !special, !mnodesOnly
    }

    private Map<FabricAddress, Object> broadcastWithAckToNodes(int eventId, Object data, long timeout) {
        return doBroadcastWithAckToNodes(broadcastAckListener, eventId, data, timeout, false, false);
    }

    private Map<FabricAddress, Object> broadcastWithAckToNodesSpecial(int eventId, Object data) {
        return doBroadcastWithAckToNodes(broadcastAckListener, eventId, data, broadcastReplyTimeout, true, false);
    }

    private Map<FabricAddress, Object> broadcastWithAckToNodesUser(int eventId, Object data) {
        return doBroadcastWithAckToNodesUser(eventId, data, broadcastReplyTimeout, false);
    }

    /**
     * The method is synchronized because the shared broadcastAckListener is reset per call, so
     * only one acknowledged node broadcast can be in flight at a time. It returns null when there
     * are no node connections or when the broadcast throws.
     */
    private synchronized Map<FabricAddress, Object> doBroadcastWithAckToNodes(
        BroadcastAckListener ackListener, int eventId, Object data, long timeout, boolean special, boolean mnodesOnly)
    {
        try {
            if (nodeConnections.isEmpty())
                return null;
            // The listener is reset before sending so that acks from this broadcast are counted
            // against the new recipient total and not against the previous event's state.
            ackListener.reset(eventId, data, timeout, getNodesNumber(mnodesOnly));
            doBroadcastToNodes(eventId, data, special, mnodesOnly);
            ackListener.waitAck();
            ackListener.processAcks();
            return ackListener.acks;
        }
        catch (Exception exception) {
            // Reports the name of the shared listener, which reset has just set to this event.
            logException(exception, true, "Broadcast of internal event [" + broadcastAckListener.eventName + "] failed.");
            return null;
        }
    }

    private Map<FabricAddress, Object> doBroadcastWithAckToNodesUser(int eventId, Object data, long timeout, boolean mnodesOnly) {
        if (!nodeConnections.isEmpty()) {
            // Each user broadcast gets its own listener registered under a fresh id, so several
            // can run at once, unlike the shared node listener.
            BroadcastAckListener ackListener = new UserNodeBroadcastAckListener(eventId, data, timeout, getNodesNumber(mnodesOnly));
            long iEvent = userBroadcastAckListener.addListener(ackListener);
            try {
                doBroadcastToNodes(eventId, createConcurrentInternalEvent(eventId, data, iEvent, mnodesOnly), false, mnodesOnly); // !special
                ackListener.waitAck();
                ackListener.processAcks();
            }
            catch (Exception exception) {
                logException(exception, true, "Broadcast of internal event [" +
                    INTERNAL_EVENT_NAMES.get(eventId) + "] failed.");
            }
            finally {
                // The listener is always unregistered, even after a failure, so late acks for this
                // id find no listener.
                userBroadcastAckListener.removeListener(iEvent);
            }
            // Whatever acks arrived are returned even if the broadcast failed part way.
            return ackListener.acks;
        }
        else
            return null;
    }

    private int getNodesNumber(boolean mnodesOnly) {
        return mnodesOnly ? getMNodesNumber() : getFabricNodesNumber();
    }

    private void broadcastToNodesSpecial(int eventId, Object data) {
        broadcastToNodes(eventId, data, true);
    }

    private void broadcastToNodes(int eventId, Object data, boolean special) {
        broadcastToNodes(eventId, data, special, false);
    }

    private void broadcastToNodes(int eventId, Object data, boolean special, boolean mnodesOnly) {
        try {
            if (!nodeConnections.isEmpty())
                doBroadcastToNodes(eventId, data, special, mnodesOnly);
        }
        catch (Exception exception) {
            logException(exception, true, "Broadcast of internal event [" +
                INTERNAL_EVENT_NAMES.get(eventId) + "] failed.");
        }
    }

    private void doBroadcastToNodes(int eventId, Object data, boolean special, boolean mnodesOnly) throws Exception {
        doBroadcastToNodes(eventId, createInternalEvent(eventId, data), special, mnodesOnly);
    }

    private synchronized void doBroadcastToNodes(int eventId, InternalEvent event, boolean special, boolean mnodesOnly)
        throws Exception
    {
        logBroadcast(eventId, event);
        ByteBuffer packet = special ? packBroadcastEventSpecial(getSpecialEventType(eventId), event) :
            packBroadcastEvent(event);
        if (mnodesOnly)
            doBroadcastToMNodes(eventId, packet);
        else
            doBroadcastToNodes(eventId, packet);
    }

    private void logBroadcast(int eventId, InternalEvent event) {
        if (event.data instanceof SlangData) {
            SlangData data = (SlangData) event.data;
            if (!suppressLog(data))
                logDebug("Broadcasting SLANG operation '" + data.statement.getName() + "' (by user " + data.session.getOwnerName() +
                    ") to nodes...");
        }
        else
            if (!suppressLog(event.data))
                logDebug("Broadcasting event [" + getInternalEventName(eventId) + "] to nodes...");
    }

    private void doBroadcastToNodes(int eventId, ByteBuffer packet) {
        // The connection values are copied so that concurrent changes to the map do not disturb
        // the loop.
        doBroadcastToNodes(eventId, packet, new ArrayList<ExchangeConnection>(nodeConnections.values()));
    }

    private void doBroadcastToNodes(int eventId, ByteBuffer packet, List<ExchangeConnection> connections) {
        for (ExchangeConnection connection : connections) {
            try {
                connection.raiseInternalEvent(packet);
            }
            catch (Exception exception) {
                logInternalEventError(exception, eventId);
            }
        }
    }

    private void doBroadcastToMNodes(int eventId, ByteBuffer packet) {
        // The entry set is copied for the same reason. Only connections whose node has the
        // management role receive the packet, and a failed role lookup just skips that node.
        for (Map.Entry<FabricAddress, NodeExchangeConnection> entry : new ArrayList<Map.Entry<FabricAddress, NodeExchangeConnection>>(nodeConnections.entrySet())) {
            NodeExchangeConnection connection = entry.getValue();
            try {
                FabricNode node = getFabricNode(entry.getKey());
                if (node.getRole() == FabricNodeRole.MANAGEMENT_NODE)
                    connection.raiseInternalEvent(packet);
            }
            catch (Exception exception) {
                logInternalEventError(exception, eventId);
            }
        }
    }

    // event ids 5 and 110 get packet type 4, all others packet type 3
    private static byte getSpecialEventType(int eventId) {
        // Only the special packet format uses this type byte. Plain broadcasts always use type 2.
        return (eventId == 5 || eventId == 110) ? (byte) 4 : (byte) 3;
    }

    // exchange packets

    private ByteBuffer packBroadcastEvent(InternalEvent event) throws FabricException {
        byte[] source = node.getFabricAddress().toBinary();
        // Header size 19 is 1 type byte plus a 4-byte length slot plus a 6-byte binary address
        // plus an 8-byte sequence number, which holds only if toBinary() returns 6 bytes. The type
        // byte is followed directly by the source here, so the length slot is the last four bytes
        // before the sequence number, which doPackBroadcastEvent overwrites.
        ByteBuffer header = ByteBuffer.allocate(19);
        // The sequence number is pre-incremented with no lock of its own. It stays unique only
        // while callers hold this exchange's monitor, as doBroadcastToNodes does.
        header.put((byte) 2).put(source).putLong(++iBroadcastEvent);
        return doPackBroadcastEvent(event, header);
    }

    private ByteBuffer packBroadcastEventSpecial(byte eventType, InternalEvent event) throws FabricException {
        byte[] source = node.getName().getBytes();
        // 17 bytes are 1 type byte, a 4-byte name length, an 8-byte sequence number and a trailing
        // 4-byte body length filled in later. A 5-byte name gives a 22-byte header.
        ByteBuffer header = ByteBuffer.allocate(17 + source.length);
        header.put(eventType).putInt(source.length).put(source).putLong(++iBroadcastEvent);
        return doPackBroadcastEvent(event, header);
    }

    private ByteBuffer doPackBroadcastEvent(InternalEvent event, ByteBuffer header) throws FabricException {
        ByteBuffer packet = serialize(event, header);
        // Writes the body length into the int ending four bytes before the header's limit, so the
        // header must end with a 4-byte length field. The value is the packet limit minus the
        // header limit, e.g. a 19-byte header and a 119-byte packet give 100.
        return packet.putInt(header.limit() - Integer.SIZE / Byte.SIZE, packet.limit() - header.limit());
    }

    private Map<FabricAddress, Object> broadcastWithAckToClients(int eventId, Object data, FabricAddress excludedAddress) {
        if (!clientConnections.isEmpty()) {
            BroadcastAckListener ackListener = new ClientBroadcastAckListener(eventId, excludedAddress);
            long iEvent = clientBroadcastAckListener.addListener(ackListener);
            try {
                // The client count is set only after sending, to the number actually sent. An ack
                // arriving before then is compared against a count of 0, so it calls notify early.
                // This is harmless because waitAck rechecks the count in a loop.
                ackListener.setRecipients(doBroadcastToClients(eventId, data, iEvent, excludedAddress));
                ackListener.waitAck();
                ackListener.processAcks();
            }
            catch (Exception exception) {
                logException(exception, true, "Broadcast of internal event [" +
                    INTERNAL_EVENT_NAMES.get(eventId) + "] failed.");
            }
            finally {
                clientBroadcastAckListener.removeListener(iEvent);
            }
            return ackListener.acks;
        }
        else
            return null;
    }

    // returns the number of clients the event was sent to
    private int doBroadcastToClients(int eventId, Object data, long iEvent, FabricAddress excludedAddress) throws Exception {
        if (!suppressLog(data))
            logDebug("Broadcasting event [" + getInternalEventName(eventId) + "] to clients...");
        int nSentEvents = 0;
        byte[] packet = pack((byte) 0, FabricAddress.NULL, node.getFabricAddress(),
            serialize(createConcurrentInternalEvent(eventId, data, iEvent)));
        // The snapshot lets connections be added or removed during the loop without breaking the
        // iteration. A failure on one client is logged and the rest are still sent.
        for (AbstractExchange.AbstractExchangeConnection connection : new ArrayList<AbstractExchange.AbstractExchangeConnection>(clientConnections.values())) {
            try {
                // The client at excludedAddress, normally the originator of the change, is
                // skipped, along with any connection that refuses broadcast.
                if (connection.isSuitableForBroadcast(excludedAddress)) {
                    connection.raiseInternalEvent(packet);
                    nSentEvents++;
                }
            }
            catch (Exception exception) {
                logInternalEventError(exception, eventId);
            }
        }
        return nSentEvents;
    }

    /**
     * A singleton marker whose identity signals that no ack was received.
     */
    private static class MissingAck {static final MissingAck OBJECT = new MissingAck();}

    private abstract class BroadcastAckListener extends AbstractExchange.InternalEventListener<Object, ExchangeConnection> {
        Object eventData;
        long timeout;
        int nRecipients;
        int nReceivedAcks;
        Map<FabricAddress, Object> acks;
        Map<FabricAddress, Throwable> errorAcks;

        BroadcastAckListener(int eventId) {
            this(eventId, null, broadcastReplyTimeout, 0);
        }

        BroadcastAckListener(int eventId, Object eventData, long timeout, int nRecipients) {
            reset(eventId, eventData, timeout, nRecipients);
        }

        @Override
        synchronized void onEvent(FabricAddress sourceAddress, Object data, ExchangeConnection connection)
            throws FabricException
        {
            if (data instanceof Throwable)
                errorAcks.put(sourceAddress, (Throwable) data);
            else
                acks.put(sourceAddress, data);
            // Every reply counts, errors included, so a failing recipient still releases the
            // waiter.
            nReceivedAcks++;
            if (nReceivedAcks >= nRecipients)
                notify();
        }

        synchronized void waitAck() throws InterruptedException {
            // A timeout of 0 or less means waiting with no limit.
            long endTime = (timeout > 0) ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            // The loop guards against spurious wakeups and early notifies. A wait that stops on
            // the timeout ends the loop once the deadline passes.
            while (nReceivedAcks < nRecipients && System.currentTimeMillis() < endTime)
                wait(timeout > 0 ? timeout : 0);
        }

        /**
         * Used when a recipient goes away mid-broadcast so the waiter stops expecting its ack and
         * is not held until the timeout.
         */
        synchronized void removeRecipient() {
            nRecipients--;
            if (nReceivedAcks >= nRecipients)
                notify();
        }

        synchronized void setRecipients(int nRecipients) {
            this.nRecipients = nRecipients;
        }

        private void reset(int eventId, Object eventData, long timeout, int nRecipients) {
            init(eventId, getInternalEventName(eventId));
            this.eventData = eventData;
            this.timeout = timeout;
            this.nRecipients = nRecipients;
            nReceivedAcks = 0;
            acks = new HashMap<FabricAddress, Object>();
            errorAcks = new HashMap<FabricAddress, Throwable>();
        }

        synchronized void processAcks() {
            for (Map.Entry<FabricAddress, Throwable> entry : errorAcks.entrySet())
                logError("Processing of internal event [" + eventName + "] failed in " +
                    getRecipient(entry.getKey()) + "\nCause: " + Utils.formatException(entry.getValue(), "\n"));
            // Error replies are merged into the result map, so callers see a Throwable value for
            // each failed recipient.
            acks.putAll(errorAcks);
            // Recipients that never replied get MissingAck.OBJECT, which lets callers tell silence
            // apart from a null reply.
            if (nReceivedAcks < nRecipients) {
                Set<FabricAddress> missingRecipients = getMissingRecipients();
                // getMissingRecipients must return a mutable set, since it is pruned here.
                missingRecipients.removeAll(acks.keySet());
                missingRecipients.removeAll(errorAcks.keySet());
                for (FabricAddress address : missingRecipients) {
                    logError("Acknowledgement on internal event [" + eventName +
                        "] not received from " + getRecipient(address));
                    acks.put(address, MissingAck.OBJECT);
                }
                processMissingRecipients(missingRecipients);
            }
            else if (!suppressLog(eventData))
                logDebug("Acknowledgement on broadcast event [" + eventName + "] received " + logSuffix());
        }

        abstract String getRecipient(FabricAddress address);

        abstract Set<FabricAddress> getMissingRecipients();

        void processMissingRecipients(Set<FabricAddress> missingRecipients) {}

        @Override
        void logReceived(String recipient) {
            logDebug("Acknowledgement on broadcast event [" + eventName + "] received" +
                (recipient != null ? " from " + recipient : "."));
        }

        @Override
        void logReceived(FabricAddress sourceAddress, Object data) {
            doLogReceived(sourceAddress, data);
        }

        void doLogReceived(FabricAddress sourceAddress, Object data) {
            logReceived(getRecipient(sourceAddress));
        }

        abstract String logSuffix();
    }

    private class NodeBroadcastAckListener extends BroadcastAckListener {
        NodeBroadcastAckListener(int eventId) {super(eventId);}
        NodeBroadcastAckListener(int eventId, Object eventData, long timeout, int nRecipients) {
            super(eventId, eventData, timeout, nRecipients);
        }

        @Override
        void logReceived(FabricAddress sourceAddress, Object data) { }

        @Override
        String getRecipient(FabricAddress address) {
            return getNodeRecipient(address);
        }

        @Override
        Set<FabricAddress> getMissingRecipients() {
            return getNodeAddresses();
        }

        @Override
        String logSuffix() {
            return "from nodes.";
        }
    }

    private class UserNodeBroadcastAckListener extends NodeBroadcastAckListener {
        UserNodeBroadcastAckListener(int eventId, Object eventData, long timeout, int nRecipients) {
            super(eventId, eventData, timeout, nRecipients);
        }

        @Override
        void logReceived(FabricAddress sourceAddress, Object data) {
            // User broadcasts log each ack only when the event data does not suppress logging.
            if (!suppressLog(eventData))
                doLogReceived(sourceAddress, data);
        }
    }
}
