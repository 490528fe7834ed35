/*
 * Builds a fixed list of completion candidates from non-synchronous replication sources, converted
 * to queue names. Unless global is true, only sources whose name starts with this node's name plus
 * :// are kept. Queue names on this node are shortened by that prefix and by their dataspace type,
 * and every name is bracketed. complete then only delegates to the list built at construction.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.replication.ReplicationQueue;
import com.alvitra.ds.replication.ReplicationUtil;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SuggestionsPrefixCompleter;

import java.util.List;

/**
 * Completer for (non-synchronous) replication queue names, of the current node only unless global
 */
public class ReplicationQueueNameCompleter implements PrefixCompleter {

    private SuggestionsPrefixCompleter completer;

    public ReplicationQueueNameCompleter(boolean global) {
        // prefix to strip
        String nodeName = DataspaceStore.getContext().getName() + "://";

        // list replication sources
        List entities = DataspaceStore.getContext().getModerator().getReplicationSources(null);

        // get the names and bracket them
        Object[] names = entities.stream()
                .filter(e -> !((ReplicationSourceReference) e).isSync())
                .filter(e -> global || ((ReplicationSourceReference) e).getName().startsWith(nodeName))
                .map(e -> {
                    return ReplicationUtil.replicationSourceReferenceToQueueFullName((ReplicationSourceReference) e);
                })
                .map(n -> {
                    String ns = (String) n;
                    if (ns.startsWith(nodeName)) {
                        ns = ns.substring(nodeName.length());
                        ns = ReplicationQueue.removeDataspaceTypeFromName(ns);
                    }
                    return "[" + ns + "]";
                })
                .toArray();

        completer = SuggestionsPrefixCompleter.build(names);
        completer.setSuggestionGroup(SuggestionGroup.REPLICATION_QUEUE);
    }

    @Override
    public DSLCompletion complete(String prefix) {
        return completer.complete(prefix);
    }
}
