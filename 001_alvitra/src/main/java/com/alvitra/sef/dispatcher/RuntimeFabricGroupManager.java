package com.alvitra.sef.dispatcher;

import com.alvitra.lib.numalloc.NumberAllocatorException;
import com.alvitra.lib.numalloc.ShortNumberAllocator;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupManagerException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages FabricGroup entities for the runtime.
 *
 */
class RuntimeFabricGroupManager extends AbstractFabricGroupManager {
    RuntimeExchange exchange;
    ShortNumberAllocator uidAllocator = new ShortNumberAllocator();
    
    /**
     * Flag is set when token is received and reset when the token is updated
     * for an outgoing message.
     */
    boolean hasToken = true;
    
    /**
     * Guards hasToken and is notified when a token arrives.
     */
    final Object tokenMutex = new Object();
    
    RuntimeFabricGroupManager(RuntimeExchange exchange) {
        this.exchange = exchange;
    }
    
    @Override
    public FabricGroup createGroup(String groupName, String categoryName) throws FabricGroupManagerException {
        return exchange.createGroup(groupName, categoryName, null);
    }
    
    /**
     * Performs the local creation; createGroup routes through the exchange, which is expected to
     * call back here.
     */
    RuntimeFabricGroup doCreateGroup(String groupName, String categoryName) 
    throws FabricGroupManagerException {
        checkGroupExistence(groupName);
        try {
            RuntimeFabricGroup newGroup = new RuntimeFabricGroup(groupName, categoryName, uidAllocator.getNumber(), this);
            addGroup(newGroup);
            return newGroup;
        } catch (NumberAllocatorException ex) {
            // Allocator exhaustion is reported as a group-manager error so callers see one
            // exception type.
            throw new FabricGroupManagerException(6127, "Too many groups in sysplex (" + Short.MAX_VALUE + ").");
        }
    }

    @Override
    void createGroup(AbstractFabricGroup from) {
        addGroup(new RuntimeFabricGroup(from, this));
        try {
            uidAllocator.getNumber(); // allocate and discard a number for the added group
        } catch (NumberAllocatorException ex) {}
    }
    
    @Override
    public void dropGroup(String groupName) throws FabricGroupManagerException {
        exchange.dropGroup(groupName, null);
    }
    
    /**
     * Returns null when no such group exists; a group that still has members is never dropped.
     */
    FabricGroup doDropGroup(String groupName) throws FabricGroupManagerException { 
        FabricGroup group = lookupGroup(groupName);
        if (group != null) {
            if (group.hasMembers()) 
                throw new FabricGroupManagerException(6091, "Group '" + groupName + "' has members and cannot be dropped.");
            return removeGroup(groupName);
        } else {
            return null;
        }
    }

    @Override
    AbstractFabricGroup removeGroup(String groupName) {
        AbstractFabricGroup removedGroup = super.removeGroup(groupName);
        if (removedGroup != null) {
            // The uid is released before destroy so it can be reused by the next created group.
            uidAllocator.releaseNumber(removedGroup.uid);
            removedGroup.destroy();
        }
        return removedGroup;
    }
    
    RuntimeFabricGroup getGroup(String groupName) {
        FabricGroup group = lookupGroup(groupName);
        // The cast assumes every group held by this manager is a RuntimeFabricGroup.
        return group != null ? (RuntimeFabricGroup)group : null;
    }
    
    /**
     * Applies the event numbers carried by the token to the known groups.
     * @param tokenBuffer sequence of group number and event number pairs
     */
    void onToken(ByteBuffer tokenBuffer) {
        // With no groups the token is ignored entirely and waiting output threads are not
        // notified.
        if (hasGroups()) {
            while (tokenBuffer.remaining() > 0) {
                // Each entry is 10 bytes: a 2-byte group number followed by an 8-byte event
                // number. The event number is read even for unknown groups so the buffer stays
                // aligned on the next pair.
                short groupNumber = tokenBuffer.getShort();
                RuntimeFabricGroup group = (RuntimeFabricGroup)doGetGroup(groupNumber);
                long eventNumber = tokenBuffer.getLong();
                if (group != null) 
                    group.setEventNumber(eventNumber);
            }
            notifyOnToken();
        }
    }

    /**
     * Notifies runtime group output threads to distribute group tokens.
     */
    void notifyOnToken() {
        // notify group output threads to update tokens
        synchronized (tokenMutex) {
            hasToken = true;
            tokenMutex.notifyAll();
        }
    }
    
    /**
     * Appends the token chunks of the groups to the supplied token. Latches hasToken flag.
     * @param data token of the outgoing message
     * @return the token with group chunks appended, or the supplied token if there are none
     */
    byte[] updateToken(byte[] data) {
        // Cleared without holding tokenMutex, unlike notifyOnToken.
        hasToken = false;
        if (hasGroups()) {
            List<ByteBuffer> buffers = new ArrayList<>(groups.size());
            for (AbstractFabricGroup g : groups.values()) {
                ByteBuffer buf = ((RuntimeFabricGroup)g).getTokenChunk();
                if (buf != null) {
                    buffers.add(buf);
                }
            }
            if (!buffers.isEmpty()) {
                // Sized as 10 bytes per chunk, matching the short-plus-long pairs read in onToken;
                // for example, a 20-byte token with 3 chunks gives a 50-byte buffer.
                ByteBuffer buffer = ByteBuffer.allocate(data.length + buffers.size() * 10);
                buffer.put(data);
                for (ByteBuffer buf : buffers) {
                    // Each chunk is assumed to hold exactly 10 remaining bytes; a larger chunk
                    // would overflow the buffer.
                    buffer.put(buf);
                }
                return buffer.array();
            } else {
                return data;
            }
        } else {
            return data;
        }
        
    }
    
    @Override
    void clear() {
        super.clear();
    }
}
