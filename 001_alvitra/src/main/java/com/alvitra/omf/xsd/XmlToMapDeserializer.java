/*
 * Converts an XML document into nested maps and lists keyed by element name, guided by a typesMap
 * from absolute paths such as "//root/child" to "map", "list" or "implicit-list". The public
 * overloads wrap the stream in a reader, using the platform default charset unless one is given,
 * and delegate to the reader-based method. That method reads the root's attributes and recurses
 * through the tree. Attributes appear as "@name" entries, and a leaf that has attributes becomes a
 * map holding its text under "value".
 */
package com.alvitra.omf.xsd;

import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.serializer.SerializerException;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmlToMapDeserializer {
    public Map<String, Object> deserialize(InputStream inputStream) throws XsdException{
        // With empty type maps, every element that has children becomes a map, and repeated names
        // are merged into lists.
        return deserialize(inputStream, new HashMap<>(), new HashMap<>());
    }
    public Map<String, Object> deserialize(InputStream inputStream, String charset) throws XsdException, UnsupportedEncodingException{
        return deserialize(inputStream, new HashMap<>(), new HashMap<>(), charset);
    }
    public Map<String, Object> deserialize(InputStream inputStream, Map<String, String> typesMap, Map<String, String> aliasesMap) throws XsdException{
        return deserialize(new InputStreamReader(inputStream), typesMap, aliasesMap);
    }
    public Map<String, Object> deserialize(InputStream inputStream,
                                           Map<String, String> typesMap,
                                           Map<String, String> aliasesMap, String charset) throws XsdException, UnsupportedEncodingException{
        return deserialize(new InputStreamReader(inputStream, charset), typesMap, aliasesMap);
    }

    /**
     * Root attributes are read before recursing because the reader starts positioned on the root.
     */
    protected Map<String, Object> deserialize(Reader in, Map<String, String> typesMap, Map<String, String> aliasesMap) throws XsdException {
        HierarchicalStreamDriver driver = new XppDriver();
        HierarchicalStreamReader reader = driver.createReader(in);
        Map<String, String> attributes = getAttributes(reader);
        Object result = deserialize(reader, typesMap, aliasesMap, "//" + reader.getNodeName(), attributes);
        // A root that does not yield a map is wrapped under its own name, so "<a>x</a>" returns
        // {a=x}.
        if(result instanceof Map) {
            return (Map<String, Object>)result;
        }
        return new HashMap<String, Object>() {{
           put(reader.getNodeName(), result);
        }};
    }

    protected Object deserialize(HierarchicalStreamReader reader, Map<String, String> typesMap, Map<String, String> aliasesMap, String nodePath, Map<String, String> attributes) throws XsdException {
        // A leaf with a mapped type may carry text only when that type is implicit-list. An empty
        // leaf typed "map" or "list" becomes an empty map or list, and an empty leaf with any
        // other type stays the trimmed empty string.
        if (!reader.hasMoreChildren()) {
            Object value = null;
            String nodeValue = reader.getValue().trim();
            String type = typesMap != null ? typesMap.get(nodePath) : null;
            if(type != null) {
                if (nodeValue.length() != 0 && !isImplicitList(typesMap, nodePath)) {
                    throw new XsdException("Invalid type '" + type + "' specified for path '" + nodePath + "' with value '" + nodeValue + "'.");
                } else {
                    if(isMap(typesMap, nodePath)) value = new LinkedHashMap<>();
                    else if(isList(typesMap, nodePath)) value = new ArrayList();
                }
            }
            if(value == null) {
                value = nodeValue;
            }
            value = addAttributes(attributes, value);
            return value;
        }
        // createType rejects unknown type names. The element's attributes are merged into the
        // container before any child is added.
        Object result = createType(typesMap, nodePath);
        if(attributes != null) {
            result = addAttributes(attributes, result);
        }
        while (reader.hasMoreChildren()) {
            attributes = getAttributes(reader);
            reader.moveDown();
            String nodeName = reader.getNodeName();
            String childPath = nodePath + "/" + nodeName;
            Object o = deserialize(reader, typesMap, aliasesMap, childPath, attributes);
            if (result instanceof Map) {
                Map m = (Map) result;
                // An implicit-list child always lands in a list, even when it occurs only once. A
                // second occurrence of a plain name turns the stored value into a list, so two
                // <a1b1l1> children give [first, second].
                if (isImplicitList(typesMap, childPath) || m.containsKey(nodeName)) {
                    Object o1 = m.get(nodeName);
                    if (o1 == null) {
                        o1 = new ArrayList();
                        m.put(nodeName, o1);
                    } else if (!(o1 instanceof List)) {
                        o1 = new ArrayList();
                        ((List) o1).add(m.get(nodeName));
                        m.put(nodeName, o1);
                    }
                    ((List) o1).add(o);
                } else {
                    m.put(nodeName, o);
                }
            } else if (result instanceof List) {
                ((List) result).add(o);
            }
            // Returns to the parent so that the next hasMoreChildren call checks the next sibling.
            reader.moveUp();
        }
        return result;
    }


    private Object addAttributes(Map<String, String> attributes, Object result) {
        if(attributes != null) {
            if(!(result instanceof Map)) {
                Object oldResult = result;
                result = new LinkedHashMap<String, Object>();
                ((Map<String, Object>)result).put("value", oldResult);
            }
            ((Map<String, Object>) result).putAll(attributes);
        }
        return result;
    }

    /**
     * Returns null, not an empty map, when there are no attributes, and callers treat null as
     * nothing to merge. The "@" prefix keeps attribute keys apart from child element names.
     */
    private Map<String, String> getAttributes(HierarchicalStreamReader reader) {
        if(reader.getAttributeCount() > 0) {
            Map<String, String> attributes = new LinkedHashMap<>();
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                String attributeName = reader.getAttributeName(i);
                attributes.put("@" + attributeName, reader.getAttribute(i));
            }
            return attributes;
        }
        return null;
    }

    /**
     * Type names are matched case-insensitively here and in the two checks below.
     */
    private boolean isImplicitList(Map<String, String> typesMap, String path) {
        String type = typesMap != null ? typesMap.get(path) : null;
        return type != null && type.equalsIgnoreCase("implicit-list");
    }

    private boolean isList(Map<String, String> typesMap, String path) {
        String type = typesMap != null ? typesMap.get(path) : null;
        return type != null && type.equalsIgnoreCase("list");
    }
    private boolean isMap(Map<String, String> typesMap, String path) {
        String type = typesMap != null ? typesMap.get(path) : null;
        return type != null && type.equalsIgnoreCase("map");
    }

    /**
     * An unmapped path, "map" or "implicit-list" gives an insertion-ordered map, so keys keep
     * document order; "list" gives a list, and any other name is an error.
     */
    private Object createType(Map<String, String> typesMap, String path) throws XsdException{
        String type = typesMap != null ? typesMap.get(path) : null;
        if (type == null || isMap(typesMap, path) || isImplicitList(typesMap, path)) {
            return new LinkedHashMap<String, Object>();
        } else if (isList(typesMap, path)) {
            return new ArrayList();
        } else {
            throw new XsdException("Invalid type '" + type + "' is specified for path '" + path + "'.");
        }
    }

    /**
     * Runs the sample document with one implicit-list path and one list path and prints the result
     * as JSON.
     */
    public static void main(String[] args) {
        String xml ="<a1 _a1a = \"1\">\n" +
                    "  <a1b1 _a1b1a = \"2\">\n" +
                    "    <a1b1s1 _a1b1s1a = \"4\">q1</a1b1s1>\n" +
                    "    <a1b1s2>q2</a1b1s2>\n" +
                    "    <a1b1l1 _asdddd=\"123\">q3</a1b1l1>\n" +
                    "    <a1b1l1>q4</a1b1l1>\n" +
                    "  </a1b1>\n" +
                    "  <a1b2 _aa=\"10\">\n" +
                    "  </a1b2>\n" +
                    "  <a1s1 _dd =\"11\">q</a1s1>\n" +
                    "</a1>\n";
        try {

            Map<String, String> typesMap = new HashMap<String, String>(){{
               put("//a1/a1b1/a1b1s2","implicit-list");
               put("//a1/a1b2","list");
            }};
            Map<String, Object> m = new XmlToMapDeserializer().deserialize(new ByteArrayInputStream(xml.getBytes()), typesMap, null);
            System.out.println(JSONSerializerFactory.getInstance().getDefaultSerializer().serialize(m));

        } catch (XsdException e) {
            e.printStackTrace();
        } catch (SerializerException e) {
            e.printStackTrace();
        }
    }
}
