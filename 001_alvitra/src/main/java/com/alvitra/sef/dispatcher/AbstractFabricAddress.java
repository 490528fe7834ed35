package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.OptimizedObject;
import com.alvitra.sef.exchange.FabricAddress;

/**
 * Class to describe a component in the server fabric
 * 
 * Class holds the domain number, cluster number, node number and component number that together constitute an unique address
 *
 */
public abstract class AbstractFabricAddress extends OptimizedObject implements Comparable<AbstractFabricAddress> {
	
	/**
	 * One byte for domain, one for cluster, and two bytes each for node and component.
	 */
	public final static int BINARY_SIZE = 6;
	
	private byte domainNumber = 0;
	private byte clusterNumber = 0;
	private short nodeNumber = 0;
	private short componentNumber = 0;
	
	/**
	 * @return the domainNumber
	 */
	public byte getDomainNumber() {
		return domainNumber;
	}

	/**
	 * @return the clusterNumber
	 */
	public byte getClusterNumber() {
		return clusterNumber;
	}

	/**
	 * @return the nodeNumber
	 */
	public short getNodeNumber() {
		return nodeNumber;
	}

	/**
	 * @return the componentNumber
	 */
	public short getComponentNumber() {
		return componentNumber;
	}
		
	@Override
	public int compareTo(AbstractFabricAddress o) {
		// Ordering is domain, then cluster, then node, then component, matching the order of
		// fields in the binary form. Byte and short fields compare signed, so a value stored as
		// 0x80 sorts before 0.
		if (domainNumber < o.domainNumber) {
			return -1;
		} else if (domainNumber > o.domainNumber) {
			return 1;
		} else if (clusterNumber < o.clusterNumber) {
			return -1;
		} else if (clusterNumber > o.clusterNumber) {
			return 1;
		} else if (nodeNumber < o.nodeNumber) {
			return -1;
		} else if (nodeNumber > o.nodeNumber) {
			return 1;
		} else if (componentNumber < o.componentNumber) {
			return -1;
		} else if (componentNumber > o.componentNumber) {
			return 1;
		} else {
			return 0;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof AbstractFabricAddress) {
				AbstractFabricAddress address = (AbstractFabricAddress) obj;
				return domainNumber == address.domainNumber && clusterNumber == address.clusterNumber && nodeNumber == address.nodeNumber && componentNumber == address.componentNumber;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public int hashCode() {
		// Only node and component numbers feed the hash, so addresses differing just in domain or
		// cluster collide; equals still tells them apart, which keeps the equals/hashCode
		// contract.
		return (nodeNumber << 16) | (componentNumber & 0xffff);
	}
	
	/**
	 * Check if address is empty
	 * @return	true if domain/cluster/node/component numbers are all zeros
	 */
	public boolean isNull() {
		return domainNumber == 0 && clusterNumber == 0 && nodeNumber == 0 && componentNumber == 0;
	}
	
	/**
	 * Check if this address is on the same node with the given address
	 * @param address	address to check with
	 * @return	true if domain, cluster and node numbers are equal
	 */
	public boolean belongsToSameNode(AbstractFabricAddress address) {
		return domainNumber == address.domainNumber && clusterNumber == address.clusterNumber && nodeNumber == address.nodeNumber;
	}
	
	/**
	 * Check if this address is in the same cluster with the given address
	 * @param address	address to check with
	 * @return	true if domain and cluster numbers are equal
	 */
	public boolean matchesCluster(AbstractFabricAddress address) {
		return domainNumber == address.domainNumber && clusterNumber == address.clusterNumber;
	}
	
	/**
	 * Check if this address is in the given cluster
	 * @param clusterNumber	cluster number
	 * @return	true if clusterNumbers are equal
	 */
	public boolean matchesCluster(byte clusterNumber) {
		return this.clusterNumber == clusterNumber;
	}
	
	private transient FabricAddress nodeAddress = null; 
	
	/**
	 * Node address this component belongs to
	 * 
	 * Create a FabricAddress with same domain, cluster and node numbers and component number 0
	 * 
	 * @return	this address if component number is 0, parent address otherwise
	 */
	public FabricAddress getNodeAddress() {
		if (nodeAddress == null) {
			if (componentNumber == 0) {
				// A component number of 0 means this object is itself the node address, so it
				// caches itself; the cast needs the runtime type to be FabricAddress.
				nodeAddress = (FabricAddress) this;
			} else {
				nodeAddress = new FabricAddress(domainNumber, clusterNumber, nodeNumber, (short) 0);
			}
		}
		return nodeAddress;
	}
	
	/**
	 * Empty constructor for derived classes
	 */
	protected AbstractFabricAddress() {}

	/**
	 * Constructor to create from domain/cluster/node/component numbers
	 * 
	 * @param domainNumber		domain number
	 * @param clusterNumber		cluster number
	 * @param nodeNumber 		node number
	 * @param componentNumber	component number
	 */
	protected AbstractFabricAddress(byte domainNumber, byte clusterNumber, short nodeNumber, short componentNumber) {
		this.domainNumber = domainNumber;
		this.clusterNumber = clusterNumber;
		this.nodeNumber = nodeNumber;
		this.componentNumber = componentNumber;
	}
	
	/**
	 * Constructor to create from byte array, high byte first; arrays of other length leave the address empty
	 * 
	 * @param binaryForm	byte array of address fields
	 */
	protected AbstractFabricAddress(byte [] binaryForm) {
		if (binaryForm.length == BINARY_SIZE) {
			this.domainNumber = binaryForm[0];
			this.clusterNumber = binaryForm[1];
			// The low byte is masked with 0xff to stop sign extension from overwriting the high
			// byte; bytes {0x01, 0x80} give node number 0x0180 = 384, not -128.
			this.nodeNumber = (short) (binaryForm[2] << 8 | (binaryForm[3] & 0xff));
			this.componentNumber = (short) (binaryForm[4] << 8 | (binaryForm[5] & 0xff));
			// The given array is kept as the cached binary form, so changing it afterwards would
			// change what this address reports in binary form.
			this.binaryForm = binaryForm;
		}
	}
	
	/**
	 * Constructor to create component address from node address and component number
	 * @param nodeAddress	parent node address
	 * @param componentNumber	component number
	 */
	protected AbstractFabricAddress(AbstractFabricAddress nodeAddress, short componentNumber) {
		this(nodeAddress.domainNumber, nodeAddress.clusterNumber, nodeAddress.nodeNumber, componentNumber);
		// The given node address is cached as the parent, so later setter calls on this component
		// also update that shared object.
		this.nodeAddress = (FabricAddress) nodeAddress;
	}
	
	/**
	 * Set domain number
	 * @param domainNumber	domain number
	 */
	protected void setDomainNumber(final byte domainNumber) {
		this.domainNumber = domainNumber;
		doSetNumber(() -> nodeAddress.setDomainNumber(domainNumber));
	}

	/**
	 * Set cluster number
	 * @param clusterNumber	cluster number
	 */
	protected void setClusterNumber(final byte clusterNumber) {
		this.clusterNumber = clusterNumber;
		doSetNumber(() -> nodeAddress.setClusterNumber(clusterNumber));
	}

	/**
	 * Set node number
	 * @param nodeNumber	node number
	 */
	protected void setNodeNumber(final short nodeNumber) {
		this.nodeNumber = nodeNumber;
		doSetNumber(() -> nodeAddress.setNodeNumber(nodeNumber));
	}

	/**
	 * Set cluster and node numbers; cluster number is only changed when positive
	 * @param clusterNumber	cluster number
	 * @param nodeNumber	node number
	 */
	protected void setNumbers(final byte clusterNumber, final short nodeNumber) {
		// Zero or negative cluster numbers mean "keep the current cluster"; needUpdate uses the
		// same rule.
		if (clusterNumber > 0) {
			this.clusterNumber = clusterNumber;			
		}
		this.nodeNumber = nodeNumber;
		// The same positive-only rule for the cluster number applies when it is passed to the
		// cached node address.
		doSetNumber(() -> nodeAddress.setNumbers(clusterNumber, nodeNumber));
	}
	
	// Propagates the change to a separate cached node address, then clears cached forms
	private void doSetNumber(Runnable setter) {
		// A self-referencing cache already holds the new value, and calling the setter on it would
		// recurse back into this method without end.
		if (nodeAddress != null && nodeAddress != this) {
			setter.run();
		}
		// Runs after every field change, whether or not a separate node address exists, so cached
		// string and binary forms never show old numbers.
		reset();
	}
	
	/**
	 * Set component number
	 * @param componentNumber	component number
	 */
	protected void setComponentNumber(final short componentNumber) {
		this.componentNumber = componentNumber;
		// The component number is not part of the node address, so nothing is passed on to the
		// cached node address; only cached forms are cleared.
		reset();
	}
	
	/**
	 * Check if address needs update
	 * @param clusterNumber	cluster number, ignored unless positive
	 * @param nodeNumber	node number
	 * @return	true if node number or positive cluster number differ from this address
	 */
	protected boolean needUpdate(final byte clusterNumber, final short nodeNumber) {
		return this.nodeNumber != nodeNumber || (clusterNumber > 0 && this.clusterNumber != clusterNumber);
	}
	
	@Override
	protected String toStringForm() {
		return domainNumber + "." + clusterNumber + "." + nodeNumber + "." + componentNumber;
	}

	@Override
	protected byte[] toBinaryForm() {
		byte [] binaryForm = new byte[BINARY_SIZE];
		binaryForm[0] = domainNumber;
		binaryForm[1] = clusterNumber;
		// Big-endian, high byte first, so the byte array constructor reads back the same values;
		// node 384 is written as 0x01, 0x80.
		binaryForm[2] = (byte) (nodeNumber >> 8);
		binaryForm[3] = (byte) nodeNumber;
		binaryForm[4] = (byte) (componentNumber >> 8);
		binaryForm[5] = (byte) componentNumber;
		return binaryForm;
	}
}
