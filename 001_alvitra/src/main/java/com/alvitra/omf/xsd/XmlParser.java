/*
 * Infers an XsdSchema from a sample XML document rather than from an XSD. onParse walks the
 * document depth-first with an XStream pull reader: it pushes the current context before each
 * moveDown, pops it on moveUp, and calls onOpenTag for every element. onOpenTag makes an element
 * with children a complex type registered on the schema, gives a leaf a typed element, and
 * attaches each element to its parent's complex type. Lookup paths for typesMap and aliasesMap are
 * built from the stack, so they are valid only while the stack holds exactly the parent chain.
 */
package com.alvitra.omf.xsd;

import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class XmlParser extends AbstractParser {
    /**
     * Called with the type name mapped for the current path, which is null when no mapping exists.
     */
    private Function<String, Boolean> semanticTypeExistsChecker;

    public XmlParser(Function<String, Boolean> semanticTypeExistsChecker) {
        this.semanticTypeExistsChecker = semanticTypeExistsChecker;
    }

    @Override
    protected XsdSchema onParse(
            Reader in,
            Map<String, String> typesMap,
            Map<String, String> aliasesMap) throws XsdException {
        HierarchicalStreamDriver driver = new XppDriver();
        HierarchicalStreamReader reader = driver.createReader(in);
        // Schema and context live on the instance and are replaced on every parse.
        this.schema = new XsdSchema();
        this.context = new Context(XsdTag.xsd_schema);
        // The reader starts on the root element, so the root is opened here before the loop looks
        // for children.
        onOpenTag(reader.getNodeName(), reader, typesMap, aliasesMap);
        // An element with more children pushes its context and descends. With no children left and
        // an empty stack, the walk is back at the root and stops. Otherwise it restores the
        // parent's context and climbs one level.
        while (true) {
            if (reader.hasMoreChildren()) {
                this.stack.push(this.context);
                reader.moveDown();
                onOpenTag(reader.getNodeName(), reader, typesMap, aliasesMap);
            } else if(this.stack.size() == 0) {
                break;
            }
            else {
                this.context = this.stack.pop();
                reader.moveUp();
            }
        }
        return this.schema;
    }

    /**
     * Consumes every descendant of the current element and stops back on that element with no
     * children left. For <a><b><c/></b></a> positioned at a, depth goes 1, 2, 1, 0 and then the
     * loop breaks.
     */
    protected void readTillCloseTag(HierarchicalStreamReader reader) {
        int depth = 0;
        while (true) {
            if (reader.hasMoreChildren()) {
                reader.moveDown();
                depth++;
            } else {
                if (depth == 0)
                    break;
                else {
                    reader.moveUp();
                    depth--;
                }
            }
        }
    }

    /**
     * The path is "//" plus the names held on the stack plus elementName, so "item" under root
     * "order" looks up "//order/item". This is the same key form XmlToMapDeserializer uses.
     * Returns null when no map is given.
     */
    protected String getTypeName(String elementName, Map<String, String> typesMap) {
        if(typesMap == null) return null;
        StringBuilder path = new StringBuilder("/");
        for(int i = 0; i < stack.size(); i++) {
            path.append("/").append(stack.elementAt(i).element.getName());
        }
        path.append("/").append(elementName);
        String typeName = typesMap.get(path.toString());
        return typeName;
    }

    protected String getAlias(Map<String, String> aliasMap, String elementName) {
        if (aliasMap == null) {
            return null;
        }
        StringBuilder path = new StringBuilder("/");
        for (int i = 0; i < stack.size(); i++) {
            path.append("/").append(stack.elementAt(i).element.getName());
        }
        path.append("/").append(elementName);
        String alias = aliasMap.get(path.toString());
        return alias;
    }

    protected String resolveAlias(Map<String, String> aliasMap, String elementName) {
        // Passes the looked-up alias, possibly null, to the inherited two-argument resolveAlias
        // together with the element name.
        return resolveAlias(getAlias(aliasMap, elementName), elementName);
    }

    protected void onOpenTag(String elementName,
                             HierarchicalStreamReader reader,
                             Map<String, String> typesMap,
                             Map<String, String> aliasesMap) throws XsdException {
        // A name already present in the parent's complex type is a repeat. It reuses the existing
        // child, flags that child as probably a list unless the parent is already flagged, and
        // makes it the context so later children attach to it.
        if (this.context.element != null && this.context.element.getType() instanceof ComplexType) {
            ComplexType ct = ((ComplexType) this.context.element.getType());
            if (ct.existsElement(elementName)) {
                XsdElement element = ct.getElements().stream().filter(e -> e.getName().equalsIgnoreCase(elementName)).findFirst().get();
                if (!this.context.element.isProbablyList()) {
                    element.setProbablyList(true);
                }
                this.context = new Context(XsdTag.xsd_complexType, element);
                return;
            }
        }
        String typeName = getTypeName(elementName, typesMap);
        // When the type is known, either as a semantic type or as a schema type under the mapped
        // name or the element name, its content is skipped. The element then has no children left
        // and is handled below as a leaf of that type.
        if (semanticTypeExistsChecker.apply(typeName) || this.schema.existsType(typeName != null ? typeName : elementName)) {
            // Known type: skip its content.
            readTillCloseTag(reader);
            if(typeName == null && this.schema.existsType(elementName)) {
                typeName = elementName;
            }
        }
        XsdElement element = new XsdElement(elementName);
        element.setAlias(resolveAlias(aliasesMap, elementName));
        List<String> attributes = new ArrayList<>();
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            attributes.add(reader.getAttributeName(i));
        }
        XsdTag tag;
        // An element with children becomes a complex type named by the mapped type or the element
        // name. Its attributes become non-global attribute children typed from the
        // "element/attribute" path, or "string" when unmapped, for example "//order/item/id".
        if (reader.hasMoreChildren()) {
            element.setType(new ComplexType(typeName != null ? typeName : elementName));
            tag = XsdTag.xsd_complexType;
            for(String attr : attributes) {
                XsdElement attrElement = new XsdElement(attr);
                attrElement.setIsXmlAttribute(true);
                String attrTypeName = getTypeName(elementName + "/" + attr, typesMap);
                if(attrTypeName == null) attrTypeName = "string";
                attrElement.setType(EDLType.createType(attrTypeName));
                attrElement.setIsGlobal(false);
                ((ComplexType) element.getType()).addElement(attrElement);
            }

            // Only complex elements are registered on the schema itself; leaves exist only inside
            // their parent's type.
            this.schema.addElement(element);
        } else {
            // A leaf defaults to "string" and prefers a type already in the schema before creating
            // an EDL or semantic type.
            typeName = typeName != null ? typeName : "string";
            Type type = this.schema.getType(typeName);
            if(type == null) {
                type = EDLType.createTypeOrSemanticType(typeName);
            }
            element.setType(type);
            tag = XsdTag.xsd_element;
        }
        // A nested element is marked non-global. A leaf whose context holds no element has no
        // parent to join, so it is rejected.
        if (this.context.element != null) {
            element.setIsGlobal(false);
            if (this.context.element.getType() instanceof ComplexType) {
                ((ComplexType) this.context.element.getType()).addElement(element);
            }
        } else if (tag == XsdTag.xsd_element) {
            throw new XsdException("Failed to parse element '" + elementName
                    + "', this element should be inside complex type.");
        }
        // The new element becomes the context, so its children attach to it after onParse pushes
        // it and descends.
        this.context = new Context(tag, element);


    }


}
