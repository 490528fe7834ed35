/*
 * Carries a deployment advisory with its type, node name and management node name, under the fixed
 * event id EVENT_ID. The full constructor delegates to the no-argument one so that the event id is
 * set either way.
 */
package com.alvitra.sef.deploy;

import com.alvitra.sdo.advisory.AdvisoryEvent;

/**
 * This class represents all advisories generated as a result of a deployment.
 */
public final class DeploymentAdvisory extends AdvisoryEvent {
    public static final String EVENT_ID = "advisory.Deployment";

    // members
    private DeploymentAdvisoryType type = null;
    private String nodeName = null;
    private String mnodeName = null;


    public DeploymentAdvisory() {
        eventId = EVENT_ID;
    }


    public DeploymentAdvisory(DeploymentAdvisoryType type, String nodeName, String mnodeName) {
        // Runs the no-argument constructor first so that eventId is set before the fields are
        // filled.
        this();
        this.type = type;
        this.nodeName = nodeName;
        this.mnodeName = mnodeName;
    }


    public DeploymentAdvisoryType getType() {
        return type;
    }


    public String getNodeName() {
        return nodeName;
    }


    public String getManagementNodeName() {
        return mnodeName;
    }

}
