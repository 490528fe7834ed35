package com.alvitra.omf.xsd;

/**
 * An element or attribute of a schema: its name, type and occurrence counts. The counts start at
 * the XSD defaults of one, and -1 stands for "unbounded".
 */
public class XsdElement {
    private String name;
    private String alias;
    private Type type;
    private boolean isGlobal = true;
    private boolean isXmlAttribute = false;
    private boolean probablyList = false;
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private String defaultValue;
    private String documentation;

    public XsdElement(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public String getAlias() {
	return alias;
    }

    public void setAlias(String alias) {
	this.alias = alias;
    }

    public Type getType() {
	return type;
    }

    public void setType(Type type) {
	this.type = type;
    }

    /**
     * True for a top-level element of the schema, false for a member of a complex type.
     */
    public boolean isGlobal() {
	return isGlobal;
    }

    public void setIsGlobal(boolean isGlobal) {
	this.isGlobal = isGlobal;
    }

    public boolean isXmlAttribute() {
	return isXmlAttribute;
    }

    public void setIsXmlAttribute(boolean isXmlAttribute) {
	this.isXmlAttribute = isXmlAttribute;
    }

    /**
     * Set by the XML parser when the element repeats inside its parent.
     */
    public boolean isProbablyList() {
	return probablyList;
    }

    public void setProbablyList(boolean probablyList) {
	this.probablyList = probablyList;
    }

    public int getMinOccurs() {
	return minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
	this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
	return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
	this.maxOccurs = maxOccurs;
    }

    public String getDefaultValue() {
	return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
	this.defaultValue = defaultValue;
    }

    public String getDocumentation() {
	return documentation;
    }

    public void setDocumentation(String documentation) {
	this.documentation = documentation;
    }

    /**
     * A complex type given by name takes the schema's definition of that name; the definition
     * itself is resolved as an element of its own. A type defined here has its members resolved.
     */
    public void resolveType(XsdSchema schema) throws XsdException {
	if (type instanceof ComplexType) {
	    Type defined = schema.getType(type.getName());
	    if (defined != null && defined != type) {
		type = defined;
	    } else {
		((ComplexType)type).resolveElementTypes(schema);
	    }
	}
    }
}
