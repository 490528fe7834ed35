package com.alvitra.lib.analyzer;

/**
 * TypeAnalyzer algorithms to detect when to prune objectgraph
 */

public interface TypeGraphCreationStrategy
{
    /**
     * Decides per node whether its members are expanded when the graph is built.
     */
    boolean shouldSkipChildren(TypeGraph graph) throws TypeAnalyzerException;

    TypeGraph getGraphNode(TypeGraph graph) throws TypeAnalyzerException;

    boolean shouldIncludeParentTypes();
}
