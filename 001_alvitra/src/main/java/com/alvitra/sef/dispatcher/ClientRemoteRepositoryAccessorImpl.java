/*
 * A client-side repository accessor that adds nothing to its base and only passes the connection
 * and node to it.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.moderator.FabricNodeReference;

class ClientRemoteRepositoryAccessorImpl extends AbstractRemoteRepositoryAccessor {

    ClientRemoteRepositoryAccessorImpl(RemoteFabricConnection fabricConnection, FabricNodeReference node) {
        super(fabricConnection, node);
    }
}
