/*
 * Maps between Java classes and the string type ids Jackson writes for polymorphic values, using
 * Alias annotations and an alias manager of semantic types. When writing, the id comes from a
 * non-empty Alias annotation on the class, else from the semantic type registered for the class,
 * else from the class name. When reading, an id is first looked up as a semantic type name to get
 * a class name. That name is loaded through the given class loader, with Jackson's canonical type
 * parser as the fallback. baseType, set at construction and again by init, feeds idFromBaseType,
 * the tolerance for an unparsable id and the primitive adjustment at the end of typeFromId.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.operation.edl.annotations.Alias;

import java.util.concurrent.TimeUnit;

class SemanticTypeIdResolver implements TypeIdResolver
{
    private final ObjectMediationAliasManager aliasManager;
    private final ClassLoader classLoader;
    private final TypeFactory typeFactory;
    /**
     * Not final because init replaces it.
     */
    private JavaType baseType;

   public SemanticTypeIdResolver(final ObjectMediationAliasManager aliasManager, final ClassLoader classLoader, final MapperConfig<?> config, final JavaType baseType)
   {
      this.aliasManager = aliasManager;
      this.classLoader = classLoader;
      // Fallback TypeFactory for typeFromId when no DatabindContext is given.
      this.typeFactory = config.getTypeFactory();
      this.baseType = baseType;
   }

   @Override
   public void init(final JavaType baseType)
   {
      this.baseType = baseType;
   }


   public JavaType getBaseType()
   {
    return baseType;
   }

   @Override
   public String idFromValue(final Object value)
    {
        if (value == null)
        {
            return null;
        }
        // For a plain class the raw class is value.getClass(). A null value yields a null id.
        return idFromValueAndType(value, this.typeFactory.constructType(value.getClass()).getRawClass() );
    }

   @Override
   public String idFromValueAndType(final Object value, final Class<?> suggestedType)
    {
      // An annotation whose alias is empty falls through to the semantic type lookup.
      final Alias alias = suggestedType.getAnnotation(Alias.class);
      if (alias != null && alias.alias() != null && alias.alias().length() > 0)
      {
         return alias.alias();
      }

      // The class passes through TypeFactory.wrapPrimitive first, so the registry is queried with
      // that result rather than the raw class.
      final SemanticType type = this.aliasManager.lookupSemanticClass(com.alvitra.sef.evtrigger.function.types.TypeFactory.wrapPrimitive(suggestedType));
      if ( type != null)
      {
         return type.getTypeName();
      }

      // getName gives the binary name, for example Outer$Inner for a nested class, which is the
      // form ClassLoader.loadClass in typeFromId accepts.
      return suggestedType.getName();
    }


    @Override
    public String idFromBaseType()
    {
        // The value argument is unused by idFromValueAndType, so null is passed and only the base
        // class matters.
        return idFromValueAndType(null, baseType.getRawClass());
    }

    public JavaType typeFromId(final String id)
    {
      return typeFromId(null, id);
    }

    @Override
    public JavaType typeFromId(final DatabindContext context, final String id)
    {
        // An id naming a semantic type maps to that type's class name; any other id is treated as
        // a class name itself.
        final SemanticType semanticType = this.aliasManager.lookupSemanticType(id);
        String className = id;
        if (semanticType != null)
        {
            className = semanticType.getClassName();
        }
        // className is null when id is null and matches no semantic type, or when the semantic
        // type gives no class name; null is then returned.
        if (className != null)
        {
            TypeFactory typeFactory = (context != null) ? context.getTypeFactory() : this.typeFactory;
            JavaType javaType = null;
            if (classLoader != null)
            {
               try
               {
                  // Generic canonical names such as java.util.List<java.lang.String> fail to load
                  // here and go to constructFromCanonical below.
                  Class<?> clazz = classLoader.loadClass(className);
                  
                  /*
                   * Anonymous constant classes of TimeUnit
                   * need to revert back to TimeUnit for deserialization.
                   */
                  if(clazz.isAnonymousClass() && clazz.getEnclosingClass() == TimeUnit.class)
                  {
                     clazz = TimeUnit.class;
                  }
                  javaType = typeFactory.constructType( clazz );
               }
               catch (ClassNotFoundException e)
               {
                  // ignore - resolved from the canonical name below
               }
            }
            // javaType is still null here when no class loader was given or the class was not
            // found.
            if (javaType == null)
            {
               // the class could not be loaded, so use the canonical constructor
               try
               {
                  // constructFromCanonical parses generic signatures such as
                  // java.util.Map<java.lang.String,java.lang.Integer>, which loadClass cannot.
                  javaType = typeFactory.constructFromCanonical(className);

               }
               catch (RuntimeException e)
               {
                  // A parse failure is swallowed only when id is no semantic type and the base
                  // class's simple name ends with it, for example id Order with base class
                  // MyOrder. javaType then stays null and null is returned.
                  if (semanticType == null && // if it's a semantic type, then let it fail as there is a problem in the aliases
                      this.baseType != null &&
                      this.baseType.getRawClass() != null &&
                      this.baseType.getRawClass().getSimpleName().endsWith(id) )
                  {
                     // the id matches the base type's name; leave the type unresolved
                  }
                  else
                     throw e;
               }
            }


            // Applies only when the resolved class passes JacksonUtils.isPrimitive, differs from
            // the base class, and both give the same result from unwrapBoxer.
            if (javaType != null && JacksonUtils.isPrimitive(javaType.getRawClass()) &&
                javaType.getRawClass() != this.baseType.getRawClass() &&
              com.alvitra.sef.evtrigger.function.types.TypeFactory.unwrapBoxer(javaType.getRawClass()) == com.alvitra.sef.evtrigger.function.types.TypeFactory.unwrapBoxer(this.baseType.getRawClass()))
            {
               // base type wins if the primitive comes from a primitive holder
               javaType = this.baseType;
            }
            return javaType;
        }
        else
        {
            return null;
        }
    }

    @Override
    public String getDescForKnownTypeIds()
    {
        // Jackson reports this text alongside failures for unknown type ids.
        return "error for " + this.baseType;
    }

    @Override
    public JsonTypeInfo.Id getMechanism()
    {
        // CUSTOM because ids are computed here from aliases, semantic types or class names.
        return JsonTypeInfo.Id.CUSTOM;
    }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }
}
