package com.alvitra.ds.parser.completion;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SuggestionsPrefixCompleter;

import java.util.List;

/**
 * Completes with all replication sources or targets, optionally filtered.
 * Names of the current node are stripped of the node and dataspace type prefix.
 * Uses bracket notation to allow names with spaces.
 */
public class ReplicationSourceOrReplicaNameGlobalCompleter implements PrefixCompleter {

    private SuggestionsPrefixCompleter completer = null;

    /**
     * A null filter keeps every entity; the list is taken once at construction.
     */
    public ReplicationSourceOrReplicaNameGlobalCompleter(boolean replicationSource, EntityReferenceFilter filter) {
        // prefix to strip
        String nodeName = DataspaceStore.getContext().getName() + "://";
        List entities;
        if (replicationSource) {
            entities = DataspaceStore.getContext().getModerator().getReplicationSources(null);
        } else {
            entities = DataspaceStore.getContext().getModerator().getReplicationTargets(null);
        }

        // get the names and bracket them
        Object[] names = entities.stream()
                .filter(e -> filter != null ? filter.filter((EntityReference) e) : true)
                .map(e -> ((EntityReference)e).getName())
                .map(n -> {
                    String ns = (String) n;
                    // Names from other nodes are kept whole so they stay distinguishable.
                    if (ns.startsWith(nodeName)) {
                        ns = ns.substring(nodeName.length());

                        // the replication sources and targets carry their dataspace types in the entity name
                        // so we need to strip those off too
                        int colonPos = ns.indexOf(":");
                        // With no colon, colonPos is -1 and lastIndexOf returns -1, so the name is
                        // left as is after the node prefix.
                        int dataspaceTypeDot = ns.lastIndexOf(".", colonPos);
                        if (dataspaceTypeDot != -1)
                            ns = ns.substring(dataspaceTypeDot + 1);
                    }
                    return "[" + ns + "]";
                })
                .toArray();

        completer = SuggestionsPrefixCompleter.build(names);
        completer.setSuggestionGroup(replicationSource ?
                SuggestionGroup.REPLICATION_SOURCE :
                SuggestionGroup.REPLICATION_TARGET);
    }

    @Override
    public DSLCompletion complete(String prefix) {
        return completer.complete(prefix);
    }

    public interface EntityReferenceFilter {
        boolean filter(EntityReference ref);
    }
}
