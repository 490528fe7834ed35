/*
 * Resolves slash-separated field paths against Java types by reflection, and builds TypeGraph
 * trees that describe a type's fields, map keys and values, and collection elements. Semantic type
 * names are turned into classes through the SemanticTypeCache first and then the class loader;
 * getClassBySemanticType does this and is called both for path roots and for casts written as
 * "{type}". The path resolvers first normalise index and key selectors with preprocessPath, then
 * walk one token at a time, stepping into generic arguments, array components or declared fields.
 * Graph building starts with getTypeGraph(Type), which resets parentTypes; recursion then runs
 * through getTypeGraph(TypeGraph), _getTypeGraph and createChildGraph, with the strategy free to
 * replace, drop or leave unexpanded any node. Field types are passed through applyAnnotations so
 * that SemanticType annotations can supply the element and value types a raw declaration lacks.
 */
package com.alvitra.lib.analyzer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.json.jackson.JacksonUtils;
import com.alvitra.runtime.mf.operation.edl.annotations.ImplicitMap;
import com.alvitra.runtime.mf.operation.edl.annotations.Key;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType1;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType2;
import com.alvitra.runtime.mf.operation.edl.annotations.Value;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

/**
 * Instances are set up through the setters or the package-private constructor, and every setting
 * stays mutable, so a setter call affects only the lookups and graph builds made after it.
 */
public class TypeAnalyzer
{
    /**
     * Decides, for each node, whether it is kept, replaced or dropped (getGraphNode), whether its
     * children are built (shouldSkipChildren) and whether superclasses become nested "<Type>"
     * nodes (shouldIncludeParentTypes).
     */
    protected TypeGraphCreationStrategy strategy = new SerializableFieldsOnlyStrategy();
    /**
     * Consulted first when a semantic type name is resolved; getClassBySemanticType falls back to
     * treating dotted names as class names when this is null or has no entry.
     */
    protected SemanticTypeCache typeCache;
    /**
     * Passed to ClassUtils.loadClass for every class loaded by name, including classes named in
     * annotations.
     */
    protected ClassLoader classLoader;
    
    /**
     * Type strings of the nodes on the current recursion path from the root; an entry is added
     * before a node's children are built and removed afterwards, so it only ever holds ancestors
     * of the node being expanded.
     */
    protected HashMap<String, TypeGraph> parentTypes;
    
    public void setStrategy(TypeGraphCreationStrategy graphStrategy)
    {   strategy = graphStrategy;
    }
    
    public TypeGraphCreationStrategy getStrategy()
    {   return strategy;
    }
    
    public void setSemanticTypeCache(SemanticTypeCache cache)
    {   typeCache = cache;
    }
    
    public SemanticTypeCache getSemanticTypeCache()
    {   return typeCache;
    }
    
    public void setClassLoader(ClassLoader loader)
    {   classLoader = loader;
    }
    
    public ClassLoader getClassLoader()
    {   return classLoader;
    }
    
    /**
     * The path must carry its own root type as "//{type}..."; the resolved field type becomes the
     * root of a fresh graph.
     */
    public TypeGraph getTypeGraph(String path) throws TypeAnalyzerException
    {
        Type fieldType = getFieldType(path);
        return getTypeGraph(fieldType);
    }
    
    public TypeGraph getTypeGraph(Type type, String path) throws TypeAnalyzerException
    {
        Type fieldType = getFieldType(type, path);
        return getTypeGraph(fieldType);
    }
    
    /**
     * Clears the recursion guard so that state left by an earlier build cannot cut this tree
     * short; the root node is always named "/".
     */
    public TypeGraph getTypeGraph(Type type) throws TypeAnalyzerException
    {
        parentTypes = new HashMap<String, TypeGraph>();
        return getTypeGraph(new TypeGraph("/", type));
    }
    
    public String getFieldTypeAsString(String path) throws TypeAnalyzerException
    {
        return getFieldClass(path).getName();
    }

    public Class<?> getFieldClass(String path) throws TypeAnalyzerException
    {
        Type fieldType = getFieldType(path);
        return getRawClass(fieldType);
    }    
    
    /**
     * Splits "//{type}rest" into the semantic type and the rest, which is turned back into a
     * root-relative path. For example "//{order}/items[0]/price" gives type "order" and path
     * "//items[0]/price". The path must contain a closing brace.
     */
    public Type getFieldType(String path) throws TypeAnalyzerException
    {
        if (!path.startsWith("//{"))
            throw new TypeAnalyzerException("Path must start with semantic type: '//{<type>}'.");
        
        int index = path.indexOf('}');
        String typeName = path.substring(3, index);
        
        path = path.substring(index+1);
        // Accepts both "//{t}/a" and "//{t}a" by dropping one slash after the brace, so both reach
        // the resolver as "//a".
        if (path.startsWith("/"))
            path = path.substring(1);
        
        // add the leading slash
        path = "//" + path;
        
        Class cls = getClassBySemanticType(typeName);
        
        return getFieldType(cls, path);
    }
    
    public String getFieldTypeAsString(Type type, String path) throws TypeAnalyzerException
    {
        return getFieldClass(type, path).getName();
    }

    public Class<?> getFieldClass(Type type, String path) throws TypeAnalyzerException
    {
        Type fieldType = getFieldType(type, path);
        return getRawClass(fieldType);
    }    
    
    /**
     * Walks the path one token at a time, replacing fieldType at each step. Inside a generic Map,
     * "key" selects the first type argument and "value" or "element" the second. Inside a generic
     * Collection, "element" or "value" selects the only argument. Arrays step to their component
     * type. Any other token is looked up as a declared field. The loop stops when the tokens run
     * out or fieldType becomes null, and the last type reached is returned, generic arguments
     * included.
     */
    public Type getFieldType(Type type, String path) throws TypeAnalyzerException
    {
        if (!path.startsWith("//"))
            throw new TypeAnalyzerException("Path must start with root identifier '//'.");
        path = preprocessPath(path);
        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        String fieldName;
        Field field;
        Class cls;
        Type fieldType;
 
        fieldType = type;
        
        try
        {
        while (tokenizer.hasMoreTokens() && fieldType != null)
        {
            fieldName = tokenizer.nextToken();
        
            String fieldCast = null;
            
            // A token may end in a cast such as "items{special}". The field name becomes "items",
            // and after that step the resolved type is replaced by the class of semantic type
            // "special". A '{' with no later '}' gives y = -1, which is below x and is rejected.
            int x = fieldName.indexOf('{');
            if (x != -1)
            {   int y = fieldName.indexOf('}', x);
                if (y < x)
                    throw new TypeAnalyzerException("Bad class cast expression: " + fieldName);
                fieldCast = fieldName.substring(x+1, y);

                fieldName = fieldName.substring(0, x);
            }

            cls = null;
            boolean isCommonType = false;
            // A parameterized type that is neither a Map nor a Collection, for example a user
            // generic class, sets isCommonType so its raw class is searched for fields below.
            if (fieldType instanceof ParameterizedType)
            {
                ParameterizedType paramType = (ParameterizedType)fieldType;
                cls = (Class)paramType.getRawType();
                if (Map.class.isAssignableFrom(cls))
                {
                    if (fieldName.equals(KEY))
                        fieldType = paramType.getActualTypeArguments()[0];
                    else if (fieldName.equals(VALUE) || fieldName.equals(ELEMENT))
                        fieldType = paramType.getActualTypeArguments()[1];
                    else
                        throw new TypeAnalyzerException("Wrong syntax for map item: " + fieldName);
                }
                else if (Collection.class.isAssignableFrom(cls))
                {
                    if (fieldName.equals(ELEMENT) || fieldName.equals(VALUE))
                        // element
                        fieldType = paramType.getActualTypeArguments()[0];
                    else
                        throw new TypeAnalyzerException("Wrong syntax for array item: " + fieldName);

                }
                else
                    isCommonType = true;
            }
            
            if (cls == null || isCommonType)
            {
                // Reached for plain classes. A TypeVariable, WildcardType or GenericArrayType
                // fails this cast, and the catch below reports it as a TypeAnalyzerException.
                if (cls == null)
                    cls = (Class)fieldType;
                if (cls.isArray())
                {
                    if (fieldName.equals(ELEMENT) || fieldName.equals(VALUE))
                    {
                        fieldType = cls.getComponentType();
                    }
                    else
                        throw new TypeAnalyzerException("Wrong syntax for array field: " + fieldName);
                }
                else if (Collection.class.isAssignableFrom(cls))
                {
                    if (fieldName.equals(ELEMENT) || fieldName.equals(VALUE))
                    {
                        fieldType = Object.class;
                    }
                    else
                        throw new TypeAnalyzerException("Wrong syntax for array item: " + fieldName);
                }
                else if (Map.class.isAssignableFrom(cls))
                {
                    if (fieldName.equals(KEY))
                        fieldType = Object.class;
                    else if (fieldName.equals(VALUE) || fieldName.equals(ELEMENT))
                        fieldType = Object.class;
                    else
                        throw new TypeAnalyzerException("Wrong syntax for map item: " + fieldName);
                }
                else
                {
                    field = null;
                    // getDeclaredField sees fields of any visibility but only on one class, so the
                    // search climbs superclasses until one declares the name or the chain ends
                    // past Object.
                    while (cls != null)
                    {
                        try
                        {
                            field = cls.getDeclaredField(fieldName);
                            break;
                        }
                        catch (NoSuchFieldException err)
                        {
                            cls = cls.getSuperclass();
                            continue;
                        }
                    }
                    if (field == null)
                        throw new TypeAnalyzerException("Field '" + fieldName + "' not found in the class '" + getRawClass(type).getName() + "'.");

                    // Uses the annotation-aware type, so a List field annotated with a
                    // SemanticType resolves its "element" token to the annotated class instead of
                    // the declared argument.
                    fieldType = applyAnnotations(field, field.getType(), field.getGenericType(), 0);
                }
            }
            
            // A cast may only narrow: the class named in braces must be assignable to the raw
            // class of the current type. After a cast the type is that plain class, and any
            // generic arguments are dropped.
            if (fieldCast != null)
            {
                Class<?> cast = getClassBySemanticType(fieldCast);
                cls = getRawClass(fieldType);
                if (!cls.isAssignableFrom(cast))
                    throw new TypeAnalyzerException("Can't cast " + cls + " to " + cast);
                fieldType = cast;
            }
        }
        }
        catch (Exception err)
        {
            // Exceptions raised by this class pass through unchanged; reflective or runtime
            // failures such as a ClassCastException are wrapped, so callers only need to catch
            // TypeAnalyzerException.
            if (err instanceof TypeAnalyzerException)
                throw (TypeAnalyzerException)err;
            throw new TypeAnalyzerException(err);
        }
        return fieldType;
    }

    /**
     * Walks the same way as getFieldType but returns the Field at the first token that names a
     * field. Container tokens ("key", "value", "element") before it only move through generic
     * arguments or array components, and any tokens after it are not examined, so "//a/b" returns
     * field a. Cast suffixes are not split off here, and a raw Map or Collection has no branch of
     * its own, so its tokens are looked up as fields.
     */
    public Field getField(Type type, String path) throws TypeAnalyzerException
    {
        if (!path.startsWith("//"))
            throw new TypeAnalyzerException("Path must start with root identifier '//'.");
        path = preprocessPath(path);
        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        String fieldName;
        Field field;
        Class cls;
        Type fieldType;
 
        fieldType = type;
        
        try
        {
            while (tokenizer.hasMoreTokens() && fieldType != null)
            {
                fieldName = tokenizer.nextToken();

                cls = null;
                boolean isCommonType = false;
                if (fieldType instanceof ParameterizedType)
                {
                    ParameterizedType paramType = (ParameterizedType)fieldType;
                    cls = (Class)paramType.getRawType();
                    if (Map.class.isAssignableFrom(cls))
                    {
                        if (fieldName.equals(KEY))
                            fieldType = paramType.getActualTypeArguments()[0];
                        else if (fieldName.equals(VALUE) || fieldName.equals(ELEMENT))
                            fieldType = paramType.getActualTypeArguments()[1];
                        else
                            throw new TypeAnalyzerException("Wrong syntax for map item: " + fieldName);
                    }
                    else if (Collection.class.isAssignableFrom(cls))
                    {
                        if (fieldName.equals(ELEMENT) || fieldName.equals(VALUE))
                            // element
                            fieldType = paramType.getActualTypeArguments()[0];
                        else
                            throw new TypeAnalyzerException("Wrong syntax for array item: " + fieldName);

                    }
                    else
                        isCommonType = true;
                }

                if (cls == null || isCommonType)
                {
                    if (cls == null)
                        cls = (Class) fieldType;

                    if (cls.isArray())
                    {
                        if (fieldName.equals(ELEMENT) || fieldName.equals(VALUE))
                        {
                            fieldType = cls.getComponentType();
                        }
                        else
                            throw new TypeAnalyzerException("Wrong syntax for array field: " + fieldName);
                    }
                    else
                    {
                        field = null;
                        while (cls != null)
                        {
                            try
                            {
                                field = cls.getDeclaredField(fieldName);
                                break;
                            }
                            catch (NoSuchFieldException err)
                            {
                                cls = cls.getSuperclass();
                                continue;
                            }
                        }
                        if (field == null)
                            throw new TypeAnalyzerException("Field '" + fieldName + "' not found in the class '" + getRawClass(type).getName() + "'.");

                        return field;
                    }
                }
            }
        }
        catch (Exception err)
        {
            if (err instanceof TypeAnalyzerException)
                throw (TypeAnalyzerException)err;
            throw new TypeAnalyzerException(err);
        }

        // Reached when the path is empty or holds only container steps, so there is no field to
        // return.
        return null;
    }

    /**
     * Resolves the root class from a semantic type name, then walks the path like getFieldType
     * with a few differences. Inside a generic Map only "value" selects the value type; "element"
     * is rejected. Raw Maps and Collections fall through to field lookup. Field types come from
     * getGenericType without applying annotations. Errors name the semantic type.
     */
    public Class<?> getFieldClass(String typeName, String path) throws TypeAnalyzerException
    {
        if (!path.startsWith("//"))
            throw new TypeAnalyzerException("Path must start with root identifier '//'.");
        path = preprocessPath(path);
        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        String fieldName;
        Field field;
        Class cls;
        Type fieldType;
 
        // Resolved outside the try block, so a failure here is thrown as is.
        fieldType = getClassBySemanticType(typeName);
        
        try
        {
        while (tokenizer.hasMoreTokens() && fieldType != null)
        {
            fieldName = tokenizer.nextToken();
        
            String fieldCast = null;
            
            int x = fieldName.indexOf('{');
            if (x != -1)
            {   int y = fieldName.indexOf('}', x);
                if (y < x)
                    throw new TypeAnalyzerException("Bad class cast expression: " + fieldName);
                fieldCast = fieldName.substring(x+1, y);

                fieldName = fieldName.substring(0, x);
            }

            cls = null;
            boolean isCommonType = false;
            if (fieldType instanceof ParameterizedType)
            {
                ParameterizedType paramType = (ParameterizedType)fieldType;
                cls = (Class)paramType.getRawType();
                if (Map.class.isAssignableFrom(cls))
                {
                    if (fieldName.equals(KEY))
                        fieldType = paramType.getActualTypeArguments()[0];
                    else if (fieldName.equals(VALUE))
                        fieldType = paramType.getActualTypeArguments()[1];
                    else
                        throw new TypeAnalyzerException("Wrong syntax for map item: " + fieldName);
                }
                else if (Collection.class.isAssignableFrom(cls))
                {
                    if (fieldName.equals(ELEMENT) || fieldName.equals(VALUE))
                        // element
                        fieldType = paramType.getActualTypeArguments()[0];
                    else
                        throw new TypeAnalyzerException("Wrong syntax for array item: " + fieldName);

                }
                else
                    isCommonType = true;
            }
            
            if (cls == null || isCommonType)
            {
                if (cls == null)
                    cls = (Class)fieldType;

                if (cls.isArray())
                {
                    if (fieldName.equals(ELEMENT) || fieldName.equals(VALUE))
                    {
                        fieldType = cls.getComponentType();
                    }
                    else
                        throw new TypeAnalyzerException("Wrong syntax for array field: " + fieldName);
                }
                else
                {
                    field = null;
                    while (cls != null)
                    {
                        try
                        {
                            field = cls.getDeclaredField(fieldName);
                            break;
                        }
                        catch (NoSuchFieldException err)
                        {
                            cls = cls.getSuperclass();
                            continue;
                        }
                    }
                    if (field == null)
                        throw new TypeAnalyzerException("Field '" + fieldName + "' not found in semantic type '" + typeName + "'.");

                    fieldType = field.getGenericType();
                }
            }
            
            if (fieldCast != null)
            {
                Class<?> cast = getClassBySemanticType(fieldCast);
                cls = getRawClass(fieldType);
                if (!cls.isAssignableFrom(cast))
                    throw new TypeAnalyzerException("Can't cast " + cls + " to " + cast);
                fieldType = cast;
            }
        }
        }
        catch (Exception err)
        {
            if (err instanceof TypeAnalyzerException)
                throw (TypeAnalyzerException)err;
            throw new TypeAnalyzerException(err);
        }
        // Returns null when the final type is a TypeVariable or WildcardType, since getRawClass
        // has no class for those.
        return getRawClass(fieldType);
    }

    /**
     * Returns false only when resolution throws TypeAnalyzerException; any other exception still
     * reaches the caller.
     */
    public boolean assertPath(String path)
    {
        try
        {
            getFieldClass(path);
            return true;
        }
        catch (TypeAnalyzerException wrongPath)
        {   return false;
        }
    }
    
    public boolean assertPath(Type type, String path)
    {
        try
        {
            getFieldClass(type, path);
            return true;
        }
        catch (TypeAnalyzerException wrongPath)
        {   return false;
        }
    }
    
    /**
     * Looks the name up in the cache first. Without a cache hit, a name ending in "[]" is treated
     * as an array: the element name is resolved through the cache or taken as is when it contains
     * a dot, then wrapped in JVM array syntax. For example "com.x.Item[]" becomes "[Lcom.x.Item;".
     * Other names are used directly only if they contain a dot or equal byte[].class.getName(). A
     * short name with no cache entry fails.
     */
    public Class<?> getClassBySemanticType(String semanticType) throws TypeAnalyzerException
    {
        String className = null;
        if (typeCache != null)
            className = typeCache.resolveSemanticType(semanticType);
        
        if (className == null)
        {
            if (semanticType.endsWith("[]") && !semanticType.equals(byte[].class.getName()))
            {   className = typeCache != null ? typeCache.resolveSemanticType(semanticType.substring(0, semanticType.length()-2)) : null;
                if (className == null && semanticType.indexOf('.') != -1)
                    className = semanticType.substring(0, semanticType.length()-2);
                if (className != null)
                    className = "[L" + className + ";";
            }
            else
            {   if (semanticType.indexOf('.') != -1 || semanticType.equals(byte[].class.getName()))
                    className = semanticType;
            }
            
            if (className == null)
                throw new TypeAnalyzerException("Resolving semantic type '" + semanticType + "' failed.");
        }
        
        try
        {
            // A ClassNotFoundException is rethrown as a TypeAnalyzerException that names the class
            // it tried to load.
            return ClassUtils.loadClass(className, classLoader);
        }
        catch (ClassNotFoundException err)
        {
            throw new TypeAnalyzerException("Loading class '" + className + "' failed.", err);
        }
    }
    
    /**
     * Reduces a reflective type to a Class. A parameterized type gives its raw class. A generic
     * array gives the raw class of its component, so List<String>[] yields List and not an array
     * class. TypeVariable and WildcardType yield null.
     */
    public static Class<?> getRawClass(Type type)
    {
        if (type instanceof Class)
            return (Class)type;
        else if (type instanceof ParameterizedType)
            return getRawClass(((ParameterizedType)type).getRawType());
        else if (type instanceof GenericArrayType)
            return getRawClass(((GenericArrayType)type).getGenericComponentType());

        return null;
    }
    
    /**
     * The path tokens used to step into map keys, map values, and collection or array elements;
     * graph building also uses them as child node names.
     */
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String ELEMENT = "element";
    
    TypeAnalyzer(ClassLoader loader, SemanticTypeCache cache, TypeGraphCreationStrategy graphStrategy)
    {
        classLoader = loader;
        typeCache = cache;
        strategy = graphStrategy;
    }
    
    /**
     * Normalises a path into plain slash-separated tokens. Leading slashes are removed. "[n]" and
     * "[]" become "/value". "[key=...]" picks a map entry by key, so it also becomes "/value",
     * while "[value=...]" becomes "/key". For example "//items[3]/price" gives
     * "items/value/price", and "//prices[key=eur]" gives "prices/value".
     */
    static String preprocessPath(String path)
    {
        if (path.startsWith("//"))
            path = path.substring(2);
        else if (path.startsWith("/"))
            path = path.substring(1);
        
        path = path.replaceAll("\\[[0-9]*\\]", "/value");

        path = path.replaceAll("\\[key\\s*=[^\\]]*\\]", "/value");
        path = path.replaceAll("\\[value\\s*=[^\\]]*\\]", "/key");
        
        return path;
    }
    
    /**
     * Lets the strategy swap or drop the node before anything else, then stops expanding a type
     * that is already an ancestor. For class Node { Node next; }, the root entry "class Node" is
     * present when the child "next" arrives, so that child is returned as a leaf and the recursion
     * ends one level down. A type repeated in a sibling branch is expanded again.
     */
    protected TypeGraph getTypeGraph(TypeGraph graph) throws TypeAnalyzerException
    {
        graph = strategy.getGraphNode(graph);
        if (graph == null)
            return null;
        
        if (strategy.shouldSkipChildren(graph))
            return graph;
        
        String typeString = graph.getType().toString();
        if (parentTypes.get(typeString) != null)
            // we've seen this type before
            return graph;
        
        parentTypes.put(typeString, graph);
        
        _getTypeGraph(graph);
        
        // Removing the entry after the children are built keeps parentTypes limited to the current
        // path; without it, the second occurrence of a type anywhere in the tree would be left
        // unexpanded.
        parentTypes.remove(typeString);
        
        return graph;
    }
    
    /**
     * Builds the children of one node according to its type. A generic Map gets a "key" child and
     * a "value" child (when the value class is primitive by JacksonUtils.isPrimitive) or an
     * "element" child (otherwise). A Collection gets one such child for its element. An array gets
     * one child typed by its innermost component. Type variables, wildcards and generic arrays
     * stay leaves. Other classes and parameterized types get one child per field.
     */
    protected TypeGraph _getTypeGraph(TypeGraph graph) throws TypeAnalyzerException
    {
        ParameterizedType paramType;
        Class cls;
        
        Type type = graph.getType();
        cls = null;
        
        // converting raw Map and Collection classes to corresponding parameterized types
        // so that the tree structure can be constructed correctly
        type = convertParametrizedClasses(type);
        
        if (type instanceof ParameterizedType)
        {   paramType = (ParameterizedType) type;
            cls = (Class)paramType.getRawType();
            
            if (Map.class.isAssignableFrom(cls))
            {   Type key = paramType.getActualTypeArguments()[0];
                Type value = paramType.getActualTypeArguments()[1];
                createChildGraph(graph, KEY, key, 0);
                createChildGraph(graph, (value instanceof Class && JacksonUtils.isPrimitive((Class)value) ? VALUE : ELEMENT), value, 0);
                return graph;
            }
            if (Collection.class.isAssignableFrom(cls))
            {   Type el = paramType.getActualTypeArguments()[0];
                createChildGraph(graph, (el instanceof Class && JacksonUtils.isPrimitive((Class)el) ? VALUE : ELEMENT), el, 0);
                return graph;
            }
        }
        else if (type instanceof Class)
        {
            // Strips every dimension, so int[][] gets a single child of type int and not a nested
            // int[] node.
            if (((Class)type).isArray())
            {   cls = (Class)type;
                while (cls.isArray()) cls = cls.getComponentType();
                createChildGraph(graph, (cls instanceof Class && JacksonUtils.isPrimitive(cls) ? VALUE : ELEMENT), cls, 0);
                return graph;
            }
        }
        else if (type instanceof TypeVariable || type instanceof WildcardType || type instanceof GenericArrayType)
        {
            return graph;
        }

        if (cls == null)
            cls = (Class)type;

        if (cls.isArray())
        {   while (cls.isArray()) cls = cls.getComponentType();
            createChildGraph(graph, cls.getSimpleName(), cls, 0);
            return graph;
        }
        
        TypeGraph parent = graph;
        
        // An implicit map, produced by applyAnnotations, gets an extra "element" node between the
        // field and the entry class's fields. That node is added directly, without asking the
        // strategy and without the recursion guard.
        if (type instanceof ParameterizedTypeImplicitMap)
        {
            TypeGraph child = new TypeGraph("element", cls);
            graph.addChild(child);
            graph = child;
        }
        
        if (strategy.shouldIncludeParentTypes())
            createChildrenWithParentTypes(cls, graph);
        else
            createChildrenWithoutParentTypes(cls, graph);
        
        // Returns the original node even when the fields were attached under the inserted
        // "element" child.
        return parent;
    }
    
    /**
     * Wraps a raw Map or Collection class in a ParameterizedType whose arguments are all Object,
     * so that _getTypeGraph's generic branches still give it "key"/"element" children. The raw
     * class also serves as the owner type.
     */
    private Type convertParametrizedClasses(Type type)
    {
        if (type instanceof Class)
        {
            if (Map.class.isAssignableFrom((Class<?>) type))
            {
                return new ParameterizedType() 
                {
                    public Type[] getActualTypeArguments()
                    {   return new Type[] {Object.class, Object.class};
                    }
                    public Type getRawType()
                    {   return type;
                    }

                    public Type getOwnerType()
                    {   return type;
                    }
                };
            }
            else if (Collection.class.isAssignableFrom((Class<?>) type))
            {
                return new ParameterizedType() 
                {
                    public Type[] getActualTypeArguments()
                    {   return new Type[] {Object.class};
                    }
                    public Type getRawType()
                    {   return type;
                    }
                    public Type getOwnerType()
                    {   return type;
                    }
                };
            }
        }

        return type;
    }
    
    /**
     * Recurses to the top of the hierarchy before processing fields, so inherited fields come
     * first, in superclass-to-subclass order, all flattened onto the same node.
     */
    protected void createChildrenWithoutParentTypes(Class<?> cls, TypeGraph graph) throws TypeAnalyzerException
    {
        if (cls != null)
        {
            // walk up the parent classes and process their fields first
            createChildrenWithoutParentTypes(cls.getSuperclass(), graph);

            processFields(cls, graph);
        }
    }
    
    /**
     * Keeps the hierarchy as a chain of nested "<Type>" nodes, each holding that superclass's own
     * fields. An Object superclass and the null superclass of Object are both dropped by
     * createChildGraph.
     */
    protected void createChildrenWithParentTypes(Class<?> cls, TypeGraph graph) throws TypeAnalyzerException
    {
        if (cls == null)
            return;
        
        createChildGraph(graph, "<Type>", cls.getSuperclass(), 0);
        processFields(cls, graph);
    }
    
    /**
     * Takes every declared field of this one class, whatever its modifiers. The modifiers go onto
     * the node so the strategy can filter on them, and a JsonProperty value becomes the node's
     * alias.
     */
    private void processFields(Class<?> cls, TypeGraph graph) throws TypeAnalyzerException
    {
        // process the fields of the current class
        for (Field field : cls.getDeclaredFields())
        {
            Type type = applyAnnotations(field, field.getType(), field.getGenericType(), 0);
            JsonProperty aliasAnno = field.getAnnotation(JsonProperty.class);
            String alias = null;
            if (aliasAnno != null) alias = aliasAnno.value();
            createChildGraph(graph, field.getName(), type, field.getModifiers(), alias);
        }
    }

    /**
     * Returns the parent unchanged when there is nothing to add: a null type, or an Object
     * superclass under "<Type>". The child's whole subtree is built before it is attached, and it
     * is attached only if the strategy kept it. The alias is set on the node the strategy
     * returned, which may not be the one created here.
     */
    protected TypeGraph createChildGraph(TypeGraph parent, String name, Type type, int modifiers, String alias) throws TypeAnalyzerException
    {
        if (type == null || (type == Object.class && name.equalsIgnoreCase("<Type>")))
        {
            return parent;
        }
        
        TypeGraph child = new TypeGraph(name, type, modifiers, parent);
        child = getTypeGraph(child);
        
        // child may be null if it was filtered out by the strategy
        if (child != null)
        {
            child.setAlias(alias);
            parent.addChild(child);
        }
        
        return child;
    }

    protected TypeGraph createChildGraph(TypeGraph parent, String name, Type type, int modifiers) throws TypeAnalyzerException
    {
        return createChildGraph(parent, name, type, modifiers, null);
    }
    
    private Type applyAnnotations(Field field, Class clazz, Type genericType, int level) throws TypeAnalyzerException
    {
        String type = null, type1 = null;
        if (level == 0)
        {
            SemanticType annotation = field.getAnnotation(SemanticType.class);
            if (annotation != null)
            {
                type = annotation.type();
                type1 = annotation.type1();
            }
        }
        else if (level == 1)
        {
            SemanticType1 annotation = field.getAnnotation(SemanticType1.class);
            if (annotation != null)
            {
                type = annotation.type();
                type1 = annotation.type1();
            }
        }
        else if (level == 2)
        {
            SemanticType2 annotation = field.getAnnotation(SemanticType2.class);
            if (annotation != null)
            {
                type = annotation.type();
                type1 = annotation.type1();
            }
        }
        
        if (type != null)
        {
            try
            {
                String nclass = typeCache.resolveSemanticType(type);
                if (nclass == null)
                    nclass = type;
            
                String nclass1 = type1 == null || type1.length() == 0 ? null : typeCache.resolveSemanticType(type1);
                if (nclass1 == null)
                    nclass1 = type1;
            
                // With ImplicitMap, the collection's element class is an entry class. Its field
                // annotated with Key gives the key type and its field annotated with Value gives
                // the value type. Other fields are logged and ignored, and when several fields
                // share an annotation the last one wins.
                if (Collection.class.isAssignableFrom(clazz) && level == 0 && field.getAnnotation(ImplicitMap.class) != null)
                {
                    // implicit map
                    Class<?> implicitMapClazz = ClassUtils.loadClass(nclass, classLoader);
                    Type keyType = Object.class;
                    Type valueType = Object.class;
                    
                    for (Field implicitMapField : implicitMapClazz.getDeclaredFields())
                        if (implicitMapField.getAnnotation(Key.class) != null)
                            keyType = implicitMapField.getType();
                        else if (implicitMapField.getAnnotation(Value.class) != null)
                            valueType = implicitMapField.getType();
                        else
                            Trace.logError(this, "Unexpected field '" + implicitMapField.getName() + "' in ImplicitMap.");
                    
                    return ParameterizedTypeImplicitMap.make(
                            implicitMapClazz, 
                            new Type[] {keyType, valueType}, 
                            implicitMapClazz
                        );
                }
                else if (Collection.class.isAssignableFrom(clazz))
                {
                    Class<?> valueClazz = ClassUtils.loadClass(nclass, classLoader);
                    return ParameterizedTypeImpl.make(
                            clazz, 
                            new Type[] {applyAnnotations(field, valueClazz, valueClazz, level+1)}, 
                            clazz
                        );
                }
                else if (Map.class.isAssignableFrom(clazz))
                {
                    Class<?> keyClazz = ClassUtils.loadClass(nclass, classLoader);
                    Class<?> valueClazz = ClassUtils.loadClass(nclass1, classLoader);
                    return ParameterizedTypeImpl.make(
                            clazz, 
                            new Type[] {keyClazz, applyAnnotations(field, valueClazz, valueClazz, level+1)}, 
                            clazz
                        );
                }
            }
            catch (ClassNotFoundException err)
            {   throw new TypeAnalyzerException("Loading class '" + err.getMessage() + "' failed.", err);
            }
        }     
        
        return genericType;
    }
    
    /**
     * A ParameterizedType that _getTypeGraph recognises with instanceof, so implicit maps can be
     * told apart from ordinary generic types. Its raw type is the entry class, and its two
     * arguments are the key and value types.
     */
    public static class ParameterizedTypeImplicitMap implements ParameterizedType {
        private final Type[] actualTypeArguments;
        private final Class<?> rawType;
        private final Type ownerType;
   
        private ParameterizedTypeImplicitMap(Class<?> rawClass, Type[] typeArguments, Type owner) {
        	this.actualTypeArguments = typeArguments;
        	this.rawType = rawClass;
        	// When no owner is given, the declaring class of the raw class is used, which is null
        	// for top-level classes; applyAnnotations always passes the raw class as owner.
        	this.ownerType = (owner != null) ? owner : rawClass.getDeclaringClass();
        }
   
        /**
         * Static factory.  Given a raw type, actual type arguments and a
         * (nullable) owner, create a parameterized type.
         *
         * @param rawClass the raw type
         * @param typeArguments the actual type arguments
         * @param owner the owner type
         * @return a parameterized type with the given owner type, raw
         * type and type arguments
         */
        public static ParameterizedTypeImplicitMap make(Class<?> rawClass,
                                                Type[] typeArguments,
                                                Type owner) {
            return new ParameterizedTypeImplicitMap(rawClass, typeArguments, owner);
        }
        

        /**
         * Returns the (possibly empty) array of type arguments for this
         * instance. The returned array is a defensive copy and may be mutated.
         *
         * @return {@inheritDoc}
         */
        public Type[] getActualTypeArguments() {
            return actualTypeArguments.clone();
        }

        /**
         * Returns the declaring type of this parameterized type, or
         * {@code null} if this type is a top-level type.
         *
         * @return {@inheritDoc}
         */
        public Type getOwnerType() {
            return ownerType;
        }

        /**
         * Returns the raw type for this parameterized type.
         *
         * @return {@inheritDoc}
         */
        public Class<?> getRawType() {
            return rawType;
        }

        /**
         * Returns true if the specified object represents a parameterized
         * type equivalent to this instance.
         *
         * @param o the object to be compared with this instance
         * @return {@inheritDoc}
         */
        public boolean equals(Object o) {
            // Equality is structural against any ParameterizedType, including instances of other
            // implementations, comparing owner, raw type and arguments.
            if (o instanceof ParameterizedType) {
                // Check that information is equivalent
                ParameterizedType that = (ParameterizedType) o;

                if (this == that)
                    return true;

                Type thatOwner     = that.getOwnerType();
                Type thatRawType   = that.getRawType();

                return Objects.equals(ownerType, thatOwner) &&
                    Objects.equals(rawType, thatRawType) &&
                    Arrays.equals(actualTypeArguments, // avoid clone
                                  that.getActualTypeArguments());
            } else
                return false;
        }

        /**
         * Returns the hash code for this parameterized type.
         *
         * @return {@inheritDoc}
         */
        public int hashCode()  {
            // Combines the same three parts that equals compares, so equal instances hash alike.
            return 
                Arrays.hashCode(actualTypeArguments) ^
                Objects.hashCode(ownerType) ^
                Objects.hashCode(rawType);
        }

        /**
         * Returns a string representation of this type.
         *
         * @return a string representation of this type.
         */
        public String toString() {
            // The result is also the recursion-guard key in parentTypes. With a class owner it is
            // the owner's name, "$", then the raw simple name and arguments. For owner and raw
            // class com.x.Entry with arguments String and Integer, that gives
            // "com.x.Entry$Entry<java.lang.String, java.lang.Integer>".
            StringBuilder sb = new StringBuilder();

            if (ownerType != null) {
            	if (ownerType instanceof Class) {
            		sb.append(((Class)ownerType).getName());
            	}
            	else {
            		sb.append(ownerType.toString());
            	}

                sb.append("$");
            	
            	if (ownerType instanceof	ParameterizedTypeImplicitMap) {
            		 // When the owner is itself an implicit map, the owner's raw name and "$" are
            		 // cut from this raw class name, so for raw a.Outer$Inner under owner a.Outer
            		 // only "Inner" is appended.
            		 sb.append(rawType.getName().replace(((ParameterizedTypeImplicitMap)ownerType).rawType.getName() + "$", ""));
            	} else {
                     sb
                       .append(rawType.getSimpleName());
            	}
            } else {
                sb.append(rawType.getName());
            }

            // Arguments are listed by their type names, separated by ", ", and an empty argument
            // list adds no angle brackets.
            if (actualTypeArguments != null &&
                actualTypeArguments.length > 0) {
                sb.append("<");
                boolean first = true;
                for(Type t: actualTypeArguments) {
                    if (!first)
                        sb.append(", ");
                    sb.append(t.getTypeName());
                    first = false;
                }
                sb.append(">");
            }

            return sb.toString();
        }
    }

}
