/*
 * Single shared factory that builds TypeAnalyzer instances from a class loader, a semantic type
 * cache and a graph creation strategy. Those three fields come from AbstractTypeAnalyzerFactory,
 * and the setters change what every later no-argument create call uses, so configure the factory
 * before creating analyzers.
 */
package com.alvitra.lib.analyzer;

import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sef.dispatcher.AbstractTypeAnalyzerFactory;

/**
 * Factory for TypeAnalyzer objects
 */

public class TypeAnalyzerFactory extends AbstractTypeAnalyzerFactory
{
    private static TypeAnalyzerFactory instance;

    /**
     * Creates the one instance on the first call; the private constructor keeps other code from
     * making more.
     */
    public static TypeAnalyzerFactory getInstance()
    {
        if (instance == null)
        {
            instance = new TypeAnalyzerFactory();
        }

        return instance;
    }

    public TypeAnalyzer createTypeAnalyzer()
    {
        return new TypeAnalyzer(classLoader, typeCache, strategy);
    }

    /**
     * Uses the stored loader and cache but this strategy, for this analyzer only; the stored
     * strategy is left unchanged.
     */
    public TypeAnalyzer createTypeAnalyzer(TypeGraphCreationStrategy graphStrategy)
    {
        return new TypeAnalyzer(classLoader, typeCache, graphStrategy);
    }

    public TypeAnalyzer createTypeAnalyzer(ClassLoader loader, SemanticTypeCache cache,
            TypeGraphCreationStrategy graphStrategy)
    {
        return new TypeAnalyzer(loader, cache, graphStrategy);
    }

    public void setStrategy(TypeGraphCreationStrategy strategy)
    {
        this.strategy = strategy;
    }

    public TypeGraphCreationStrategy getStrategy()
    {
        return strategy;
    }

    public void setClassLoader(ClassLoader loader)
    {
        classLoader = loader;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public void setSemanticTypeCache(SemanticTypeCache typeCache)
    {
        this.typeCache = typeCache;
    }

    public SemanticTypeCache getSemanticTypeCache()
    {
        return typeCache;
    }

    private TypeAnalyzerFactory()
    {
    }
}
