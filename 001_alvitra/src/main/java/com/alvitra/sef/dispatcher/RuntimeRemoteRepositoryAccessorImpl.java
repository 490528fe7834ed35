/*
 * Gives the runtime a remote repository accessor that is built from a fabric connection and a node
 * reference.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.moderator.FabricNodeReference;

class RuntimeRemoteRepositoryAccessorImpl extends AbstractRemoteRepositoryAccessor {

    RuntimeRemoteRepositoryAccessorImpl(AbstractFabricConnection connection, FabricNodeReference node) {
        super(connection, node);
    }
}
