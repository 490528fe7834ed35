/*
 * Accumulates per-type counts of schema objects: add creates a zero entry on first use and sums
 * the counts, and addAll merges another type-to-count map into it.
 */
package com.alvitra.ds.utils.schemaserialization;

import java.util.HashMap;
import java.util.Map;

public class ObjectStatistics {

    private Map<ObjectType, Integer> stats = new HashMap<>();

    public void addAll(Map<ObjectType, Integer> artifactStats) {
        for (ObjectType type: artifactStats.keySet()) {
            add(type, artifactStats.get(type));
        }
    }

    public void add(ObjectType type, int count) {
        stats.putIfAbsent(type, 0);
        stats.put(type, stats.get(type) + count);
    }

    public void add(ObjectType type) {
        add(type, 1);
    }

    public int get(ObjectType type) {
        return stats.get(type);
    }
}
