/*
 * Turns an arbitrary value into a RowSet so that RowSetHtmlFormatter can render it as a nested
 * table. convertObjectToRowSet first serializes the value, or each element of a non-empty array,
 * through a Jackson serializer into a tree of marked maps and lists. It then picks a layout: maps
 * become key/value rows or a single wide row, and lists become one row per element. The vertical
 * and mapsVertical flags, set through the chained setters before conversion, choose between the
 * two map layouts. A marked value is never serialized a second time, so the formatter can feed
 * nested values back in.
 */
package com.alvitra.sef.network.http.server.html;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.alvitra.Trace;
import com.alvitra.omf.json.JSONSerializerException;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JacksonUtils;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.json.jackson.MapJsonGenerator;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to convert an Object into a RowSet, used by {@link RowSetHtmlFormatter}.
 */
public class ObjectToRowSetConverter
{
    /* Marker class used to wrap a LinkedHashMap; values of this type are already converted
     * and are not serialized again.
     */
    public static class LinkedHashMapMarked<K,V> extends LinkedHashMap<K,V> {}
    
    /* Marker class used to wrap an ArrayList */
    public static class ArrayListMarked<E> extends ArrayList<E> {}
    
    /**
     * Also read by RowSetHtmlFormatter. When true, nested tables are drawn without a header row
     * and with their first column as header cells, and numeric cell values are not right-aligned.
     */
    private boolean vertical = false; /*  vertical layout of converted objects */
    private boolean mapsVertical = true; /*  vertical layout of maps, when 'vertical' is false.  The
                                              'vertical' has priority over 'mapsVertical', i.e. if 'vertical' is
                                              true then we won't look at the 'mapsVertical'. */
    
    public boolean isVertical()
    {
        return vertical;
    }

    public ObjectToRowSetConverter setVertical(boolean vertical)
    {
        this.vertical = vertical;
        return this;
    }
    
    public boolean isMapsVertical() {
        return mapsVertical;
    }

    public ObjectToRowSetConverter setMapsVertical(boolean mapsVertical) {
        this.mapsVertical = mapsVertical;
        return this;
    }

    /**
     * Converts an Object's value to RowSet value
     * @param value Object's value
     * @return The RowSet object.
     */
    public RowSet convertObjectToRowSet(Object value) {
        // A null result tells RowSetHtmlFormatter to print the cell value as it is.
        if(value == null) { return null; }
        
        Object map = null;
        // Only a non-empty array is converted element by element into a list; an empty array is
        // handed to the serializer whole.
        if (value instanceof Object[] && ((Object[]) value).length > 0) 
        {
            map = new ArrayList<Object>();
            for(Object v : (Object[])value) {
                ((List<Object>)map).add(convertObjectToMap(v));
            }
        } else {
            map = convertObjectToMap(value);
        }

        RowSet rowSet = null;
        
        // A value whose serialization failed comes back unchanged, so unless it already was a Map
        // or List no branch matches and null is returned.
        if(map != null) {
            if(map instanceof Map) {
                rowSet = convertMapToRowSet((Map) map);
            } else if(map instanceof List) {
                rowSet = convertArrayToRowSet((List) map);
            }
        }
        
        return rowSet;
    }
    
    /**
     * Converts an Object's value into its Map representation by serializing it with Jackson
     * into a map generator. On failure the value is returned as is.
     */
    private Object convertObjectToMap(Object value) {
        // Marked maps and lists are what this converter's generator produces, so when the
        // formatter passes such a nested value back in it is used as is.
        if(value instanceof LinkedHashMapMarked || value instanceof ArrayListMarked) {
            return value;
        }
        
        // Type notation makes the serializer write the type name under "@type", which
        // convertMapToRowSet reads back, and the module writes the four date and time classes as
        // their toString text.
        JSONSerializer serializer = RuntimeContext.getInstance().getJSONSerializerFactory()
                .createSerializerDefaultBuilderLazy("JsonSerializerForComplexObjectInRowSetHtmlResponse")
                .apply(c -> {
                    c.setJsonNotation(JsonNotation.TYPE);
                    c.setJsonNotationLevel(new JsonNotationLevel[] {
                            JsonNotationLevel.COMPLEX_OBJECTS, JsonNotationLevel.ROOT_ELEMENT,
                            JsonNotationLevel.POLYMORPHIC_MAPS_AND_COLLECTIONS });
                    
                    SimpleModule module = new SimpleModule();
                    module.addSerializer(Date.class, new JacksonUtils.ToStringSerializer(Date.class));
                    module.addSerializer(Time.class, new JacksonUtils.ToStringSerializer(Time.class));
                    module.addSerializer(java.sql.Date.class, new JacksonUtils.ToStringSerializer(java.sql.Date.class));
                    module.addSerializer(Timestamp.class, new JacksonUtils.ToStringSerializer(Timestamp.class));
                    
                    c.addModule(module);
                })
                .getOrBuild();
        
        // The factories make every map and list in the generated document a marked type, which the
        // check at the top of this method recognises later.
        MapJsonGenerator generator = new MapJsonGenerator(
                () -> { return new LinkedHashMapMarked(); }, 
                () -> { return new ArrayListMarked(); });
        
        try
        {
            serializer.serialize(value, generator);
            return generator.getDocument();
        }
        catch (JSONSerializerException | IOException exception)
        {
            Trace.logError(this, "Failed to serializer object from row set.");
            Trace.logException(this, exception, false);
            // The caller gets the original value back; convertObjectToRowSet then yields null for
            // it unless it is already a Map or List.
            return value;
        }
    }
    
    @SuppressWarnings("rawtypes")
    private RowSet convertMapToRowSet(Map map) {
        Object typeName = map.get("@type"); /* This is the type name saved by the MapJsonGenerator */
        // Only a type entry equal to "map" marks a plain map; any other type name, or none, does
        // not.
        boolean isMap = typeName != null && typeName.equals("map");
        // Maps go vertical when the whole converter is vertical, or when the value is a plain map
        // and mapsVertical is set; other typed values in a non-vertical converter take the wide
        // single-row layout below.
        if(isVertical() || (isMap && isMapsVertical())) {
            // Example: an empty map arrives as {"@type":"map"}, so its size is 1, and it becomes a
            // RowSet with no columns, which formatRowSetToExpandableRow prints as {}.
            if (isMap && map.size() == 1) {
                // an empty map holds only its type entry
                return new RowSet(new RowMetaData());
            }
            
            RowMetaData meta = new RowMetaData();
            
            // The "@type" column exists only when the map carries a type, so there are three
            // columns with a type and two without.
            if(typeName != null) {
                meta.addColumn("@type", String.class);
            }
            
            meta.addColumn("key", Object.class);
            meta.addColumn("value", Object.class);
            
            RowSet rowSet = new RowSet(meta);
            
            map.entrySet().forEach(e -> {
                try { 
                    Object key = ((Map.Entry)e).getKey();
                    Object value = ((Map.Entry)e).getValue();
                    
                    // Without a type name every row is {key, value}; with one, ordinary entries
                    // become {typeName, key, value}, while the type entry itself is added as the
                    // two-element row {"@type", typeName}. An entry that addToRowSet rejects is
                    // skipped silently.
                    if(typeName == null || "@type".equals(key)) {
                        rowSet.addToRowSet(new Object[] { key, value });
                    } else {
                        rowSet.addToRowSet(new Object[] { typeName, key, value });
                    }
                } catch(SQLException ex) {}
            });
            
            return rowSet;
        } else 
        {
            // Wide layout: each entry becomes a column named by its key, in the map's iteration
            // order, and all values form one row; {"@type":"Point","x":1} gives columns @type and
            // x and the single row {"Point", 1}.
            RowMetaData meta = new RowMetaData();
            List<Object> values = new ArrayList<Object>();
            
            map.entrySet().forEach(e -> {
                Object value = ((Map.Entry)e).getValue();
                
                // A null value has no class to take, so its column is declared as String.
                Class<?> valueClass = String.class;
                if(value != null) {
                    valueClass = value.getClass();
                }
                
                meta.addColumn((String)((Map.Entry)e).getKey(), valueClass);
                values.add(value);
            });
            
            RowSet rowSet = new RowSet(meta);
            
            try
            {
                rowSet.addToRowSet(values.toArray());
            }
            catch (SQLException exception)
            {
                Trace.logException(this, exception, true);
            }
            
            return rowSet;
        }
    }
    
    private RowSet convertArrayToRowSet(List list) {    
        RowMetaData meta = new RowMetaData();
        meta.addColumn("@type", String.class);
        meta.addColumn("value", Object.class);
        
        RowSet rowSet = new RowSet(meta);
        
        try
        {
            for(Object o : list) {
                rowSet.addToRowSet(new Object[] { "list", o });
            }
        }
        catch (SQLException exception)
        {
            Trace.logException(this, exception, true);
        }
        
        return rowSet;
    }
}
