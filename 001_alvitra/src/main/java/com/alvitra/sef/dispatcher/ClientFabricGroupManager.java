/*
 * Keeps the client's groups in step with the exchange. Creating or dropping a group first sends an
 * internal request through the exchange, then changes the local group set, then raises a
 * GROUP_CREATED or GROUP_DROPPED sysplex update. Both operations are synchronized, so these three
 * steps run as one unit per manager. raiseInternalRequest turns every failure, thrown or returned,
 * into a FabricGroupManagerException.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;

/**
 * Class for managing client fabric groups
 */
class ClientFabricGroupManager extends AbstractFabricGroupManager {

    private ClientExchange exchange;

    ClientFabricGroupManager(ClientExchange exchange) {
        this.exchange = exchange;
    }

    /**
     * Creates new named fabric group with the specified group name.
     *
     * @param name
     *            The group name
     * @param description
     *            The group description
     * @throws FabricGroupManagerException
     */
    @Override
    public synchronized FabricGroup createGroup(String name, String description) throws FabricGroupManagerException {
        ClientFabricGroup group = new ClientFabricGroup(name, description, exchange);
        // The reply to request 44 becomes the group's uid before addGroup runs. The generic reply
        // is unboxed into uid here, so a null reply would throw a NullPointerException.
        group.uid = raiseInternalRequest(44, group);
        addGroup(group);

        exchange.onSysplexUpdate(ModeratorAdvisoryType.GROUP_CREATED, name);

        return group;
    }

    /**
     * Drops fabric group with specified group name.
     *
     * @param name
     *            The group name
     * @throws FabricGroupManagerException
     */
    @Override
    public synchronized void dropGroup(String name) throws FabricGroupManagerException {
        // An unknown name is ignored: no request is sent and no update is raised.
        if (existsGroup(name)) {
            raiseInternalRequest(45, name);
            removeGroup(name);

            exchange.onSysplexUpdate(ModeratorAdvisoryType.GROUP_DROPPED, name);
        }
    }

    /**
     * Remote invocation.
     */
    @SuppressWarnings("unchecked")
    <TReplyData> TReplyData raiseInternalRequest(int eventId, Object data) throws FabricGroupManagerException {
        TReplyData result;
        try {
            result = exchange.raiseInternalRequest(eventId, data);
        } catch (Exception exception) {
            // A FabricGroupManagerException found as the cause is rethrown unchanged. Any other
            // failure is wrapped with code 6011 and the request name looked up in
            // INTERNAL_EVENT_NAMES.
            if (exception.getCause() instanceof FabricGroupManagerException)
                throw (FabricGroupManagerException) exception.getCause();
            else
                throw new FabricGroupManagerException(6011,
                        "Raising of internal request [" + AbstractExchange.INTERNAL_EVENT_NAMES.get(eventId)
                                + "] failed.", exception);
        }
        // The exchange may also return the exception as the reply instead of throwing it, and that
        // case is thrown here too. The cast to TReplyData is unchecked.
        if (result instanceof FabricGroupManagerException)
            throw (FabricGroupManagerException) result;
        else
            return result;
    }

    @Override
    void createGroup(AbstractFabricGroup other) {
        // Adds a group built from another group's state, without sending a request or raising a
        // sysplex update.
        addGroup(new ClientFabricGroup(other, exchange));
    }
}
