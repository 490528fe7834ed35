/*
 * Writes a type graph as an ExtJS-style tree of JavaScript object literals. The root only opens
 * and closes the outer array. Every other node becomes an object with a text label and either
 * leaf:true or a children array, and that array is closed once the node's children are written.
 */
package com.alvitra.lib.analyzer;

/**
 * JSON visitor object for TypeGraphs used by ExtJS
 */

public class TypeGraphJsonExtJSPrintVisitor extends TypeGraphPrintVisitor
{
    @Override
    public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException
    {
        String typeName = getTypeName(node.getType());

        String space = getSpace(level);

        if (level == 0)
        {
            println("[");
        }
        else
        {
            print(space + "{\n" +
                space + "  text:'" + node.getName() + " (" + typeName + ")'");

            if (node.getChildren().isEmpty())
            {
                println(",\n" +
                    space + "  leaf:true");
            }
            else
            {
                println(",\n" + 
                    space + "  children:\n" + 
                    space + "  [");
            }
        }

        return true;
    }

    @Override
    public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException
    {
        if (level == 0)
        {
            println("]");
        }
        else
        {
            String space = getSpace(level);
            if (!node.getChildren().isEmpty())
            {
                println(space + "  ]");
            }

            // Every object except the last among its siblings gets a trailing comma, so three
            // children end in "},", "}," and "}".
            if (isLastChild(node))
            {
                println(space + "}");
            }
            else
            {
                println(space + "},");
            }
        }
    }
}
