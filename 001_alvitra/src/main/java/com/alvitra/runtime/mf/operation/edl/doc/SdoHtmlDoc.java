/*
 * Assembles the HTML page for one data-object class. The page starts with a header and a property
 * table of namespace, class, alias and archive, followed by the optional javadoc and the fields
 * table. The javadoc and fields table sit between two marker comments. The setters store values
 * that getHtml, getFullHtml and getHtmlPathInJar read, so they should be called first.
 * getDocumentationBlock cuts the marked section back out of generated HTML.
 */
package com.alvitra.runtime.mf.operation.edl.doc;

import com.alvitra.runtime.mf.operation.edl.SdoUtils;
import com.alvitra.runtime.mf.operation.edl.javadoc.JavaDoc;
import com.alvitra.sef.network.http.server.html.PropertiesHtmlTable;
import com.alvitra.sef.network.http.server.html.SemanticTypeHtml;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;

public class SdoHtmlDoc {
	/**
	 * getDocumentationBlock searches for these exact strings. Changing them stops it from finding
	 * the block in HTML that was generated earlier.
	 */
	public static String SDO_DOC_AND_FIELDS_TABLE_START = "<!-- SDO DOC AND FIELDS TABLE START -->";
	public static String SDO_DOC_AND_FIELDS_TABLE_END = "<!-- SDO DOC AND FIELDS TABLE END -->";

	private String packageName;
	private String className;
	private String alias;
	private String archiveName;
	private JavaDoc javaDoc;
	private AbstractSdoFieldsHtmlTable fieldsTable;

	public SdoHtmlDoc(AbstractSdoFieldsHtmlTable fieldsTable) {
		this.fieldsTable = fieldsTable;
	}

	public String getHtml() {
		StringBuilder builder = new StringBuilder();
		builder.append(SorServletCss.header(this.className)).append("\n");
		
		PropertiesHtmlTable properties = new PropertiesHtmlTable();
		properties.addIfNotNull("Namespace", this.packageName);
		properties.addIfNotNull("Object Class", this.className);
		properties.addIfNotNull("Alias", this.alias);
		// Every page built here is labelled as a user class.
		properties.addIfNotNull("User Class", true);
		properties.addIfNotNull("Archive", this.archiveName);
		builder.append(properties.getHtml());
		
		builder.append(SDO_DOC_AND_FIELDS_TABLE_START);
		builder.append(SemanticTypeHtml.getDocumentationHeader()).append("\n");
		// A missing javadoc leaves only the documentation and data-object headers between the
		// markers.
		if (this.javaDoc != null) {
			builder.append(SorServletCss.makeJavaDocHtml(javaDoc, null, null));
		}
		builder.append(SemanticTypeHtml.getDataObjectHeader());
		if (this.fieldsTable != null) {
			builder.append("\n")
				.append(this.fieldsTable.getHtml()).append("\n");
		}
		
		builder.append(SDO_DOC_AND_FIELDS_TABLE_END);
		return builder.toString();
	}
	
	public String getFullHtml() {
		// The page title comes from className, the same value used in the header.
		return SorServletCss.makeFullHtmlWithPlaceHolders(this.className, getHtml());
	}
	
	/**
	 * The path depends on both the namespace and the class name, so both setters should have been
	 * called.
	 */
	public String getHtmlPathInJar() {
		return SdoUtils.getHtmlPathInJar(SdoUtils.makeFullClassName(this.packageName,
				this.className));
	}
	
	/**
	 * The result runs from the first start marker through the end of the first end marker, markers
	 * included. If either marker is absent it returns null.
	 */
	public static String getDocumentationBlock(String html) {
		int start = html.indexOf(SDO_DOC_AND_FIELDS_TABLE_START);
		int end = html.indexOf(SDO_DOC_AND_FIELDS_TABLE_END);
		if (start != -1 && end != -1) {
			return html.substring(start, end + SDO_DOC_AND_FIELDS_TABLE_END.length());
		} else {
			return null;
		}
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setNamespace(String namespace) {
		// The namespace is stored as the package name that getHtmlPathInJar combines with the
		// class name.
		this.packageName = namespace;
	}

	public void setArchiveName(String archiveName) {
		this.archiveName = archiveName;
	}

	public void setDocumentation(JavaDoc javaDoc) {
		this.javaDoc = javaDoc;
	}
	
	public AbstractSdoFieldsHtmlTable getFieldsTable() {
		return this.fieldsTable;
	}
}
