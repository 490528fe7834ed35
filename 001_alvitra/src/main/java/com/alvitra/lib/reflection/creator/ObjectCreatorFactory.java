/*
 * Static factories for ObjectCreator. The no-argument form wraps a default SemanticTypeResolver.
 * The other form builds the resolver from a module class loader and a semantic type cache, and
 * passes the reflection provider to ObjectCreator alongside it.
 */
package com.alvitra.lib.reflection.creator;

import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

public class ObjectCreatorFactory
{
    public static ObjectCreator createObjectCreator()
    {
        return new ObjectCreator(new SemanticTypeResolver());
    }

    public static ObjectCreator createObjectCreator(ClassLoader moduleClassLoader,
                                                    SemanticTypeCache semanticTypeCache,
                                                    ReflectionProvider reflectionProvider)
    {
        return new ObjectCreator(new SemanticTypeResolver(moduleClassLoader, semanticTypeCache),
                                 reflectionProvider);
    }
}
