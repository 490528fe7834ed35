/*
 * Turns a parsed XSD schema into EDL definition text, one create statement per root element whose
 * type is a non-list complex type. Settings live in fields configured through setters before a
 * call. generateEdl from a file or stream parses with the configured Parser and the type and alias
 * maps, runs the schema's detectListsAndImplicitLists and sortElements passes, then renders. Each
 * root's text lists its fields, base-type fields first, followed by namespace, archive, package
 * and optional clauses, and results are collected in an OrderedMap keyed by complex type name.
 */
package com.alvitra.omf.xsd;

import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.runtime.mf.operation.edl.javadoc.JavaDoc;
import com.alvitra.runtime.mf.operation.edl.javadoc.JavaDocSourceCodeFormatter;
import com.alvitra.slex.lang.ScriptParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public class EdlGenerator {
    private String namespace = "EDL.GENERATOR.DEFAULT.NAMESPACE";
    private String archiveName = "EDL_GENERATOR_DEFAULT_ARCHIVE.jar";
    private String packageName = "EDL_GENERATOR_DEFAULT_PACKAGE";
    /**
     * False emits "replace archive", true "add archive"; isReplaceArchive and setReplaceArchive
     * are views of this same flag.
     */
    private boolean addArchive = false;
    /**
     * Same pattern for the package clause: false means replace.
     */
    private boolean addPackage = false;
    private String ancestor = null;
    private boolean isInterface = false;
    private String description = null;
    private boolean noSource = false;
    private boolean noType = false;
    private boolean noDoc = false;
    /**
     * Passed to every getEdlTypeName and getEdlRestrictions call; when set, default values are
     * also string-escaped first.
     */
    private boolean simpleTypesAsString = false;
    private boolean withDefaults = false;
    private boolean withWait = false;
    /**
     * Must be set before generateEdl from a file or stream; the XsdSchema overloads do not use it.
     */
    private Parser parser;
    private Map<String,String> typesMap;
    private Map<String, String> aliasesMap;

    public EdlGenerator(boolean withWait) {
	super();
	this.withWait=withWait;
    }

    public void setNamespace(String namespace) {
	this.namespace = namespace;
    }

    public String getNamespace() {
	return namespace;
    }

    public String getArchiveName() {
	return archiveName;
    }

    public void setArchiveName(String archiveName) {
	this.archiveName = archiveName;
    }

    public String getPackageName() {
	return packageName;
    }

    public void setPackageName(String packageName) {
	this.packageName = packageName;
    }

    public boolean isAddArchive() {
	return addArchive;
    }

    public boolean isReplaceArchive() {
	return !addArchive;
    }

    public void setAddArchive() {
	this.addArchive = true;
    }

    public void setAddArchive(boolean value) {
	this.addArchive = value;
    }

    public void setReplaceArchive() {
	this.addArchive = false;
    }

    public boolean isAddPackage() {
	return addPackage;
    }

    public boolean isReplacePackage() {
	return !addPackage;
    }

    public void setAddPackage() {
	this.addPackage = true;
    }

    public void setAddPackage(boolean value) {
	this.addPackage = value;
    }

    public void setReplacePackage() {
	this.addPackage = false;
    }

    public String getAncestor() {
	return ancestor;
    }

    public void setAncestor(String ancestor) {
	this.ancestor = ancestor;
    }

    public boolean isInterface() {
	return isInterface;
    }

    public void setInterface(boolean isInterface) {
	this.isInterface = isInterface;
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public boolean isNoSource() {
	return noSource;
    }

    public void setNoSource(boolean noSource) {
	this.noSource = noSource;
    }

    public boolean isNoType() {
	return noType;
    }

    public void setNoType(boolean noType) {
	this.noType = noType;
    }

    public boolean isNoDoc() {
	return noDoc;
    }

    public void setNoDoc(boolean noDoc) {
	this.noDoc = noDoc;
    }

    public boolean isSimpleTypesAsString() {
	return simpleTypesAsString;
    }

    public void setSimpleTypesAsString(boolean simpleTypesAsString) {
	this.simpleTypesAsString = simpleTypesAsString;
    }

    public void setWithDefaults(boolean withDefaults) {
	this.withDefaults = withDefaults;
    }

    public boolean isWithWait() {
	return withWait;
    }

    public void setWithWait(boolean withWait) {
	this.withWait = withWait;
    }

    public void setParser(Parser parser) {
	this.parser = parser;
    }

    public void setTypesMap(Map<String,String> typesMap) {
	this.typesMap = typesMap;
    }

    public Map<String, String> getTypesMap() {
	return typesMap;
    }

    public Map<String, String> getAliasesMap() {
	return aliasesMap;
    }

    public void setAliasesMap(Map<String, String> aliasesMap) {
	this.aliasesMap = aliasesMap;
    }

    /**
     * Opens the named file and delegates; a missing file becomes an XsdException naming it.
     */
    public synchronized Map<String,String> generateEdl(String schemaFileName) throws XsdException {
	try {
	    return generateEdl(new FileInputStream(new File(schemaFileName)));
	} catch (FileNotFoundException e) {
	    throw new XsdException("File '" + schemaFileName + "' does not exist.");
	}
    }

    public synchronized Map<String,String> generateEdl(InputStream schemaStream) throws XsdException {
	XsdSchema schema = parser.parse(schemaStream, this.typesMap, this.aliasesMap);

	// These passes run only on this path; callers of generateEdl(XsdSchema) must have run them
	// already if their schema needs them.
	schema.detectListsAndImplicitLists();
	schema.sortElements();

	return generateEdl(schema);
    }

    public void generateEdl(StringBuilder edl, XsdSchema schema) throws XsdException {
	Map<String,String> rootComplexTypeEdls = generateEdl(schema);
	// Roots that rendered empty are absent from the map, so only real definitions are appended,
	// each followed by a blank line.
	for (String rootComplexTypeEdl : rootComplexTypeEdls.values()) {
	    edl.append(rootComplexTypeEdl).append("\n\n");
	}
    }

    public Map<String, String> generateEdl(XsdSchema schema) throws XsdException {
	Map<String,String> rootComplexTypeEdls = new OrderedMap<String,String>();
	for (XsdElement rootElement : schema.getElements()) {
	    String rootComplexTypeEdl = generateEdl(schema, rootElement);
	    if (rootComplexTypeEdl != null && rootComplexTypeEdl.length() > 0) {
		// Keyed by the root's complex type name, falling back to the element name.
		String rootComplexTypeName = rootElement.getType() != null && rootElement.getType() instanceof ComplexType ? rootElement.getType().getName() : rootElement.getName();
		rootComplexTypeEdls.put(rootComplexTypeName, rootComplexTypeEdl);
	    }
	}
	return rootComplexTypeEdls;
    }

    private String generateEdl(XsdSchema schema, XsdElement rootElement) throws XsdException {
	if (rootElement.getName() == null) {
	    throw new XsdException("XSD element name is null.");
	}

	if (rootElement.getType() == null) {
	    throw new XsdException("XSD element '" + rootElement.getName() + "' type should be not null.");
	}

	// An empty string, which the caller skips, is returned for a root named map, a list type or a
	// non-complex type.
	if (rootElement.getName().equalsIgnoreCase("map")) {
	    return "";
	}
	else if (rootElement.getType() instanceof ComplexType) {
	    ComplexType complexType = (ComplexType)rootElement.getType();
	    if (complexType.isList()) {
		return "";
	    }

	    StringBuilder edl = new StringBuilder();

	    // Root documentation is trimmed and formatted as a JavaDoc block placed above the create
	    // statement.
	    if (rootElement.getDocumentation() != null) {
		JavaDoc doc = new JavaDoc.Builder().appendUnformattedJavaDoc(rootElement.getDocumentation().trim()).build();
		JavaDocSourceCodeFormatter formatter = new JavaDocSourceCodeFormatter();
		String javaDoc = doc.format(formatter);
		edl.append(javaDoc).append("\n");
	    }

	    edl.append("create ");
	    if (complexType.isChoice()) {
		edl.append("choice ");
	    }
	    else {
		edl.append("sdo ");
	    }
	    edl.append(complexType.getName()).append("\n");
	    edl.append("as\n{\n");
	    // getElementsAll puts base-type fields first and throws if the base type was never
	    // resolved; each field is indented by three spaces and ends with a semicolon.
	    for (XsdElement field : complexType.getElementsAll()) {
		appendField(schema, edl, "   ", field);
		edl.append(";\n");
	    }
	    edl.append("}\n");

	    edl.append("namespace " + namespace).append("\n");

	    // Each clause takes its own line; with addArchive false this reads "replace archive"
	    // followed by the archive name.
	    if (addArchive) {
		edl.append("add ");
	    } else {
		edl.append("replace ");
	    }
	    edl.append("archive " + archiveName).append("\n");

	    if (addPackage) {
		edl.append("add ");
	    } else {
		edl.append("replace ");
	    }
	    edl.append("package " + packageName).append("\n");

	    if (ancestor != null) {
		edl.append("ancestor ").append(ancestor).append("\n");
	    }

	    if (isInterface) {
		edl.append("interface true\n");
	    }

	    if (description != null) {
		edl.append("description '").append(description).append("'\n");
	    }

	    if (noSource) {
		edl.append("no source\n");
	    }

	    if (noType) {
		edl.append("no type\n");
	    }

	    if (noDoc) {
		edl.append("no doc\n");
	    }

	    if (withWait) {
		edl.append("with wait\n");
	    }

	    return edl.toString();
	}

	return "";
    }

    private void appendField(XsdSchema schema, StringBuilder edl, String idention, XsdElement field) throws XsdException {
	if (field.getName() == null) {
	    throw new XsdException("XSD element name is null.");
	}

	// Fields must be local element declarations; a global one aborts generation.
	if (field.isGlobal()) {
	    throw new XsdException("XSD element '" + field.getName() + "' should be not global.");
	}

	if (field.getType() == null) {
	    throw new XsdException("XSD element '" + field.getName() + "' type should be not null.");
	}

	// With an alias, the alias becomes the EDL field name and the XSD name moves into the alias
	// clause; without one, fieldAlias stays null and no clause is written. E.g. name order-id with
	// alias orderId gives "orderId ... alias 'order-id'".
	String fieldName = field.getAlias() != null ? field.getAlias() : field.getName();

	String fieldAlias = field.getAlias() != null ? field.getName() : field.getAlias();

	edl.append(idention);
	String edlType = field.getType().getEdlTypeName(schema, isSimpleTypesAsString());
	edl.append(edlType);
        // The marker follows the type with no space, e.g. "string(xml-attribute) id" for a type
        // rendered as string.
        if (field.isXmlAttribute()) {
            edl.append("(xml-attribute)");
        }

	edl.append(" ").append(fieldName);

	// Defaults are written only when enabled. With simpleTypesAsString the value is first escaped
	// as an xsd:string and then by the field type's own escaper, and a type outside the three
	// handled kinds, such as a complex type, drops the default.
	if (withDefaults && field.getDefaultValue() != null) {
	    Type type = field.getType();
	    String defaultValue = field.getDefaultValue();
	    if (isSimpleTypesAsString()) {
	        InternalType internalType = InternalType.createType("xsd:string");
	        defaultValue = internalType.escapeValue(defaultValue);
	    }
	    if (type instanceof SimpleType) {
		defaultValue = ((SimpleType)type).getBaseType().escapeValue(defaultValue);
	    } else if (type instanceof InternalType) {
	        defaultValue = ((InternalType)type).escapeValue(defaultValue);
            } else if (type instanceof EDLType) {
                defaultValue = ((EDLType) type).getEdlType().escapeValue(defaultValue);
	    } else {
	        defaultValue = null;
	    }
	    if (defaultValue != null) {
	        edl.append(" = ").append(defaultValue);
	    }
	}

	// Any nonzero minOccurs, e.g. 1, makes the field not null; 0 leaves it nullable.
	if (field.getMinOccurs() != 0) {
	    edl.append(" not null");
	}

	String restrictions = field.getType().getEdlRestrictions(schema, isSimpleTypesAsString());
	if (restrictions != null) {
	    edl.append(" ").append(restrictions);
	}

	if (fieldAlias != null) {
	    edl.append(" alias '").append(fieldAlias).append("'");
	}

	if (field.getDocumentation() != null) {
	    // Quotes in the documentation are escaped so it can sit inside the single-quoted
	    // description; the result is trimmed after escaping.
	    edl.append(" description '").append(ScriptParser.escapeQuotes(field.getDocumentation()).trim()).append("'");
	}
    }
}
