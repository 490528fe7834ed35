/*
 * Concrete fabric address type that passes each constructor form straight to its base class and
 * narrows clone to return this type, so callers need no cast.
 */
package com.alvitra.sef.exchange;

import com.alvitra.sef.dispatcher.AbstractFabricAddress;

public class FabricAddress extends AbstractFabricAddress {
	
	/**
	 * Shared instance built by the no-argument constructor.
	 */
	public static final FabricAddress NULL = new FabricAddress();
	
	public FabricAddress() {
		super();
	}
	
	public FabricAddress(byte domainNumber, byte clusterNumber, short nodeNumber, short componentNumber) {
		super(domainNumber, clusterNumber, nodeNumber, componentNumber);
	}
	
	public FabricAddress(FabricAddress nodeAddress, short componentNumber) {
		super(nodeAddress, componentNumber);
	}
	
	public FabricAddress(byte[] binaryForm) {
		super(binaryForm);
	}
	
	 @Override
	public FabricAddress clone() {
	        return (FabricAddress)super.clone();
	    }
	
}
