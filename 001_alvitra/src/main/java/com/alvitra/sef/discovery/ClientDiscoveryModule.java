/*
 * Client discovery variant: it uses a random UUID string as its multicast id, sends requester type
 * 1, returns every link of the composite table, and never creates a missing directory file.
 */
package com.alvitra.sef.discovery;

import java.util.List;
import java.util.UUID;

public class ClientDiscoveryModule extends AbstractDiscoveryModule {

    public static final boolean
        DEFAULT_MULTICAST_ENABLED = true;

    public static final long
        DEFAULT_WAITING_TIME = 3;                   // seconds

    @Override
    List<DiscoveryLink> getDiscoveryResult() {

        return compositeDirectoryTable.getAllLinks();

    }

    @Override
    byte[] makeMulticastUniqueId() {

        return UUID.randomUUID().toString().getBytes();

    }

    @Override
    byte getRequesterType() {

        return 1;

    }

    @Override
    void writeNewDirectoryTable() {
        // Client module does not create a missing directory file
    }

}
