/*
 * Implements a parameterless command that summarises the whole sysplex as property/value rows. The
 * rows cover the domain and UID, which services are bound or enabled, and, only when security is
 * on, the authentication module, anonymous registration and administrator names. They also include
 * the cluster list or a false Cluster flag, an uptime measured from the earliest node start, the
 * active node count and a global counter read from the exchange. Definition carries nothing but
 * the operation name.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Show information about a sysplex.
 */
public class DescribeSysplexOperation extends AbstractModeratorOperation {
    /**
     * Operation name.
     */
    public static final String NAME = "describe sysplex";

    /**
     * Creates instance of the operation.
     */
    public DescribeSysplexOperation() {
        super(false, true);
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE SYSPLEX");
        syntax.setDescription("Shows information about the sysplex.");
    }

    /** {@inheritDoc} */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new DescribeSysplexOperation.Definition();
    }

    /** {@inheritDoc} */
    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        callable.isSecurityEnabled();
        callable.isPresenceEnabled();
        callable.isClustered();
        RowSet result = new RowSet(createResultDescriptor());
        
        result.addToRowSet(new Object[]{"Domain", callable.getDomain()});
        result.addToRowSet(new Object[]{"UID", callable.getFabricUID()});
        result.addToRowSet(new Object[]{"Coherence", callable.isCoherenceAgentBound()});
        result.addToRowSet(new Object[]{"Security", callable.isSecurityEnabled()});
        // The security-specific rows are added only when security is enabled.
        if (callable.isSecurityEnabled()) {
            result.addToRowSet(new Object[]{"Authentication Module",
                callable.getAuthenticationModuleFactory().getActiveModuleConfiguration().getName()});
            result.addToRowSet(new Object[]{"Anonymous Registration", callable.getExchange().anonymousRegistration()});
            result.addToRowSet(new Object[]{"Administrators", getAdministrators()});
        }
        result.addToRowSet(new Object[]{"Dataspace", callable.isDataspaceBound()});
        result.addToRowSet(new Object[]{"Presence", callable.isPresenceEnabled()});
        // The label differs by mode: "Clusters" with the list from listClusters, or "Cluster" with
        // false.
        if (callable.isClustered())
            result.addToRowSet(new Object[]{"Clusters", listClusters()});
        else
            result.addToRowSet(new Object[]{"Cluster", false});
        
        // Uptime counts from the earliest start time among all fabric nodes, as found by
        // getStartTime.
        result.addToRowSet(new Object[]{"Uptime", Utils.toTimeString(System.currentTimeMillis() - getStartTime())});
        result.addToRowSet(new Object[]{"Active Nodes",  callable.getModerator().listFabricNodes().size()});
        result.addToRowSet(new Object[]{"Global Counter",  callable.getExchange().showGlobalCounter()});
        
        return new SLResponse(result);
    }

    private List<String> getAdministrators() throws Exception {
        // Only users flagged as administrators are kept, and each name is converted with toString
        // for display.
        return callable.getSecurityManager().getUsers().stream()
                .filter(User::isAdministrator)
                .map(user -> user.getName().toString())
                .collect(Collectors.toList());
    }
    
    private long getStartTime() {
        // Starting at Long.MAX_VALUE makes any real start time smaller; for nodes started at 1000
        // and 400 the result is 400, and with no nodes it stays Long.MAX_VALUE.
        long result = Long.MAX_VALUE;
        for (FabricNodeReference node : callable.getModerator().getFabricNodes())
            result = Math.min(result, node.getStartTime());
        return result;
    }

    /**
     * Creates result descriptor for the operation.
     * 
     * @return Result descriptor object.
     */
    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(12);
        addColumn(result, "Property");
        addColumn(result, "Value");
        return result;
    }

    /**
     * Holds definition of this operation.
     */
    public static class Definition extends AbstractSLStatement {
        /**
         * Creates new instance of this operation definition.
         */
        public Definition() {
            super(NAME);
        }
    }
}
