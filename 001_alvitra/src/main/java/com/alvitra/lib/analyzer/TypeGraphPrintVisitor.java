/*
 * Base visitor that writes one indented line per node to an output stream: the root as its type
 * name, every other node as modifiers, type and field name. Subclasses reuse its print,
 * indentation, type-naming and last-sibling helpers and override visit and afterChildrenVisit.
 */
package com.alvitra.lib.analyzer;

import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Basic visitor object for TypeGraphs that generates human readable text format.
 */

public class TypeGraphPrintVisitor implements TypeGraphVisitor
{
    protected OutputStream out = System.out;

    public void setOutput(OutputStream outputStream)
    {
        this.out = outputStream;
    }

    @Override
    public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException
    {
        String typeName = getTypeName(node.getType());

        if (level == 0)
        {
            println(typeName);
        }
        else
        {
            // Modifier.toString gives an empty string when there are no modifiers, so the space is
            // added only when needed, giving for example "private static int count".
            String modifiers = Modifier.toString(node.getModifiers());

            if (modifiers.length() > 0)
            {
                modifiers += " ";
            }

            println(getSpace(level) + modifiers + typeName + " " + node.getName());
        }

        return true;
    }

    @Override
    public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException
    {

    }

    protected void print(String string) throws TypeAnalyzerException
    {
        try
        {
            // getBytes encodes with the platform default charset.
            out.write(string.getBytes());
        }
        catch (IOException error)
        {
            throw new TypeAnalyzerException(error);
        }
    }

    protected void println(String string) throws TypeAnalyzerException
    {
        print(string);
        print("\n");
    }

    /**
     * Two spaces per level, so level 3 gives six spaces.
     */
    protected String getSpace(int level)
    {
        String space = "";
        for (int i = 0; i < level; ++i)
        {
            space += "  ";
        }

        return space;
    }

    @SuppressWarnings("unchecked")
    protected String getTypeName(Type type)
    {
        // While a semantic type lookup context is active, TypeFactory resolves a semantic name for
        // a class, the raw type of a parameterized type, or the Class component of a generic
        // array. Anything else falls back to the simple class name or toString.
        if (TypeFactory.getCurrentSemanticTypeLookupContext() != null)
        {
            Class<?> clazz = null;

            if (type instanceof Class)
            {
                clazz = (Class<?>)type;
            }
            else if (type instanceof TypeAnalyzer.ParameterizedTypeImplicitMap)
            {
                // This is tested before the general ParameterizedType branch, so this map type
                // gets its fixed name even if it is also a ParameterizedType.
                return "implicitmap";
            }
            else if (type instanceof ParameterizedType)
            {
                clazz = (Class<?>)((ParameterizedType)type).getRawType();
            }
            else if (type instanceof GenericArrayType)
            {
                // type is reassigned to the component, so when the component is not a Class the
                // fallback below prints the component and not the array.
                type = ((GenericArrayType)type).getGenericComponentType();

                if (type instanceof Class)
                {
                    clazz = (Class<?>)type;
                }
            }

            if (clazz != null)
            {
                return TypeFactory.resolveTypeName(clazz, TypeFactory.getCurrentSemanticTypeLookupContext());
            }
        }

        if (type instanceof Class)
        {
            return ((Class<?>)type).getSimpleName();
        }
        else
        {
            return type.toString();
        }
    }

    /**
     * Compares by identity with the last sibling. The node needs a parent, and the callers here
     * only use it below level 0.
     */
    protected boolean isLastChild(TypeGraph node)
    {
        ArrayList<TypeGraph> siblings = node.getParent().getChildren();
        return node == siblings.get(siblings.size() - 1);
    }
}
