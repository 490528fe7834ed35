/*
 * Reads, writes and resolves the types of values inside object graphs by following slash-separated
 * SDR paths such as "//order/items[2]/price". Each path must start with "//" and is split on "/".
 * parseSdr breaks each fragment into a name, an optional index and an optional semantic type.
 * getValue, setValue and getType then apply one fragment to the current object or class, moving
 * through reflected fields, Row and RowSet columns, maps (by key only in the map variants), lists
 * and arrays. Writes create missing intermediate objects through instantiateField and can convert
 * strings and numbers to the target field type.
 */
package com.alvitra.sdo.sdrpath;

import com.alvitra.ds.types.BinaryData;
import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.tuple.Triple;
import com.alvitra.sdo.tuple.Tuple;
import com.alvitra.sef.mf.admin.FabricContext;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Allows to set/get object values (hierarchical 'get/set' chain calls) from 
 * properties based on provided SDR path.
 * Fields, rows, maps, lists and arrays can be accessed along the path.
 * If a value on the path is null, the next level is not processed.
 */


public class ReferencePathManager 
{
    // References AliasManager instance
    protected  AliasManager      aliasManager    = null;
    /**
     * Supplies the JSON serializer that processResultValue uses when the last value of a path is
     * read from a Tuple or Triple.
     */
    protected  FabricContext     context         = null;          
    
    /**
     * Allocates ReferencePathManager with provided AliasManager and Context.
     * @param context - FabricContext object
     * @param aliasManager - AliasManager 
     */    
    protected ReferencePathManager(FabricContext context, AliasManager aliasManager)
    {
        // aliasManager may be null as long as no path carries a "{type}" specifier, because
        // validateResultSemanticType rejects a specifier when there is no AliasManager.
        this.context = context;
        this.aliasManager = aliasManager;
    }
    
    /**
     * Gets value based on provided SDR path.
     * @param sdrPath - SDR path
     * @param object - Object field
     * @return value from field
     * @throws ReferencePathException
     */
    public Object getValueAtPath(String sdrPath, Object object)  throws ReferencePathException
    {
        // In this plain variant a Map is entered only through index fragments such as
        // "[key=name]". A bare name on a Map is looked up as a Java field of the map object.
        return getValueAtPath(sdrPath, object, false);
    }
    
    /**
     * Gets value based on provided SDR path.
     * @param sdrPath - SDR path
     * @param map - Map
     * @return value from Map
     * @throws ReferencePathException
     */
    public Object getValueAtMap(String sdrPath, Object map)  throws ReferencePathException
    {
        // In the map-aware variant a bare fragment name on a Map is used as its key. So "//a/b" on
        // a Map holding another Map under "a" returns that inner map's "b" entry.
        return getValueAtPath(sdrPath, map, true);
    }
       
    /**
     * Walks the SDR path token by token; returns null as soon as a value on the path is null.
     */
    private Object getValueAtPath(String sdrPath, final Object object, boolean atMap)  throws ReferencePathException
    {
        // The root marker is required. "a/b" is rejected, while "//a/b" has its first two
        // characters dropped and is split into the tokens "a" and "b".
        if (!sdrPath.startsWith("//"))
            throw new ReferencePathException(
                    "SDR path must start with root identifier '//'.");
             
        Object result = object;
        List<String> tokens = StringUtils.split(sdrPath.substring(2), "/");
        tokens.listIterator();
        for (int i=0; i<tokens.size(); i++) 
        {
            String token = tokens.get(i);
            // Each token is applied to the value produced by the previous token, starting with the
            // supplied object.
            Object value = getValue(token, result, atMap);
            // A null at any level ends the walk. For "//a/b/c", a null in field a returns null
            // without raising a not-found error.
            if (value == null) 
            {
                return null;
            }
            // The parent and a last-token flag are passed on so that a value from a tuple is
            // turned into JSON only at the end of the path.
            result = processResultValue(value, result, i == tokens.size() - 1, sdrPath);
        }
        
        return result;
    }

    /**
     * Converts the last value taken from a Tuple or Triple to a JSON string,
     * unless it has a suitable annotation type.
     */
    protected Object processResultValue(Object value, Object parent, boolean isLastToken, String sdrPath) throws ReferencePathException
    {
        // Conversion needs three conditions: the value came directly from a Tuple or Triple, it is
        // the last token, and IAbstractDataEvent reports no suitable annotation type for it.
        // Intermediate tuple values pass through unchanged so the walk can continue into them.
        if ((parent instanceof Tuple || parent instanceof Triple) 
                && isLastToken && !IAbstractDataEvent.hasSuitableAnnotationType(
                value)) 
        {
            try 
            {
                // The serializer's output replaces the value, so the caller receives the
                // serialized form instead of the object.
                value = context.getJSONSerializer().serialize(value);
            } 
            catch (SerializerException e) 
            {
                // Serializer failures are rethrown with the path in the message, so the caller can
                // tell which reference failed.
                throw new ReferencePathException("Conversion of value accessed by '" + sdrPath 
                        + "' to JSON string failed.", e);
            }
        }
        return value;
    }
    
    /**
     * Sets value based on provided SDR path.
     * @param sdrPath - SDR path
     * @param object - Object field
     * @param fieldValue - Field value to be set.
     * @throws ReferencePathException
     */
    public void setValueAtPath(String sdrPath, Object object, Object fieldValue) throws ReferencePathException
    {
        // Primitive conversion is off here, so the value must already fit the type of the target
        // field.
        setValueAtPath(sdrPath, object, fieldValue, false);
    }

    /**
     * Sets value based on provided SDR path.
     * @param sdrPath - SDR path
     * @param map - Map
     * @param fieldValue - Field value to be set.
     * @throws ReferencePathException
     */
    public void setValueAtMap(String sdrPath, Object map, Object fieldValue) throws ReferencePathException
    {
        // Delegates to the four-argument map variant with primitive conversion off.
        setValueAtMap(sdrPath, map, fieldValue, false);
    }
    
    /**
     * Sets value based on provided SDR path.
     * @param sdrPath - SDR path
     * @throws ReferencePathException
     */
    public void setValueAtPath(String sdrPath, Object object, Object fieldValue, 
            boolean convertPrimitives) throws ReferencePathException
    {
        // Plain (non-map) walk. convertPrimitives lets string or numeric input be coerced to the
        // declared type of the final field.
        setValueAtPath(sdrPath, object, fieldValue, convertPrimitives, false);
    }

    /**
     * Sets value based on provided SDR path, accessing maps by key.
     */
    public void setValueAtMap(String sdrPath, Object map, Object fieldValue, 
            boolean convertPrimitives) throws ReferencePathException
    {
        // Same walk, but a bare name on a Map object is used as a key, both for intermediate reads
        // and for the final put.
        setValueAtPath(sdrPath, map, fieldValue, convertPrimitives, true);
    }

    /**
     * Walks the SDR path, instantiating missing intermediate fields, and sets the value at the last token.
     */
    private void setValueAtPath(String sdrPath, Object object, Object fieldValue, 
            boolean convertPrimitives, boolean atMap) throws ReferencePathException
    {
        // Same root rule as the read walk: the path must start with "//".
        if (!sdrPath.startsWith("//"))
            throw new ReferencePathException(
                    "SDR path must start with root identifier '//'.");
             
        Object currentObject = object;
        // StringTokenizer drops empty tokens, so doubled slashes produce no empty fragments in
        // this walk.
        StringTokenizer tokenizer = new StringTokenizer(
                sdrPath.substring(2), "/");
        while (tokenizer.hasMoreTokens()) 
        {
            String token = tokenizer.nextToken();
            // Every token except the last is navigated; only the final token is written.
            if (tokenizer.hasMoreElements()) 
            {
                Object temp = currentObject;
                // A missing field still raises an exception through getValue. Only a field that
                // exists but holds null falls through to instantiation.
                currentObject = getValue(token, currentObject, atMap);
                if (currentObject == null) 
                {
                    // The null result overwrote the parent reference, so the parent is restored
                    // before the missing object is created on it.
                    currentObject = temp;
                    // instantiateField stores the new object on the parent, so later fragments
                    // write into a graph that is still reachable from the root.
                    currentObject = instantiateField(token, currentObject);
                    // When no instance can be made, the remaining fragments are skipped and no
                    // exception is raised.
                    if (currentObject == null) 
                    {
                        //cannot be instantiated
                        return;
                    }
                }
            } 
            else 
            {
                // For the final fragment, setValue chooses between a map key, a list position, a
                // map entry, a row column and a field.
                setValue(token, currentObject, fieldValue, convertPrimitives, atMap);
            }
        }
    }
    
    /**
     * Gets type(Class) based on provided SDR path.
     * @throws ReferencePathException
     */
    public Class<?> getTypeAtPath(String sdrPath, Class<?> clazz)
    throws ReferencePathException
    {
        // Same root rule as the value walks.
        if (!sdrPath.startsWith("//"))
            throw new ReferencePathException(
                    "SDR path must start with root identifier '//'.");
             
        Class<?> result = clazz;
        StringTokenizer tokenizer = new StringTokenizer(
                sdrPath.substring(2), "/");
        while (tokenizer.hasMoreTokens()) 
        {
            String token = tokenizer.nextToken();
            // Each fragment resolves the declared type of a field on the current class. No values
            // are touched, so this walk cannot see Row columns or map entries, only fields.
            Class<?> temp = getType(token, result);
            // An index on a collection whose element type is not a plain class gives null. The
            // walk then ends with null instead of an exception.
            if (temp == null) 
            {
                //type cannot be resolved
                return null;
            } 
            else 
            {
                result = temp;
            }
        }
        
            return result;
    }
    
    /**
     * Gets values for list of SDR paths.
     * @throws ReferencePathException
     */
    public Map<String, Object> getReferenceValueMap(List<String> sdrPaths, Object object)
    throws ReferencePathException
    {
        // Only paths with non-null values get an entry. An exception from any path aborts the
        // whole call, and a path listed twice yields a single entry.
        Map<String, Object> result = new HashMap<String, Object>();
        Iterator<String> it = sdrPaths.iterator();
        while (it.hasNext()) 
        {
            String sdrPath = it.next();
            // Uses the plain variant, so maps on these paths are entered only through index
            // fragments.
            Object obj = getValueAtPath(sdrPath, object);
            if (obj != null) 
            {
                result.put(sdrPath, obj);
            }
        }
        return result;
    }
    
    /**
     * parts of SDR
     */
    public static class SdrInfo
    {
        /**
         * Text before the first '[' or ':', or the whole fragment when neither character occurs.
         * For a quoted fragment it is the text inside the quotes.
         */
        public String fieldName;
        /**
         * Text between '{' and '}'. It is resolved through the AliasManager and checked against
         * the actual class.
         */
        public String fieldSemanticType = null;
        /**
         * Raw index text: a position, a key or a value string. parseSdr has already turned TOP
         * into "1".
         */
        public String index = null;
        /**
         * Set when the bracket text contains '=' and begins with "key", as in "[key='a']".
         */
        public boolean isMapKey = false;
        /**
         * Set when the bracket text contains '=' and begins with "value"; a lookup then returns
         * the key whose value matches.
         */
        public boolean isMapValue = false;        
    }
    
    /**
     * Splits one SDR fragment into field name, index and semantic type.
     */
    public static SdrInfo parseSdr(String sdr)
    {
        SdrInfo info = new SdrInfo();
        int pos;
        int endPos;

        // A fragment wrapped in single quotes is taken literally as a field name, and doubled
        // quotes are collapsed, so "'it''s'" gives it's. No index or type is parsed from a quoted
        // fragment.
        if (sdr.startsWith("'") && sdr.endsWith("'")) 
        {
            info.fieldName = sdr.substring(1, sdr.length() - 1);
            info.fieldName = info.fieldName.replaceAll("''", "'");
            return info;
        }

        pos = sdr.indexOf('[');

        if (pos != -1) 
        {
            // With a bracket present the name is everything before it. "items[2]" gives the name
            // items, and "[2]" gives an empty name, which callers treat as indexing the current
            // object.
            info.fieldName = sdr.substring(0, pos);
            // The index runs up to the first ']' in the fragment.
            endPos = sdr.indexOf(']');
            if (endPos != -1) 
            {
                // check for index specifier
                info.index = sdr.substring(pos + 1, endPos);
                // TOP selects position 1, so "items[TOP]" reads the same element as "items[1]".
                if (info.index.equalsIgnoreCase("TOP"))
                    info.index = "1";
                // An '=' marks a selector. The text before it chooses key or value lookup; any
                // other prefix, as in "[x=3]", leaves a plain positional index of 3.
                int indexStart = info.index.indexOf("=");
                if (indexStart != -1) 
                {
                    if (info.index.startsWith("key")) 
                    {
                        info.isMapKey = true;
                    }
                    else if (info.index.startsWith("value")) 
                    {
                        info.isMapValue = true;
                    }
                    // Trace for "props[key = 'red']": the text after '=' is " 'red'", trimming
                    // gives "'red'", and dropping the first and last characters gives red.
                    info.index = info.index.substring(indexStart + 1);
                    // remove spaces
                    info.index = info.index.trim();
                    // remove quotes
                    if (info.index.startsWith("'")) 
                    {
                        info.index = info.index.substring(1, info.index.length() - 1);
                    }
                }
            }
        }
        else
        {
            // Without a bracket, a ':' ends the name, so "addr:{Address}" gives the name addr.
            // With neither character the whole fragment, braces included, becomes the name.
            pos = sdr.indexOf(':');
            info.fieldName = (pos != -1) ? sdr.substring(0, pos) : sdr;
        }

        // check for type specifier
        pos = sdr.indexOf('{');
        // The type specifier is searched in the whole fragment after the index is handled, so
        // "items[0]{Item}" carries both an index and a semantic type.
        if (pos != -1) 
        {
            endPos = sdr.indexOf('}');
            if (endPos != -1) 
            {
                info.fieldSemanticType = sdr.substring(pos + 1, endPos);
            }
        }
        
        return info;
    }
    
    /**
     * Checks that the result class matches the semantic type given in the SDR fragment.
     * @throws ReferencePathException
     */    
    private void validateResultSemanticType(SdrInfo info, Class<?> resultClass)
            throws ReferencePathException 
    {
        // Fragments without a type specifier pass unchecked.
        if (info.fieldSemanticType != null) 
        {
            if (aliasManager == null) 
            {
                throw new ReferencePathException("Null Alias Manager specified. Unable to resolve semantic type.");
             }
            // The alias must resolve to a class name equal to the result class name. Names are
            // compared rather than assignability, so an instance of a subclass fails the check.
            String className = aliasManager.lookup(info.fieldSemanticType);
            if (className == null) 
            {
                // An alias the AliasManager does not know is reported as a cast error, not as a
                // missing element.
                throw new ReferencedTypeCastException("Could not resolve Semantic Type '"
                    + info.fieldSemanticType + " '.");
            }
            if (!className.equals(resultClass.getName())) 
            {
                throw new ReferencedTypeCastException("Semantic Type mismatch: "
                        + info.fieldSemanticType + " is not instance of '" + resultClass + "'.");
            }
        }
    }

    /**
     * Builds the "element not found" exception, naming the semantic type when one is known.
     * @throws ReferencePathException
     */
    private ReferencePathException fieldNotFoundException(Exception exception,
            SdrInfo info, Class<?> objectClass)
            throws ReferencePathException 
    {
        // The message repeats the fragment's name and index, for example "Element 'items[2]' not
        // found in Class 'Order'."
        String fieldName = info.fieldName;
        
        if (info.index != null) 
        {
            fieldName += "[" + info.index + "]";
        }
        
        String semanticType;
        
        // Uses the semantic type alias of the searched class when the AliasManager knows one, and
        // otherwise the Java class name. Both messages carry ERROR_CODE_FIELD_NOT_FOUND.
        if (aliasManager != null && (semanticType = aliasManager.lookup(objectClass)) != null)
        {
            return new ReferencePathException("Element '"
                    + fieldName + "' not found in SemanticType '"
                    + semanticType + "'.",
                    ReferencePathException.ERROR_CODE_FIELD_NOT_FOUND);
        }
        else
        {
            return new ReferencePathException("Element '"
                    + fieldName + "' not found in Class '"
                    + objectClass.getName() + "'.",
                    ReferencePathException.ERROR_CODE_FIELD_NOT_FOUND);
        }
    }

    /**
     * Returns object based on SDR path and value for provided index
     * @param sdr - SDR path
     * @param object - Object specified in provided path
     * @return Object based on provided path
     * @throws ReferencePathException
     */
    private Object getValue(String sdr, Object object, boolean atMap) 
    throws ReferencePathException
    {
        // The fragment is parsed on every call. object must be non-null; the path walkers stop
        // before passing on a null intermediate value.
        SdrInfo info = parseSdr(sdr);
        Class<?> clazz = object.getClass();
        
        try 
        {
            Object result = null;
            // A named fragment reads the named member first and then applies any index to what it
            // found.
            if (info.fieldName != null && info.fieldName.length() > 0) 
            {
                Field field;
                // On a Row or RowSet, the name is looked up as a column when the metadata reports
                // a column number above zero. Otherwise it falls through to a map key or a Java
                // field.
                if (object instanceof Row  
                        && ((Row)object).getMeta().findColumn(info.fieldName) > 0)
                {
                    result = ((Row)object).getColumn(info.fieldName);
                }
                else
                if (object instanceof RowSet 
                        && ((RowSet)object).getMeta().findColumn(info.fieldName) > 0)
                {
                    result = ((RowSet)object).getObject(info.fieldName);
                }
                else
                if (object instanceof Map && atMap)
                {
                    // A missing key and a null entry both give null, which ends the read path.
                    result = ((Map<?, ?>)object).get(info.fieldName);
                }
                else
                {
                    // Fields are looked up on the runtime class of the object. A map without
                    // atMap, or a tuple, is therefore addressed through its declared fields.
                    field = ClassUtils.getClassField(clazz, info.fieldName);
                    if (field == null) 
                    {
                        throw new ReferencePathException("Element '"
                                + info.fieldName + "' does not exist.");
                    } 

                    // Non-public fields are made accessible before they are read.
                    if (!Modifier.isPublic(field.getModifiers()))
                        field.setAccessible(true);
                    
                    result = field.get(object);
                    // A null field ends the read here, before any index is applied or any type is
                    // checked.
                    if (result == null) 
                    {
                        return null; // cannot continue with nulls
                    }
                }
                // The index is applied after the member read, so "items[2]" reads field items and
                // then its third element.
                if (info.index != null && info.index.length() > 0) 
                {
                    result = getValueByIndex(result, info.index, 
                            info.isMapKey, info.isMapValue);
                }
            } 
            else 
            {
                // must be index only, like '[0]'
                result = getValueByIndex(object, info.index, 
                        info.isMapKey, info.isMapValue);
            }
            
            // The semantic type is checked against the runtime class of the found value, and only
            // when a value was found.
            if (result != null)
            {
                validateResultSemanticType(info, result.getClass());
            }
            return result;
        } 
        catch (UtilitiesException exception)
        {
            // Lookup failures from ClassUtils are turned into a not-found error that names the
            // searched class.
            throw this.fieldNotFoundException(exception, info, clazz);
        } 
        catch (IndexOutOfBoundsException exception)
        {
            // Out-of-range array or list positions get the same not-found treatment as missing
            // fields.
            throw this.fieldNotFoundException(exception, info, clazz);
        } 
        catch (Exception exception) 
        {
            // Any other failure is wrapped in a ReferencePathException.
            throw new ReferencePathException(exception);
        }
    }

    /**
     * Returns type based on SDR fragment
     * @param sdr - SDR fragment
     * @param clazz - Class specified in provided path
     * @return type based on provided fragment
     * @throws ReferencePathException
     */    
    private Class<?> getType(String sdr, Class<?> clazz)
    throws ReferencePathException
    {
        // Works on declared types only: the field is looked up on the class, never on an instance.
        SdrInfo info = parseSdr(sdr);
    
        try 
        {
            Field field = ClassUtils.getClassField(clazz, info.fieldName);
            if (field == null) 
            {
                throw new ReferencePathException("Element '"
                        + info.fieldName + "' does not exist.");
            } 
            
            // Without specifiers, the declared type of the field is the result.
            Class<?> result = field.getType();
            if (info.fieldSemanticType != null) 
            {
                // A semantic type overrides both the declared type and any index. The class is
                // loaded through the class loader of the class being searched.
                String className = aliasManager.lookup(info.fieldSemanticType);
                result = ClassUtils.loadClass(className, clazz.getClassLoader());
            }
            else
            if (info.index != null) 
            {
                // An index asks for the element type instead, so "items[0]" on a List<Item> field
                // gives Item.
                result = getTypeByIndex(field, info.index, 
                        info.isMapKey, info.isMapValue, clazz.getClassLoader());
            }
            // For a fragment without a type specifier this check does nothing.
            validateResultSemanticType(info, result);
            
            return result;
        } 
        catch (UtilitiesException exception)
        {
            throw this.fieldNotFoundException(exception, info, clazz);
        }
        catch (IndexOutOfBoundsException exception)
        {
            throw this.fieldNotFoundException(exception, info, clazz);
        }
        catch (Exception exception) 
        {
            throw new ReferencePathException(exception);
        }
    }    

    /**
     * Creates an instance for the field named by the SDR fragment, stores it in the parent
     * and returns it (or its indexed element).
     * @throws ReferencePathException
     */
    private Object instantiateField(String sdr, Object parent) 
    throws ReferencePathException
    {
        SdrInfo info = parseSdr(sdr);
        // parent is the object whose field held null during the write walk.
        Class<?> clazz = parent.getClass();

        try 
        {
            Object result = null;
            if (info.fieldName != null && info.fieldName.length() > 0) 
            {
                // Only Java fields can be created. When ClassUtils returns no field, null is
                // returned and the caller abandons the write.
                Field field = ClassUtils.getClassField(clazz, info.fieldName);
                if (field != null) 
                {
                    if (!Modifier.isPublic(field.getModifiers()))
                        field.setAccessible(true);
                    
                    // The new object has the declared field type and is created through
                    // instantiateClass, which a subclass can override.
                    result = instantiateClass(field.getType());
                    // The instance is stored on the parent before indexing, so the graph keeps it
                    // even if the index lookup below fails.
                    if (result != null)
                        field.set(parent, result);
                    if (result == null) 
                    {
                        return null;
                    }
                    
                    // With no index the new object itself is returned. With an index, the element
                    // is looked up in the container just created.
                    result = getValueByIndex(result, info.index, 
                            info.isMapKey, info.isMapValue);
                }
            } 
            else 
            {
                //must be index only, like '[0]'
                result = getValueByIndex(parent, info.index, 
                        info.isMapKey, info.isMapValue);
            }
            
            // As in getValue, the semantic type is checked against the runtime class of the
            // result.
            if (result != null)
            {
                validateResultSemanticType(info, result.getClass());
            }
           
            return result;
        } 
        catch (IllegalAccessException exception) 
        {
            // Reflection access failures are wrapped. Every other failure, including errors during
            // instantiation, is reported as the element not being found.
            throw new ReferencePathException(exception);
        } 
        catch (Exception exception) 
        {
            throw this.fieldNotFoundException(exception, info, clazz);
        }
    }

    /**
     * Sets the value for one SDR fragment on the given object.
     * @return always null
     * @throws ReferencePathException
     */
    @SuppressWarnings("unchecked")
    private Object setValue(String sdr, Object object, Object fieldValue, 
            boolean convertPrimitives, boolean atMap) 
    throws ReferencePathException
    {
        SdrInfo info = parseSdr(sdr);
        Class<?> clazz = object.getClass();
        
        try 
        {
            // Map-key fragments are handled first, whatever the value of atMap, so
            // "props[key='a']" puts the value under "a".
            if (info.isMapKey) 
                
            {
                // this is a map - set the map key/value
                
                Object map = null;
                
                // An empty name means the current object must itself be the map, as in "[key=a]".
                if (info.fieldName == null || info.fieldName.trim().equals(""))
                {
                    if (!Map.class.isAssignableFrom(clazz))
                    {
                        throw new ReferencePathException("Failed set spath " + sdr + " to non map object of class " + clazz + ".");
                    }
                    map = object;
                }
                else
                {
                    Field field = ClassUtils.getClassField(clazz, info.fieldName);
                    if (field != null) 
                    {
                        if (!Modifier.isPublic(field.getModifiers()))
                            field.setAccessible(true);
                        map = field.get(object);
                        // A null map field is replaced by a new HashMap so the entry has somewhere
                        // to go.
                        if (map == null)
                        { // need to instantiate it
                            map = new HashMap<Object, Object>();
                            field.set(object, map);
                        }
                    }
                }
                // The key is always the index string. When the named field does not exist, nothing
                // is written and no error is raised.
                if (map != null)
                    ((Map<Object, Object>)map).put(info.index, fieldValue);
            } 
            else if (info.fieldName != null && info.fieldName.length() > 0) 
            {
                // An indexed name such as "list[3]" first reads the collection and then stores the
                // value into it by position.
                if (info.index != null && info.index.length() != 0) 
                {
                    // The collection is read through the same walk as getValueAtPath, using the
                    // same atMap setting.
                    object = getValueAtPath("//" + info.fieldName, object, atMap);
                    setValueByIndex(info, object, fieldValue);
                }
                else
                {
                    // Set value on map, row or field
                    if (object instanceof Map && atMap)
                    {
                        ((Map)object).put(info.fieldName, fieldValue);
                    }
                    else if (object instanceof Row)
                    {
                        ((Row)object).setColumn(info.fieldName, fieldValue);
                    }
                    else
                    {
                        // Any other object is written through its Java field. An unknown field is
                        // skipped without an error.
                        Field field = ClassUtils.getClassField(clazz, info.fieldName);
                        if (field != null) 
                        {
                            if (!Modifier.isPublic(field.getModifiers()))
                                field.setAccessible(true);
                            // Conversion targets the declared field type, so the string " 42 "
                            // becomes Integer 42 for an int field.
                            if (convertPrimitives)
                                fieldValue = convertPrimitives(fieldValue, field.getType());
                            // An Object[] is copied into a new array of the field's component
                            // type, because the Object[] itself cannot be assigned to a field such
                            // as String[].
                            if (fieldValue != null && field.getType().isArray() && 
                                    fieldValue.getClass().isArray() && 
                                    fieldValue.getClass().getComponentType() == Object.class) 
                            { 
                                // for case when returned value cannot be redirected to array other than Object[](although components are of class type field is assigned to)
                                Object temp = Array.newInstance(field.getType().getComponentType(), 
                                        Array.getLength(fieldValue));
                                // Each element is copied, and converted first when conversion is
                                // on, so {"1","2"} written into an int[] field gives {1, 2}.
                                for (int i = 0; i < Array.getLength(fieldValue); i++)
                                {
                                    Object v = Array.get(fieldValue, i);
                                    if (convertPrimitives)
                                        v = convertPrimitives(v, field.getType().getComponentType());
                                    Array.set(temp, i, v);
                                }
                                fieldValue = temp;
                            }
                            // For a primitive field, a null value, such as the result of
                            // converting a blank string, makes Field.set throw
                            // IllegalArgumentException.
                            field.set(object, fieldValue);
                        }
                    }
                }
            } 
            else if (info.index != null && info.index.length() > 0) 
            {
                // An index-only fragment such as "[2]" stores into the current object, which must
                // be a List.
                setValueByIndex(info, object, fieldValue);
            } 
            else 
            {
                // A fragment with neither a name nor an index cannot be written.
                throw new ReferencePathException("Invalid SDR fragment " + sdr + ".");
            }
            
            // The return value carries nothing; callers ignore it.
            return null;
        } 
        catch (IllegalAccessException exception) 
        {
            // Reflection access failures are wrapped, and so is a RowException from setColumn.
            // Field lookup failures and out-of-range positions become not-found errors.
            throw new ReferencePathException(exception);
        } 
        catch (UtilitiesException exception)
        {
            throw this.fieldNotFoundException(exception, info, clazz);
        }
        catch (IndexOutOfBoundsException exception)
        {
            throw this.fieldNotFoundException(exception, info, clazz);
        }
        catch (RowException exception) 
        {
            throw new ReferencePathException(exception);
        }
    }

    /**
     * Sets object value based on SDR path
     * @param info - Provided SDR path
     * @throws ReferencePathException
     */
    @SuppressWarnings("unchecked")
    private void setValueByIndex(SdrInfo info, Object object, Object value) 
    throws ReferencePathException
    {
        int index = -1;
        if (!"TOP".equals(info.index)) 
        {
            try 
            {
                // The index must be a decimal integer. Key text such as "a" is rejected here.
                index = Integer.parseInt(info.index);
            } 
            catch (Exception exception) 
            {
                throw new ReferencePathException("Invalid index in SDR fragment " + info + ".");
            }
        }  

        // must be list
        if (object instanceof List) 
        {
            if (index != -1) 
            { 
                // The list is padded with nulls until the slot exists. With size 1 and index 3,
                // three nulls are added to reach size 4 before set(3, value).
                while (index >= ((List<Object>)object).size()) 
                {
                    ((List<Object>)object).add(null);
                }
                ((List<Object>)object).set(index, value);
            } 
            else 
            {
                ((List<Object>)object).add(index, value);
            }

        } 
        else 
        {
            // Arrays and maps cannot be written by position; only a List accepts an indexed write.
            throw new ReferencePathException("Set by index is not allowed in object of type '"
                    + object.getClass() + "'.");
        }
    }

    /**
     * Converts numbers, strings and byte arrays to the given field type where possible.
     */
    private Object convertPrimitives(Object fieldValue, Type fieldType) 
    {
        // Numbers are narrowed or widened with the Number accessors, which truncate and wrap: 3.9
        // becomes int 3, and 300 becomes byte 44.
        if (fieldValue instanceof Number) 
        {
            // Change the numeric type of the value to the one defined by the field
            if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) 
            {
                fieldValue = ((Number)fieldValue).byteValue();
            } 
            else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) 
            {
                fieldValue = ((Number)fieldValue).shortValue();
            } 
            else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) 
            {
                fieldValue = ((Number)fieldValue).intValue();
            } 
            else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) 
            {
                fieldValue = ((Number)fieldValue).longValue();
            } 
            else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) 
            {
                fieldValue = ((Number)fieldValue).floatValue();
            } 
            else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) 
            {
                fieldValue = ((Number)fieldValue).doubleValue();
            } 
            else if (fieldType.equals(BigDecimal.class)) 
            {
                // BigDecimal is built from the decimal text of the number, so Double 0.1 gives
                // exactly 0.1 instead of its binary expansion.
                fieldValue = new BigDecimal(String.valueOf(fieldValue));
            }
        } 
        else if (fieldValue instanceof String && !fieldType.equals(String.class)) 
        {
            // Strings are trimmed and parsed for the target type, and a blank string becomes null.
            // Malformed text raises NumberFormatException from the parse, and setValue does not
            // catch it.
            if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = Byte.valueOf((String)fieldValue);
                }
            } 
            else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = Short.valueOf((String)fieldValue);
                }
            } 
            else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = Integer.valueOf((String)fieldValue);
                }
            } 
            else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = Long.valueOf((String)fieldValue);
                }
            } 
            else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = Float.valueOf((String)fieldValue);
                }
            } 
            else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = Double.valueOf((String)fieldValue);
                }
            } 
            else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    // Any text other than true, ignoring case, gives false.
                    fieldValue = Boolean.valueOf((String)fieldValue);
                }
            } 
            else if (fieldType.equals(BigInteger.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = new BigInteger((String)fieldValue);
                }
            } 
            else if (fieldType.equals(BigDecimal.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = new BigDecimal((String)fieldValue);
                }
            } 
            else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) 
            {
                fieldValue = ((String)fieldValue).trim();
                if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
                else
                {
                    fieldValue = Double.valueOf((String)fieldValue);
                }
            } 
            else if (fieldType.equals(Character.class) || fieldType.equals(char.class)) 
            {
                // A char field needs exactly one character, and the text is not trimmed. Longer
                // strings are returned unchanged as strings.
                if (((String)fieldValue).length() == 1) 
                {
                    fieldValue = ((String)fieldValue).charAt(0);
                }
                else if (((String)fieldValue).length() == 0) 
                {
                    fieldValue = null;
                }
            }
        }
        else if (fieldValue instanceof byte[] && fieldType == Byte[].class) {
            // Boxed and primitive byte arrays are converted into each other through BinaryData.
            fieldValue = BinaryData.convertToByte((byte[])fieldValue);
        }
        else if (fieldValue instanceof Byte[] && fieldType == byte[].class) {
            fieldValue = BinaryData.convertTobyte((Byte[])fieldValue);
        }
        
        // Any other combination of value and type is returned unchanged.
        return fieldValue;
    }
    
    /**
     * Creates a new instance of the given class.
     * @throws Exception
     */
    public Object instantiateClass(Class<?> clazz) 
    throws Exception
    {
        // Called by instantiateField to create missing intermediate objects during a write.
        return ReflectionProvider.getInstance().newInstance(clazz);
    }

    /**
     * Returns the element of an array, list or map selected by the index; for maps
     * the index is a key, a value (returning its key) or a position among the values.
     */
    @SuppressWarnings("unused")  
    public static Object getValueByIndex(Object result, String index, 
            boolean isMapKey, boolean isMapValue) 
    {
        // A null input returns null, so callers may pass a field value without checking it first.
        if (result == null) 
        {
            return null;
        }
        int i;
        if (result.getClass().isArray()) 
        {
            // An array with no index is returned as it is. A position outside the array raises
            // ArrayIndexOutOfBoundsException, which getValue reports as not found.
            if (index != null && index.length() > 0) 
            {
                i = Integer.parseInt(index);
                result = Array.get(result, i);
            }
        } 
        else if (result instanceof List && index != null) 
        {
            // List positions count from zero, so index "2" selects the third element.
            i = Integer.parseInt(index);
            result = ((List<?>)result).get(i);
        } 
        else if (result instanceof Map && index != null) 
        {
            Map<?, ?> map = (Map<?, ?>)result;
            // For a map the result stays null unless a selector matches.
            result = null;
            if (isMapKey) 
            {
                // The index string itself is used as the key, so only an entry keyed by an equal
                // String is found.
                result = map.get(index);
            } 
            else if (isMapValue) 
            {
                // Returns the key of the first entry, in the map's iteration order, whose value
                // has a string form equal to the index.
                for (Map.Entry<?, ?> mapEntry: map.entrySet())
                {
                    if (mapEntry.getValue().toString().equals(index))
                    {
                        result = mapEntry.getKey();
                        break;
                    }
                }
            } 
            else 
            {
                // A plain index counts through the values in iteration order, so "1" on the values
                // a, b, c gives b. A position past the end leaves null.
                i = Integer.parseInt(index);
                Iterator<?> it = map.values().iterator();
                while (it.hasNext()) 
                {
                    Object obj = it.next();
                    if (i == 0) 
                    {
                        result = obj;
                        break;
                    }
                    i--;
                }
            }
        }
        // Other types, and lists or maps with no index, are returned unchanged.
        return result;
    }

    /**
     * Resolves the element type of an array, collection or map field from its
     * SemanticType annotation or generic type arguments.
     * @throws ReferencePathException
     */
    @SuppressWarnings("unused")  
    private Class<?> getTypeByIndex(Field field, String index, 
            boolean isMapKey, boolean isMapValue, ClassLoader classLoader) 
    throws ReferencePathException
    {
        // An array gives its component type, whatever the index.
        if (field.getType().isArray()) 
        {
            return field.getType().getComponentType();
        }
        String className = null;
        // A SemanticType annotation on the field takes precedence over generic parameters. type
        // names the key or element class, and type1 names the value class.
        SemanticType semanticTypeAnnotation = field.getAnnotation(SemanticType.class);
        if (semanticTypeAnnotation != null) 
        {
            if (isMapKey && semanticTypeAnnotation.type().length() > 0)
                className = semanticTypeAnnotation.type();
            if (isMapValue && semanticTypeAnnotation.type1().length() > 0)
                className = semanticTypeAnnotation.type1();
            if (!isMapKey && !isMapValue && semanticTypeAnnotation.type().length() > 0)
                className = semanticTypeAnnotation.type();
            if (className != null)
            {
                try 
                {
                    return ClassUtils.loadClass(className, classLoader);
                } 
                catch (ClassNotFoundException exception) 
                {
                    throw new ReferencePathException("Failed to load class semanticTypeAnnotation.type().");
                }
            }
        }
        
        // Otherwise the generic arguments are used. For Map<String, Item>, a key selector gives
        // String and a value selector gives Item; a plain index gives the first argument, which
        // for a map is its key type.
        if (field.getGenericType() instanceof ParameterizedType) 
        {
            Type[] args = ((ParameterizedType)field.getGenericType()).getActualTypeArguments();
            if (args != null && args.length > 0) 
            {
                Type result = null;
                if (isMapKey && args.length == 2)
                    result = args[0];
                else if (isMapValue && args.length == 2)
                    result = args[1];
                else if (!isMapKey && !isMapValue)
                    result = args[0];
                // Arguments that are not plain classes, such as the List<Item> in List<List<Item>>
                // or a wildcard, give no result.
                if (result instanceof Class<?>) 
                {
                    return (Class<?>)result;
                }
            }
        }
        // Null tells getTypeAtPath that the type cannot be resolved.
        return null;
    }
    
}
