/*
 * Streams a type graph as nested JSON objects through a Jackson generator over the inherited
 * output stream. Each object holds fieldName and typeName, and non-leaf nodes also hold a fields
 * array of their children. One generator serves one traversal: it is opened at the first visit and
 * closed and cleared when the root ends.
 */
package com.alvitra.lib.analyzer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.alvitra.omf.json.JSONSerializerFactory;

import java.io.IOException;

/**
 * JSON visitor for TypeGraphs that generates json format.
 */

public class TypeGraphJsonPrintVisitor extends TypeGraphPrintVisitor
{
    private JsonGenerator generator;

    @Override
    public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException
    {
        try
        {
            // Created lazily, so setOutput only has to be called before a traversal starts.
            if (generator == null)
            {
                generator = JSONSerializerFactory.createDefaultEmptyMapper().
                    getFactory().createGenerator(out);
                generator.useDefaultPrettyPrinter();
            }
            

            generator.writeStartObject();
            generator.writeStringField("fieldName", node.getName());
            generator.writeStringField("typeName", getTypeName(node.getType()));

            if (!node.getChildren().isEmpty())
            {
                generator.writeFieldName("fields");
                generator.writeStartArray();
            }

            return true;
        }
        catch (IOException exception)
        {
            // Jackson write failures are rethrown as the checked exception that the visitor
            // interface allows.
            throw new TypeAnalyzerException(exception);
        }
    }

    @Override
    public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException
    {
        try
        {
            if (!node.getChildren().isEmpty())
            {
                generator.writeEndArray();
            }

            generator.writeEndObject();

            // Only the end of the root closes the generator; clearing it lets the same visitor run
            // another traversal with a new generator.
            if (level == 0)
            {
                generator.flush();
                generator.close();
                generator = null;
            }
        }
        catch (IOException exception)
        {
            throw new TypeAnalyzerException(exception);
        }
    }
}
