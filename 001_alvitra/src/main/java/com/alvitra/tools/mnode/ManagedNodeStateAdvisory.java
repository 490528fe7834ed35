/*
 * Advisory event that reports a managed node's name, state and process id. Both constructors set
 * eventId to EVENT_ID. The fields are assigned only through the three-argument constructor and
 * have no setters; the no-argument form leaves name and state null and pid 0.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.advisory.AdvisoryEvent;

public final class ManagedNodeStateAdvisory extends AdvisoryEvent {

    private String                  nodeName;
    private ManagedNode.State       state;
    private int                     pid;

    public ManagedNodeStateAdvisory() {
        eventId = EVENT_ID;
    }

    public ManagedNodeStateAdvisory(String nodeName, ManagedNode.State state, int pid) {
        this();
        this.nodeName = nodeName;
        this.state = state;
        this.pid = pid;
    }

    public String getNodeName() {
        return nodeName;
    }

    public ManagedNode.State getState() {
        return state;
    }

    public int getProcessID() {
        return pid;
    }

    public static final String EVENT_ID = "advisory.tnode.State";
}
