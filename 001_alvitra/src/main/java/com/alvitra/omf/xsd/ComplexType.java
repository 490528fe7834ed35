/*
 * Models an XSD complex type as an ordered list of elements plus an optional base type looked up
 * by name, and renders it as an EDL type name and restriction. resolveBaseType must run before
 * getElementsAll, which prepends inherited elements. The list, choice, implicit,
 * XML-implicit-collection and suppress-generic-type flags are set from outside and read back by
 * callers; the list-related ones also shape the list(...) rendering.
 */
package com.alvitra.omf.xsd;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents complex type definition.
 *
 */
public class ComplexType extends Type {
    private List<XsdElement> elements = new ArrayList<XsdElement>();
    private String baseTypeName;
    private ComplexType baseType = null;
    private boolean isList;
    private boolean isChoice = false;
    private boolean suppressGenericType = false;
    private boolean implicit = false;
    private boolean isXmlImplicitCollection = false;

    public ComplexType(String name) {
	super(name);
    }

    public void addElement(XsdElement element) {
	elements.add(element);
    }

    public List<XsdElement> getElements() {
	return elements;
    }

    /**
     * Matches on the XSD element name, not on any alias.
     */
    public boolean existsElement(String fieldName) {
	for (XsdElement field : elements) {
	    if (field.getName().equals(fieldName)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Recurses through the base chain so inherited elements come first: base [a] and own [b] give
     * [a, b]. Without a base type the internal list itself is returned, not a copy.
     */
    public List<XsdElement> getElementsAll() throws XsdException {
	// A base name that is set but not yet resolved is an error, rather than a silent loss of the
	// inherited elements.
	if (baseTypeName != null && baseType == null) {
	    throw new XsdException("Base type is not resolved.");
	}

	if (baseType != null) {
	    List<XsdElement> all = new ArrayList<XsdElement>();
	    all.addAll(baseType.getElementsAll());
	    all.addAll(elements);
	    return all;
	}

	return elements;
    }

    public String getBaseTypeName() {
	return baseTypeName;
    }

    public ComplexType getBaseType() {
	return baseType;
    }

    public void setBaseTypeName(String baseTypeName) {
	this.baseTypeName = baseTypeName;
    }

    public void resolveBaseType(XsdSchema source) throws XsdException {
	if (baseType != null) {
	    return; // resolved already
	}

	if (baseTypeName == null || baseTypeName.length() == 0) {
	    return; // has no base type
	}

	// note! this could be simple type
	Type base = source.getType(baseTypeName);

	// If the lookup yields null, instanceof is false, so an unknown base name also raises this
	// error.
	if (!(base instanceof ComplexType)) {
	    throw new XsdException("Wrong base type '" + baseTypeName + "' for type '" + getName() + "'. Only complex types as extensions are supported.");
	}

	this.baseType = (ComplexType)base;
	// Resolving the base's own chain here lets getElementsAll walk every level.
	this.baseType.resolveBaseType(source);
    }

    public void resolveElementTypes(XsdSchema source) throws XsdException {
	for (XsdElement field : elements) {
	    field.resolveType(source);
	}
    }

    public boolean isList() {
	return isList;
    }

    public void setIsList(boolean isList) {
	this.isList = isList;
    }

    @Override
    public String getEdlTypeName(XsdSchema schema, boolean simpleTypesAsString) throws XsdException {
	// A list type must wrap exactly one element and renders as list(T alias name, flags); e.g.
	// element item of EDL type string with implicit set gives "list(string alias item, implicit)".
	if (isList()) {
	    if (elements.size() != 1) {
		throw new XsdException("ComplexType '" + getName() + "' is list and has not one element.");
	    }
	    XsdElement element = elements.get(0);
	    String edl = "list(" + element.getType().getEdlTypeName(schema, simpleTypesAsString) + " alias " + element.getName();

	    if (this.isImplicit()) {
		edl += ", implicit";
	    }
	    if (this.isXmlImplicitCollection()) {
		edl += ", xml-implicit-collection";
	    }
	    if (this.isSuppressGenericType()) {
		edl += ", json-suppress-generic-type";
	    }

	    edl += ")";
	    return edl;
	}

	// A type named map in any case becomes map(string, X) when its first element is a complex type
	// not itself named map, and map(string, object) otherwise.
	if (this.getName().equalsIgnoreCase("map")) {
	    if (this.elements != null && this.elements.size() > 0 && this.elements.get(0).getType() != null && this.elements.get(0).getType() instanceof ComplexType && ! this.elements.get(0).getType().getName().equalsIgnoreCase("map")) {
		return "map(string, " + this.elements.get(0).getType().getEdlTypeName(schema, simpleTypesAsString) + ")";
	    }
	    else {
		return "map(string, object)";
	    }
	}

	// A simple type registered under the same name takes precedence over the complex type's own
	// name.
	Type type = schema.getType(this.getName());
	if (type != null && type instanceof SimpleType) {
	    return type.getEdlTypeName(schema, simpleTypesAsString);
	}

	return this.getName();
    }

    @Override
    public String getEdlRestrictions(XsdSchema schema, boolean simpleTypesAsString) throws XsdException {
	if (isList()) {
	    if (elements.size() != 1) {
		throw new XsdException("ComplexType '" + getName() + "' is list and has not one element.");
	    }

	    XsdElement element = elements.get(0);
	    // Only a positive maxOccurs yields a restriction, e.g. 5 gives "length 5"; any other value
	    // leaves the list unrestricted.
	    if (element.getMaxOccurs() > 0) {
		return "length " + element.getMaxOccurs();
	    }
	} else {
	    Type type = schema.getType(this.getName());
	    if (type != null && type instanceof SimpleType) {
		return type.getEdlRestrictions(schema, simpleTypesAsString);
	    }
	}

	return null;
    }

    public boolean isChoice() {
	return isChoice;
    }

    public void setIsChoice(boolean isChoice) {
	this.isChoice = isChoice;
    }

    public boolean isSuppressGenericType() {
	return suppressGenericType;
    }

    public void setSuppressGenericType(boolean suppressGenericType) {
	this.suppressGenericType = suppressGenericType;
    }

    public void setImplicit(boolean implicit) {
	this.implicit = implicit;
    }

    public boolean isImplicit() {
	return implicit;
    }

    public void setIsXmlImplicitCollection(boolean isXmlImplicitCollection) {
	this.isXmlImplicitCollection = isXmlImplicitCollection;
    }

    public boolean isXmlImplicitCollection() {
	return isXmlImplicitCollection;
    }

    /**
     * Matches by identity, not equals, and replaces every occurrence of that instance.
     */
    public void replace(XsdElement elementToBeReplaced, XsdElement replaceBy) {
	for (int i = 0; i < elements.size(); i++) {
	    if (elements.get(i) == elementToBeReplaced) {
		elements.set(i, replaceBy);
	    }
	}
    }
}
