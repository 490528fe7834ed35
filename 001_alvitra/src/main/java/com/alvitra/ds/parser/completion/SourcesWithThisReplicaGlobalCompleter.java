/*
 * Completes the names of replication sources that hold a given replica, each name wrapped in
 * square brackets, so a source named s1 is offered as [s1]. The source list is computed once, in
 * the constructor.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SuggestionsPrefixCompleter;

import java.util.List;
import java.util.stream.Collectors;

public class SourcesWithThisReplicaGlobalCompleter implements PrefixCompleter{

	private SuggestionsPrefixCompleter completer = null;
	
	/**
	 * Every source is scanned, and it is kept when any of its replicas has an entity name equal to
	 * the given one.
	 */
	public SourcesWithThisReplicaGlobalCompleter(ReplicationEntityName replicaEntityName) {
		List<String> sources =
				DataspaceStore.getContext().getModerator().getReplicationSources(null).stream()
				              .filter(s -> s.listReplicas().stream()
				            		  		 .filter(replicaInfo -> replicaInfo.getReplicaEntityName().equals(replicaEntityName))
				            		  		 .count() > 0L)
				              .map(s -> "["+s.getName()+"]")
				              .collect(Collectors.toList());
		// The bracketed names become the fixed suggestion list, so sources added later are not
		// seen by this instance.
		completer = SuggestionsPrefixCompleter.build(sources.toArray(new Object[sources.size()]));
		completer.setSuggestionGroup(SuggestionGroup.REPLICATION_TARGET);
		
	}
	
	@Override
	public DSLCompletion complete(String prefix) {
		return completer.complete(prefix);
	}

}
