/*
 * Keeps one prototype instance of each built-in advisory type, keyed by event identifier, and
 * answers whether an identifier is built in. The static initializer fills the map once when the
 * class loads, and the three static methods only read it. isSystem checks a key, listEventIds
 * copies the keys into a new list, and getEventPrototypes copies the map. Both copies are shallow,
 * so callers receive the same prototype objects the map holds.
 */
package com.alvitra.sdo.advisory;

import com.alvitra.runtime.stats.threshold.CpuThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.DiskThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.MemoryThresholdAdvisory;
import com.alvitra.sef.accessor.FabricComponentAccessorAdvisory;
import com.alvitra.sef.coherence.CoherenceAgentAdvisory;
import com.alvitra.sef.container.LogGenerationAdvisory;
import com.alvitra.sef.container.LogThresholdAdvisory;
import com.alvitra.sef.deploy.DeploymentAdvisory;
import com.alvitra.sef.exchange.ClientThresholdAdvisory;
import com.alvitra.sef.exchange.FabricExchangeAdvisory;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.scheduler.SchedulerAdvisory;
import com.alvitra.sef.security.SecurityAdvisory;
import com.alvitra.sef.service.advisories.ServiceCallAdvisory;
import com.alvitra.tools.mnode.ManagedNodeStateAdvisory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class manager for built-in or system advisories.
 *
 * Internally this class contains all the system advisories, and
 * enables to access to the contents.
 */
public class SystemAdvisories
{
    /** System advisory prototypes by event identifier, to check rapidly if an EventId is a system advisory. */
	private static final Map<String,AdvisoryEvent> SYSTEM_ADVISORIES = new HashMap<String,AdvisoryEvent>();

    /**
     * Runs once at class load. Keys are string literals or a class's EVENT_ID constant. A literal
     * must equal the identifier the class assigns itself, or isSystem misses it. Putting the same
     * key twice keeps only the later prototype.
     */
    static
    {
        SYSTEM_ADVISORIES.put("advisory.BlockedThread", new BlockedThreadAdvisory());
        SYSTEM_ADVISORIES.put("advisory.ds.BlockedSession", new BlockedDataspaceSessionAdvisory());
        SYSTEM_ADVISORIES.put("advisory.fabric.ClientThreshold", new ClientThresholdAdvisory());
        SYSTEM_ADVISORIES.put("advisory.CoherenceAgent", new CoherenceAgentAdvisory());
        SYSTEM_ADVISORIES.put("advisory.component.StateChange", new ComponentStateChangeAdvisory());
        SYSTEM_ADVISORIES.put("advisory.connection.StateChange", new ConnectionStateChangeAdvisory());
        SYSTEM_ADVISORIES.put("advisory.stats.CpuThreshold", new CpuThresholdAdvisory());
        SYSTEM_ADVISORIES.put("advisory.service.blocked", new DaemonServiceBlockedAdvisory());
        SYSTEM_ADVISORIES.put("advisory.ds.metric", new DataspaceMetricAdvisory());
        SYSTEM_ADVISORIES.put("advisory.ds.notif", new DataspaceStateAdvisory());
        SYSTEM_ADVISORIES.put("advisory.Deployment", new DeploymentAdvisory());
        SYSTEM_ADVISORIES.put("advisory.stats.DiskThreshold", new DiskThresholdAdvisory());
        SYSTEM_ADVISORIES.put("advisory.exec.EventTrigger", new EventTriggerAdvisory());
        SYSTEM_ADVISORIES.put("advisory.fabric.ComponentAccessor", new FabricComponentAccessorAdvisory());
        SYSTEM_ADVISORIES.put("advisory.fabric.Exchange", new FabricExchangeAdvisory());
        SYSTEM_ADVISORIES.put("advisory.fabric.Moderator", new FabricModeratorAdvisory());
        SYSTEM_ADVISORIES.put("advisory.client.http", new HTTPClientAdvisory());
        SYSTEM_ADVISORIES.put("advisory.client.http.rest", new HTTPRestClientAdvisory());
        SYSTEM_ADVISORIES.put("advisory.journal.file.table.StateChange", new JournalFileTableStateChangeAdvisory());
        SYSTEM_ADVISORIES.put("advisory.log.file.table.StateChange", new LogFileTableStateChangeAdvisory());
        SYSTEM_ADVISORIES.put("advisory.log.Generation", new LogGenerationAdvisory());
        SYSTEM_ADVISORIES.put("advisory.log.Threshold", new LogThresholdAdvisory());
        SYSTEM_ADVISORIES.put("advisory.tnode.State", new ManagedNodeStateAdvisory());
        SYSTEM_ADVISORIES.put("advisory.stats.MemoryThreshold", new MemoryThresholdAdvisory());
        // Keying by EVENT_ID ties each key to the constant that class uses in its own constructor.
        SYSTEM_ADVISORIES.put(ReplicaMetricAdvisory.EVENT_ID,  new ReplicaMetricAdvisory());
        SYSTEM_ADVISORIES.put(ReplicaStateChangeAdvisory.EVENT_ID, new ReplicaStateChangeAdvisory());
        SYSTEM_ADVISORIES.put("advisory.replica.Timeout", new ReplicaTimeoutAdvisory());
        SYSTEM_ADVISORIES.put(ReplicationFailAdvisory.EVENT_ID, new ReplicationFailAdvisory());
        SYSTEM_ADVISORIES.put(ReplicationExceptionAdvisory.EVENT_ID, new ReplicationExceptionAdvisory());
        SYSTEM_ADVISORIES.put(ReplicationSourceMetricAdvisory.EVENT_ID, new ReplicationSourceMetricAdvisory());
        SYSTEM_ADVISORIES.put(RepositoryStateChangeAdvisory.EVENT_ID, new RepositoryStateChangeAdvisory());
        SYSTEM_ADVISORIES.put(RepositoryArtifactStateChangeAdvisory.EVENT_ID, new RepositoryArtifactStateChangeAdvisory());
        // Every prototype comes from a no-argument constructor, so this one has a null message and
        // INFO severity.
        SYSTEM_ADVISORIES.put(RuntimeAdvisory.EVENT_ID, new RuntimeAdvisory());
        SYSTEM_ADVISORIES.put("advisory.Scheduler", new SchedulerAdvisory());
        SYSTEM_ADVISORIES.put("advisory.Security", new SecurityAdvisory());
        SYSTEM_ADVISORIES.put("advisory.service.Call", new ServiceCallAdvisory());
        // init has not run on this prototype, so its metric name, description and message are null
        // and its thresholds are zero.
        SYSTEM_ADVISORIES.put(ServiceMetricAdvisory.EVENT_ID, new ServiceMetricAdvisory());
        // Starts with an empty property map; setProperty only updates existing keys, so nothing
        // can be set until init runs.
        SYSTEM_ADVISORIES.put(ServiceStateAdvisory.EVENT_ID, new ServiceStateAdvisory());
        // Holds zero thread ids and null names and stack traces.
        SYSTEM_ADVISORIES.put(ThreadDeadlockAdvisory.EVENT_ID, new ThreadDeadlockAdvisory());
        SYSTEM_ADVISORIES.put("advisory.client.xmpp", new XMPPClientAdvisory());
        SYSTEM_ADVISORIES.put("advisory.connection.xmpp.StateChange", new XMPPConnectionStateChangeAdvisory());
        SYSTEM_ADVISORIES.put("advisory.virtual.server.StateChange", new VirtualServerStateChangeAdvisory());
    }

    /**
     * Returns whether an event identifier belongs to a system advisory.
     * @return {@code true} if the identifier is a system advisory, otherwise {@code false}.
     */
    public static boolean isSystem(String eventId)
    {
        // An exact, case-sensitive key match, and a null eventId gives false.
        return SYSTEM_ADVISORIES.containsKey(eventId);
    }

    /**
     * Returns the list of current system advisories identifiers.
     *
     * @return List of System Event identifiers.
     */
    public static List<String> listEventIds()
    {
        // Order follows HashMap iteration and is not sorted. The list is a fresh copy, so editing
        // it leaves the registry unchanged.
        return new ArrayList<>(SYSTEM_ADVISORIES.keySet());
    }

    /**
     * Returns a copy of the map of installed system advisory prototypes.
     *
     * @return Map of System Advisories.
     */
    public static Map<String, AdvisoryEvent> getEventPrototypes()
    {
       // Adding or removing entries here leaves the registry untouched, but the values are the
       // same prototype objects it holds.
       return new HashMap<>(SYSTEM_ADVISORIES);
    }
}
