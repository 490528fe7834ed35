/*
 * Offers the bracketed full entity names of every replica of every replication source as
 * completion candidates. The list is read once from the moderator in the constructor and frozen
 * into a prefix completer. complete only delegates to it, so replicas added later are not offered
 * by an existing instance.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SuggestionsPrefixCompleter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Completes with the full entity names of all replicas of all replication sources.
 * Uses bracket notation to allow names with spaces.
 */
public class ReplicasOfSourcesGlobalCompleter implements PrefixCompleter {

    private SuggestionsPrefixCompleter completer = null;

    public ReplicasOfSourcesGlobalCompleter() {
        List<Object> replicas = new ArrayList<>();
        DataspaceStore.getContext().getModerator().getReplicationSources(null).stream().forEach(s -> {
            // Two sources with replicas a and b add [a] and [b]. Names repeated across sources are
            // kept as they are.
            replicas.addAll(s.listReplicas().stream()
                    .map(r -> "[" + r.getReplicaEntityName().getFullName() + "]")
                    .collect(Collectors.toList()));
        });
        completer = SuggestionsPrefixCompleter.build(replicas.toArray());
        completer.setSuggestionGroup(SuggestionGroup.REPLICATION_TARGET);
    }

    @Override
    public DSLCompletion complete(String prefix) {
        return completer.complete(prefix);
    }
}
