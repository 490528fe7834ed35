package com.alvitra.sef.discovery;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.utils.Utils;

/**
 * Class that service discovery link
 */
public class DiscoveryLink {

    private String nodeName;
    private String address;
    private Boolean backup;

    /**
     * Resolved form of address, cached after the first successful resolution and cleared only by a
     * new resolve call.
     */
    private transient LinkAddress linkAddress;
    private transient MacroProcessor macroProcessor;

    /**
     * Creates a discovery link with the specified address
     */
    public DiscoveryLink(String address) {
        this.address = address;
    }

    /**
     * Creates discovery link with specified node name and address
     *
     * @param nodeName the logical name of the Fabric node (remote node)
     * @param address  address for the link
     */
    public DiscoveryLink(String nodeName, String address) {
        this(address);
        this.nodeName = nodeName;
    }

    /**
     * Creates a discovery link with the specified node name and address.
     *
     * @param nodeName the logical name of the Fabric node (remote node)
     * @param address  address for the link.
     * @param backup   Discovery link is considered to be backup.
     */
    public DiscoveryLink(String nodeName, String address, Boolean backup) {
        this(nodeName, address);
        this.backup = backup;
    }

    /**
     * Returns the name of the node to which the specified discovery link points.
     *
     * @return name of the node.
     */
    public String getNodeName() {
        return nodeName;
    }

    /**
     * Returns the address of the node to which the specified discovery link points.
     *
     * @return {@link LinkAddress} of the discovery link
     */
    public LinkAddress getLinkAddress() {
        // Lazy resolution; on failure the error is logged and null returned, and the next call
        // tries again.
        if (linkAddress == null && address != null) {
            try {
                resolveAddress();
            } catch (FabricException exception) {
                Trace.logError(DiscoveryLink.class, "Invalid discovery link '" + this.toString() + "': " + exception.getMessage());
            }
        }
        return linkAddress;
    }

    /**
     * Returns `true` if the specified discovery link is considered as backup.
     *
     * @return `true` if the specified discovery link is considered as backup.
     */
    public boolean isBackup() {
        // A null flag, as when the two-argument constructors are used, means primary.
        return backup != null ? backup : false;
    }

    /**
     * Initialize the DiscoveryLink with macro processor
     */
    void init(MacroProcessor macroProcessor) {
        this.macroProcessor = macroProcessor;
    }

    /**
     * Unlike getLinkAddress, this always re-resolves and reports failure as error 6130.
     */
    void resolve(MacroProcessor macroProcessor) throws DiscoveryModuleException {
        init(macroProcessor);
        try {
            resolveAddress();
        } catch (FabricException exception) {
            throw new DiscoveryModuleException(6130, exception);
        }
    }

    private void resolveAddress() throws FabricException {
        String resolvedAddress = macroProcessor != null ? macroProcessor.process(address) : address;
        // An address with a scheme is parsed whole; a bare host and port defaults to the TLP
        // protocol. A null address throws NullPointerException here.
        this.linkAddress = resolvedAddress.contains("://") ?
                new LinkAddress(resolvedAddress) :
                new LinkAddress(LinkProtocol.TLP, new Address(resolvedAddress));
    }

    String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        // The address is compared ignoring case while the node name is exact, but hashCode is
        // case-sensitive, so links that differ only in address case are equal yet may hash
        // differently.
        return this == other || other instanceof DiscoveryLink &&
                Utils.equals(nodeName, ((DiscoveryLink) other).nodeName) &&
                Utils.equalsIgnoreCase(address, ((DiscoveryLink) other).address);
    }

    @Override
    public int hashCode() {
        // A null name or address hashes as the text "null".
        return (nodeName + address).hashCode();
    }

    @Override
    public String toString() {
        return nodeName + (address != null ? "(" + address + ")" : "");
    }
}
