/*
 * Abstract base for schema types that keeps a name, requires an EDL type name and reports no
 * restrictions by default. createType sends "xsd:" and "xs:" definitions to built-in types and
 * makes anything else a ComplexType.
 */
package com.alvitra.omf.xsd;

public abstract class Type {
    private String name;
    public Type(String name) { this.name = name; }
    public String getName() { return this.name; }
    public abstract String getEdlTypeName(XsdSchema schema, boolean isSimpleTypeAsString) throws XsdException;
    public String getEdlRestrictions(XsdSchema schema, boolean isSimpleTypeAsString) throws XsdException {
        return null;
    }

    public static Type createType(String definition) throws XsdException {
        if(definition.startsWith("xsd:") ||
                definition.startsWith("xs:")) return InternalType.createType(definition);
        return new ComplexType(definition);
    }
}
