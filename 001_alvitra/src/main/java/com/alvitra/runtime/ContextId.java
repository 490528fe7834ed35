/*
 * Identifies a context by a long number drawn from a shared static allocator when the object is
 * built, and can bind it to a fabric address and the local host's IP address. acquire sets both
 * addresses, and release resets them to FabricAddress.NULL and null. The uuid stays fixed for the
 * object's life. Equality and hashing use the uuid alone, so the addresses play no part in
 * comparisons.
 */
package com.alvitra.runtime;

import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.sef.exchange.FabricAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ContextId {

	/**
	 * Static fields are set up at class load, before any instance exists, so the allocator is
	 * ready here even though it is declared below.
	 */
	private long uuid = UUID_ALLOCATOR.getNumber();
	private FabricAddress fabricAddress = FabricAddress.NULL;
	private InetAddress ipAddress = null;
	
	private static final LongNumberAllocatorSimple UUID_ALLOCATOR = new LongNumberAllocatorSimple();
	
	public ContextId() {
	}
	
	public ContextId(FabricAddress fabricAddress) {
		this.acquire(fabricAddress);
	}
	
	public void acquire(FabricAddress fabricAddress) {
		this.fabricAddress = fabricAddress;
		// Resolves the local host at each acquire; ipAddress becomes null if the host cannot be
		// resolved.
		this.ipAddress = this.getLocalIPAddress();
	}
	
	public void release() {
		this.fabricAddress = FabricAddress.NULL;
		this.ipAddress = null;
	}

	public long getUUID() {
		return this.uuid;
	}
	
	public InetAddress getIpAddress() {
		return this.ipAddress;
	}
	
	public FabricAddress getFabricAddress() {
		return this.fabricAddress;
	}
	
	@Override
	public String toString() {
		return this.fabricAddress.toString() + ":" + this.uuid;
	}
	
    @Override
    public boolean equals(Object other){
        if(this == other)
            return true;
        if((other == null) || !(other instanceof ContextId))
            return false;

        ContextId otherId = (ContextId)other;
        return this.uuid == otherId.uuid;
    }

    @Override
    public int hashCode(){
    	// Keeps only the low 32 bits of the uuid, which stays consistent with equals because both
    	// use only uuid.
    	return (int)this.uuid;
    }
	
	private InetAddress getLocalIPAddress() {
		InetAddress localAddress = null;
		try {
			localAddress = InetAddress.getLocalHost();
		} catch(UnknownHostException theException) {
			localAddress = null;
		}
		return localAddress;
	}

}
