/*
 * Turns an XSD document, read through an XStream pull reader, into an XsdSchema of XsdElement
 * entries with complex, simple and attribute types. It can also validate an XML file against an
 * XSD through the JAXP validation API. onParse walks the tree depth first: before descending into
 * each child it pushes the current Context on the inherited stack, onOpenTag may then replace that
 * context with one for the new element, and leaving a node pops the saved context back. Nested
 * tags find their owner through context.element. The namespace prefixes that parseNamespaces
 * collects from the root tag decide which prefixed names removeNamespace accepts.
 */
package com.alvitra.omf.xsd;

import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class XsdParser extends AbstractParser {

    /**
     * Prefixes declared on the root with a URI other than targetNamespace; names using them are
     * accepted and stripped.
     */
    private List<String> externalNamespaces = new ArrayList<>();
    /**
     * Prefix bound to targetNamespace, if one is declared; while null, only prefixes in
     * externalNamespaces are accepted.
     */
    private String defaultNamespace;

    @Override
    protected XsdSchema onParse(Reader in, Map<String, String> typesMap, Map<String, String> aliasesMap) throws XsdException {

        // The new reader is positioned on the root element, so its name and attributes are read
        // before any moveDown.
        HierarchicalStreamDriver driver = new XppDriver();
        HierarchicalStreamReader reader = driver.createReader(in);

        // A types map is rejected outright; only the alias map is used by this parser.
        if (typesMap != null) throw new XsdException("Xsd parser doesn't allow types map.");
        if (XsdTag.parse(reader.getNodeName()) != XsdTag.xsd_schema) throw new XsdException("Xsd schema should start with 'xsd:schema' tag.");

        // Must run before any tag handler, because removeNamespace relies on the prefixes recorded
        // here.
        this.parseNamespaces(reader);

        schema = new XsdSchema();
        // The root context has no element, and the handlers below use that to tell top-level
        // declarations from nested ones.
        context = new Context(XsdTag.xsd_schema);

        // Each moveDown is paired with a push and each moveUp with a pop, so on leaving a node
        // context returns to the value it had for that node's parent.
        while(true) {
            if (reader.hasMoreChildren()) {

                stack.push(context);

                reader.moveDown();
                // The handler sees the reader on the child node; handlers that open a declaration
                // replace context, the rest leave the parent's context in place.
                onOpenTag(XsdTag.parse(reader.getNodeName()), reader, aliasesMap);

            } else {

                // An empty stack means the node without further children is the root itself, so
                // the walk is finished.
                if (stack.size() == 0) {
                    break;
                }

                context = stack.pop();
                reader.moveUp();
            }
        }

        return schema;
    }

    /**
     * Scans the root attributes for xmlns:prefix declarations and ignores the xs and xsd prefixes.
     * Example: with targetNamespace "urn:a", xmlns:tns="urn:a" and xmlns:ext="urn:b",
     * defaultNamespace becomes tns and ext is added to externalNamespaces.
     */
    private void parseNamespaces(HierarchicalStreamReader reader) {

        String targetNamespace = reader.getAttribute("targetNamespace");

        for(int i = 0; i < reader.getAttributeCount(); i++) {

            String name = reader.getAttributeName(i);
            String value = reader.getAttribute(i);

            if (name.startsWith("xmlns:")) {

                name = name.substring("xmlns:".length());

                if (!name.equals("xs") && !name.equals("xsd")) {

                    if (targetNamespace != null && value.equals(targetNamespace)) {

                        defaultNamespace = name;

                    } else {

                        externalNamespaces.add(name);
                    }
                }
            }
        }
    }

    /**
     * Pops the context pushed for the current tag and climbs back to the parent at once, so the
     * main loop never visits the tag's children. It only fits right after the push and moveDown
     * done in onParse.
     */
    private void skipTag(HierarchicalStreamReader reader) {
        context = stack.pop();
        reader.moveUp();
    }

    /**
     * xs: and xsd: names and unprefixed names pass through unchanged, and null stays null. A
     * prefix that is neither defaultNamespace nor in externalNamespaces raises XsdException.
     * Example: with defaultNamespace tns, "tns:Order" becomes "Order" while "foo:Order" fails.
     */
    private String removeNamespace(String name) throws XsdException {

        if (name == null) return name;
        if (name.startsWith("xsd:") || name.startsWith("xs:")) return name;

        int pos = name.indexOf(":");
        if (pos != -1 && pos < name.length() + 1) {

            String namespace = name.substring(0, pos);
            if ((defaultNamespace == null || !namespace.equals(defaultNamespace)) && !externalNamespaces.contains(namespace)) throw new XsdException("Unknown namespace '" + namespace + "'.");
            name = name.substring(pos + 1);
        }
        return name;
    }

    /**
     * Builds the lookup key from the element names of the stacked contexts, outermost first, then
     * elementName. The "/" seed plus the "/" before each name gives "//a/b/c" for stacked names a
     * and b and elementName c. Returns null when there is no map.
     */
    protected String getAlias(Map<String, String> aliasMap, String elementName) {

        if (aliasMap == null) return null;
        StringBuilder path = new StringBuilder("/");
        for (int i = 0; i < stack.size(); i ++) path.append("/" + stack.elementAt(i).element.getName());
        path.append("/" + elementName);

        return aliasMap.get(path.toString());
    }

    protected String resolveAlias(Map<String, String> aliasMap, String elementName) {
        // The path-based alias and the plain name are passed on to the inherited two-argument
        // resolveAlias.
        return resolveAlias(getAlias(aliasMap, elementName), elementName);
    }

    /**
     * Applies one opening tag to schema and context. Tags that start a declaration set context to
     * a new Context so nested tags attach to that element, while container tags such as sequence,
     * annotation and complexContent leave context unchanged.
     */
    private void onOpenTag(XsdTag tag, HierarchicalStreamReader reader, Map<String, String> aliasesMap) throws XsdException {

        switch(tag) {
            case xsd_annotation: break;
            case xsd_documentation:
                if (context.element != null) {
                    // The documentation text goes to the enclosing element, or to the schema
                    // itself when the tag sits at top level.
                    context.element.setDocumentation(reader.getValue());
                } else {
                    schema.setDocumentation(reader.getValue());
                }
                break;
            case xsd_appinfo:
                skipTag(reader);
                break;
            case xsd_element:

                String name = reader.getAttribute("name");
                if (name == null) throw new XsdException("Missing attribute 'name' for tag 'xsd:element'.");
                // The prefix is stripped before the name is used for the alias lookup and stored.
                name = removeNamespace(name);

                XsdElement element = new XsdElement(name);
                element.setAlias(resolveAlias(aliasesMap, name));

                String typeName = reader.getAttribute("type");
                // Built-in type names keep their xsd: or xs: prefix here, and Type.createType
                // receives them in that form.
                typeName = removeNamespace(typeName);
                if (typeName != null) {
                    Type type = Type.createType(typeName);
                    element.setType(type);

                    // Checked after the type is set: an element with a type attribute may not sit
                    // directly under the schema root.
                    if (!(context.element != null)) throw new XsdException("Typed xsd:element '" + name + "' doesn't have parent element.");
                }

                // The enclosing element's complex type; null at top level or when the enclosing
                // type is simple.
                ComplexType complexType = context.element != null && context.element.getType() != null && context.element.getType() instanceof ComplexType ? (ComplexType) context.element.getType() : null;

                String minOccurs = reader.getAttribute("minOccurs");
                if (minOccurs != null) {
                    if (minOccurs.equals("unbounded")) {
                        // "unbounded" is stored as -1, the same marker maxOccurs uses below.
                        element.setMinOccurs(-1);
                    } else {
                        element.setMinOccurs(Integer.parseInt(minOccurs));
                    }
                }

                String maxOccurs = reader.getAttribute("maxOccurs");
                if (maxOccurs != null) {

                    // Example: "5" gives 5 and "unbounded" gives -1, both of which turn the parent
                    // into a list; "1" gives 1 and leaves the parent type untouched.
                    int maxOccursInt = maxOccurs.equals("unbounded") ? -1 : Integer.parseInt(maxOccurs);
                    if (maxOccursInt == -1 || maxOccursInt > 1) {
                        // A repeating element turns its parent complex type into a list, which
                        // requires a complex parent that has no children yet.
                        if (complexType == null) throw new XsdException("Failed to parse tag 'xsd:element' from name '" + name + "', maxOccurs greater then 1 can be inside complexType only.");
                        if (complexType.getElements().size() != 0) throw new XsdException("More then one unbounded element not allowed inside one complex type.");

                        complexType.setIsList(true);
                        // A list type that belongs to a nested element is taken out of the
                        // schema's top-level elements.
                        if (!context.element.isGlobal()) {
                            schema.removeElement(context.element);
                        }
                    }
                    element.setMaxOccurs(maxOccursInt);
                }

                String defaultValue = reader.getAttribute("default");
                if (defaultValue != null) element.setDefaultValue(defaultValue);

                // Children of a complex type become non-global members of it; anything else is
                // registered as a top-level schema element.
                if (complexType != null) {

                    element.setIsGlobal(false);
                    complexType.addElement(element);
                } else {

                    schema.addElement(element);
                }

                // The new context lets nested complexType, simpleType or annotation tags attach to
                // this element.
                context = new Context(tag, element);
                break;
            case xsd_attribute:

                // Attributes are kept as non-global XsdElements flagged as XML attributes and must
                // sit inside a complex type.
                name = reader.getAttribute("name");
                if (name == null) throw new XsdException("Missing attribute 'name' for tag 'xsd:attribute'.");
                name = removeNamespace(name);

                element = new XsdElement(name);
                element.setIsXmlAttribute(true);
                element.setIsGlobal(false);

                typeName = reader.getAttribute("type");
                typeName = removeNamespace(typeName);
                if (typeName == null) {
                    // An untyped attribute defaults to xsd:string.
                    typeName = "xsd:string";
                }
                element.setType(Type.createType(typeName));

                defaultValue = reader.getAttribute("default");
                if (defaultValue != null) element.setDefaultValue(defaultValue);

                complexType = context.element != null && context.element.getType() != null && context.element.getType() instanceof ComplexType ? (ComplexType) context.element.getType() : null;
                if (complexType == null) throw new XsdException("xsd:attribute '" + name + "' should be defined inside complex type.");

                complexType.addElement(element);
                break;

            case xsd_complexType:

                // A named top-level complexType gets its own element and context, while an
                // anonymous one under xsd:element reuses the enclosing element. Either way that
                // element is registered in the schema, where addElement ignores one already
                // present, and given a ComplexType named after it.
                if (context.element == null) {

                    name = reader.getAttribute("name");
                    if (name == null) throw new XsdException("Missing attribute 'name' for tag 'xsd:complexType'.");
                    name = removeNamespace(name);

                    element = new XsdElement(name);
                    context = new Context(tag, element);
                }
                schema.addElement(context.element);

                context.element.setType(new ComplexType(context.element.getName()));
                break;

            case xsd_simpleType:

                // Unlike complexType, only the named top-level form is added to the schema; an
                // anonymous simpleType just gives the enclosing element a SimpleType.
                if (context.element == null) {

                    name = reader.getAttribute("name");
                    if (name == null) throw new XsdException("Missing attribute 'name' for tag 'xsd:simpleType'.");
                    name = removeNamespace(name);

                    element = new XsdElement(name);
                    schema.addElement(element);
                    context = new Context(tag, element);
                }

                context.element.setType(new SimpleType(context.element.getName()));
                break;

            case xsd_choice:

                // Marks the enclosing complex type as a choice; its member elements are then added
                // by the xsd:element case.
                if (context.element != null && context.element.getType() != null && context.element.getType() instanceof ComplexType) {

                    ((ComplexType)context.element.getType()).setIsChoice(true);
                }
                else {
                    throw new XsdException("Unexpected tag xsd:choice, this tag is allowed inside 'complexType' tag only.");
                }
                break;

            case xsd_restriction:

                // The base attribute must name a type that InternalType.createType recognizes;
                // otherwise parsing fails.
                if (context.element != null && context.element.getType() != null && context.element.getType() instanceof SimpleType) {

                    SimpleType simpleType = ((SimpleType)context.element.getType());

                    String base = reader.getAttribute("base");
                    InternalType baseType = InternalType.createType(base);
                    if (baseType == null) throw new XsdException("Unknown type '" + base + "'.");
                    simpleType.setBaseType(baseType);
                }
                else {
                    throw new XsdException("Unexpected tag 'xsd:restriction', parent should be element simpleType.");
                }
                break;

            case xsd_enumeration:
            case xsd_maxLength:
            case xsd_length:
            case xsd_pattern:
            case xsd_totalDigits:
            case xsd_fractionDigits:
            case xsd_minExclusive:
            case xsd_maxExclusive:
            case xsd_maxInclusive:
            case xsd_minInclusive:

                // Each facet is stored on the enclosing simple type with its value attribute,
                // keyed by the tag kind.
                if (context.element != null && context.element.getType() != null && context.element.getType() instanceof SimpleType) {
                    SimpleType simpleType = ((SimpleType)context.element.getType());
                    simpleType.addRestriction(tag, reader.getAttribute("value"));
                }
                else {
                    throw new XsdException("Unexpected tag '" + reader.getNodeName() + "', parent should be element simpleType.");
                }
                break;
            case xsd_union:

                if (context.element != null && context.element.getType() != null && context.element.getType() instanceof SimpleType) {

                    SimpleType simpleType = ((SimpleType)context.element.getType());

                    String memberTypes = reader.getAttribute("memberTypes");
                    // memberTypes must be present, and the simple type then gets xsd:string as its
                    // base.
                    if (memberTypes == null) throw new XsdException("xsd:union doesn't contain memberTypes attributes.");

                    simpleType.setBaseType(InternalType.createType("xsd:string"));
                }
                else {
                    throw new XsdException("Unexpected tag '" + reader.getNodeName() + "', parent should be element simpleType.");
                }

                break;
            case xsd_complexContent: break;
            case xsd_extension:

                // Only the base type name is recorded here; XsdSchema.sortElements later resolves
                // it through resolveBaseType.
                if (context.element != null && context.element.getType() != null && context.element.getType() instanceof ComplexType) {

                    ((ComplexType)context.element.getType()).setBaseTypeName(reader.getAttribute("base"));
                }
                else {
                    throw new XsdException("Unexpected tag '" + reader.getNodeName() + "', parent should be element of complexType.");
                }

                break;

            case xsd_sequence: break;

            case unknowntag:
                // Reached for any node name XsdTag does not map, including names with prefixes
                // other than xs and xsd.
                throw new XsdException("Unknown tag '" + reader.getNodeName() + "'.");

            default:
                // Covers mapped tags without a case above, such as xsd:schema appearing below the
                // root.
                throw new XsdException("Unhandled tag '" + reader.getNodeName() + "'.");
        }
    }

    public static void validateXml(String xsdfilename, String xmlfilename) throws XsdException, FileNotFoundException, IOException {
        // Opens the XML file as a stream and delegates to the stream overload.
        validateXml(xsdfilename, new FileInputStream(xmlfilename));
    }

    /**
     * Compiles the XSD file with the JAXP factory for W3C XML Schema and validates the stream
     * against it. Schema errors and validation errors both surface as XsdException carrying the
     * SAX message, while I/O errors propagate as IOException.
     */
    public static void validateXml(String xsdfilename, InputStream xmlinput) throws XsdException, IOException {

        Source schemaFile = new StreamSource(new File(xsdfilename));
        Source xmlFile = new StreamSource(xmlinput);
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        Validator validator;
        try {
            validator = schemaFactory.newSchema(schemaFile).newValidator();
            // Don't let the validated XML pull in external DTDs
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (SAXException exception) {
            throw new XsdException("Failed to read XSD schema. Cause: " + exception.getLocalizedMessage());
        }

        try {
            validator.validate(xmlFile);
        } catch (SAXException exception) {
            throw new XsdException("Provided XML is not valid. Cause: " + exception.getLocalizedMessage());
        }
    }
}
