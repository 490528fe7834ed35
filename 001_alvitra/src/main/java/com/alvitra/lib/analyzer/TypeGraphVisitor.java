package com.alvitra.lib.analyzer;

/**
 * Visitor called for each node during a TypeGraph traversal.
 */

public interface TypeGraphVisitor
{
    /**
     * Return false to skip the node's children and its afterChildrenVisit call.
     */
    public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException;

    public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException;
}
