/*
 * Base for trigger action helpers: init stores a transient runtime context, which must be an
 * AbstractRuntimeContext for getConnection to obtain its system connection.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;

public abstract class EventTriggerActionHelper extends CloneableDataObject {
    protected transient RuntimeContext context;

    protected void init(RuntimeContext context) {
        this.context = context;
    }

    protected FabricConnection getConnection() {
        return ((AbstractRuntimeContext)context).getSystemConnection();
    }
}
