/*
 * Writes the graph as nested XML elements: the root element takes its type name, each other node
 * takes its field name plus a type attribute, and leaves close themselves.
 */
package com.alvitra.lib.analyzer;

/**
 * XML visitor object for TypeGraphs
 */

public class TypeGraphXmlPrintVisitor extends TypeGraphPrintVisitor
{
    @Override
    public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException
    {
        String typeName = getTypeName(node.getType());

        if (level == 0)
        {
            print("<" + typeName);
        }
        else
        {
            // '$' is not allowed in XML names, so a nested-class field such as "this$0" becomes
            // "this_0".
            String name = node.getName().replaceAll("\\$", "_");
            print(getSpace(level) +
                "<" + name +
                " type=\"" + typeName + "\"");
        }

        if (node.getChildren().isEmpty())
        {
            println("/>");
        }
        else
        {
            println(">");
        }

        return true;
    }

    @Override
    public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException
    {
        // Leaves were already closed in visit.
        if (node.getChildren().isEmpty())
        {
            return;
        }

        String name = node.getName();

        // The root's closing tag uses the type name so that it matches its opening tag.
        if (level == 0)
        {
            name = getTypeName(node.getType());
        }

        println(getSpace(level) + "</" + name + ">");
    }
}
