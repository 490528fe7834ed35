/*
 * Builds an XSD schema from the header line of a delimited text file. onParse reads lines through
 * a DelimitedFileLinesReader until it reaches the configured header line. parseHeader then splits
 * that line with a DelimitedRecordLineFieldsReader that uses the same delimiter and quote
 * settings. The schema has one global element named by sdoName, and its complex type gets one
 * child element per header field, in header order. Field names are turned into unique
 * identifier-like names, and type and alias lookups use those cleaned names. Setters must run
 * before parse, because onParse reads the fields when it is called.
 */
package com.alvitra.lib.file;

import com.alvitra.omf.xsd.AbstractParser;
import com.alvitra.omf.xsd.ComplexType;
import com.alvitra.omf.xsd.EDLType;
import com.alvitra.omf.xsd.Parser;
import com.alvitra.omf.xsd.XsdElement;
import com.alvitra.omf.xsd.XsdException;
import com.alvitra.omf.xsd.XsdSchema;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parser implementation that reads only the header line in delimited file.
 * All contents of this line are interpreted as field names. 
 * Fields without a type in the types map will have 'string' data type.
 */
public class DelimitedFileHeaderParser implements Parser {

    private String delimiter;
    /**
     * 1-based number of the line that holds the field names; onParse treats negative values as 1.
     */
    private int headerLineNumber = 1;
    /**
     * Passed unchanged to both the lines reader and the header field reader, so quoted header
     * names are split the same way data lines are.
     */
    private char quoteSymbol = 0;
    private char quoteEscapeSymbol = 0;
    
    /**
     * Used as the name of both the single global element and its complex type.
     */
    private String sdoName;
	
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setHeaderLineNumber(int headerLineNumber) {
        this.headerLineNumber = headerLineNumber;
    }

    public void setQuoteSymbol(char quoteSymbol) {
        this.quoteSymbol = quoteSymbol;
    }

    public void setQuoteEscapeSymbol(char quoteEscapeSymbol) {
        this.quoteEscapeSymbol = quoteEscapeSymbol;
    }

    public void setSdoName(String sdoName) {
        this.sdoName = sdoName;
    }

    public XsdSchema parse(InputStream is) throws XsdException {
		// The encoding-free overloads pass a null charset, so the reader decodes bytes with the
		// platform default.
		return parse(is, (Map<String, String>) null, (Map<String, String>) null);
	}

    public XsdSchema parse(InputStream is, String encoding) throws XsdException, UnsupportedEncodingException {
        return parse(is, null, null, encoding);
    }

    public XsdSchema parse(InputStream is, Map<String, String> fields_types, Map<String, String> aliases_map) throws XsdException {
        DelimitedFileLinesReader reader = new DelimitedFileLinesReader(is, null);
        return onParse(reader, fields_types, aliases_map);
    }

    public XsdSchema parse(InputStream is, Map<String, String> fields_types, Map<String, String> aliases_map, String encoding) throws XsdException, UnsupportedEncodingException {
        DelimitedFileLinesReader reader = new DelimitedFileLinesReader(is, encoding);
        return onParse(reader, fields_types, aliases_map);
    }

    protected XsdSchema onParse(DelimitedFileLinesReader reader, Map<String, String> fields_types, Map<String, String> aliases_map) throws XsdException {
        try {
            reader.setQuoteSymbol(quoteSymbol);
            reader.setQuoteEscapeSymbol(quoteEscapeSymbol);
            reader.setFieldsDelimiter(delimiter);
            int fromLine = headerLineNumber;
            if (fromLine<0) {
                fromLine = 1;
            }
            // skip all lines up to header one
            String headerLine = null;
            while (fromLine-->0) {
                if (reader.hasNext(false)) {
                    headerLine = reader.current();
                } else {
                    throw new Exception("End of file reached before header line.");
                }
            }
            return parseHeader(headerLine, fields_types, aliases_map);
        } catch(Exception e) {
            // Every failure is rethrown as XsdException with the cause's toString, that is its
            // class name plus message; this includes the end-of-file case and XsdException from
            // parseHeader.
            throw new XsdException(e.toString());
        }
    }

    private XsdSchema parseHeader(String line, Map<String,String> fields_types, Map<String,String> aliases_map) throws XsdException {
        try {
            DelimitedOneRecordReader.DelimitedRecordLineFieldsReader reader = new DelimitedOneRecordReader.DelimitedRecordLineFieldsReader(line, delimiter);
            reader.setQuoteSymbol(quoteSymbol);
            reader.setQuoteEscapeSymbol(quoteEscapeSymbol);
            XsdSchema schema = new XsdSchema();
            ComplexType ct = new ComplexType(sdoName);
            XsdElement global_ele = new XsdElement(sdoName);
            global_ele.setType(ct);
            global_ele.setIsGlobal(true);
            schema.addElement(global_ele); 
            // Collects the cleaned names of this header only, so escapeFieldName can make each new
            // name unique among them.
            Set<String> names = new LinkedHashSet<String>();
            while (reader.hasNext()) {
                String name = escapeFieldName(names, reader.current());
                XsdElement ele = new XsdElement(name);
                ele.setAlias(resolveAlias(aliases_map, name));
                String dataType = getTypeName(fields_types,name);
                // Fields missing from the types map, or all fields when the map is null, get the
                // string type.
                if (dataType==null) {
                    dataType = "string";
                }
                ele.setType(EDLType.createType(dataType));
                ele.setIsGlobal(false);
                ct.addElement(ele);
            }
            return schema;
        }  catch (FileDescriptorFactory.FileDescriptorProcessingException ex) {
            throw new XsdException("Failed to parse header line. Cause: "+ex.getMessage());
        }
    }

    /**
     * Keys are "//" plus the cleaned name, not the raw header text: a header field "Order Id" is
     * looked up as "//OrderId".
     */
    protected String getTypeName(Map<String, String> fields_types, String filedName) {
        if (fields_types==null) {
            return null;
        }
        return fields_types.get("//"+filedName);
    }

    protected String getAlias(Map<String, String> aliases_map, String filedName) {
        if (aliases_map==null) {
            return null;
        }
        return aliases_map.get("//"+filedName);
    }

    protected String resolveAlias(Map<String, String> aliases_map, String filedName) {
        return AbstractParser.resolveAlias(getAlias(aliases_map, filedName), filedName);
    }

    /**
     * Keeps only Java identifier characters and prefixes "_" when the first kept one cannot start
     * an identifier, so "1st Name" becomes "_1stName". The result is added to names.
     */
    public static String escapeFieldName(Set<String> names, String name_orig) {
        StringBuilder name = new StringBuilder();
        for (int i=0;i<name_orig.length();i++) {
            char ch = name_orig.charAt(i);
            if (Character.isJavaIdentifierPart(ch)) {
                if (name.length()==0) {
                    if (!Character.isJavaIdentifierStart(ch)) {
                        name.append("_");
                    }
                }
                name.append(ch);
            }
        }
        String clean_name = name.toString();
        if (clean_name.length()==0) {
            // An all-symbol or empty field is named after the count of names so far: with two
            // names already taken it becomes "unnamedField_2".
            clean_name = "unnamedField_"+names.size();
        }
        if (names.contains(clean_name)) {
            String new_clean_name = clean_name;
            // Tries suffixes _1, _2 and so on: if "id" and "id_1" are taken, a third "id" becomes
            // "id_2".
            for (int pos=1;names.contains(new_clean_name);pos++) {
                new_clean_name = clean_name+"_"+pos;
            }
            clean_name = new_clean_name;
        }
        names.add(clean_name);
        return clean_name;
    }
}
