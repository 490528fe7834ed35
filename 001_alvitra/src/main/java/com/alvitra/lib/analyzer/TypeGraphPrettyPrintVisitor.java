/*
 * Draws the graph as an ASCII tree with "|" and "+--" connectors. A stack holds one entry for each
 * ancestor below the root, recording whether that ancestor was the last of its siblings. An entry
 * is pushed in visit and popped after the node's children.
 */
package com.alvitra.lib.analyzer;

import java.util.Stack;

/**
 * Visitor object for TypeGraphs that generates pretty print format.
 */

public class TypeGraphPrettyPrintVisitor extends TypeGraphPrintVisitor
{
    protected Stack<Boolean> isLastChildStack = new Stack<Boolean>();

    @Override
    public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException
    {
        String nodeString = node.getName() + " (" + getTypeName(node.getType()) + ")";

        if (level == 0)
        {
            println(nodeString);
        }
        else
        {
            String space = "";
            // Each ancestor adds "    " if it was last and "|   " otherwise, which keeps its
            // branch line going. For example, a level-2 node under a non-last parent is drawn as
            // "|   +-- name (type)".
            for (boolean isLastChild : isLastChildStack)
            {
                if (isLastChild)
                {
                    space += "    ";
                }
                else
                {
                    space += "|   ";
                }
            }

            println(space + "|\n" +
                space + "+-- " + nodeString);

            isLastChildStack.push(isLastChild(node));
        }

        return true;
    }

    @Override
    public void afterChildrenVisit(TypeGraph node, int level)
    {
        if (level > 0)
        {
            isLastChildStack.pop();
        }
    }
}
