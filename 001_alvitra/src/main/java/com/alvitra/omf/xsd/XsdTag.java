/*
 * Maps XSD node names, under either the xsd: or the xs: prefix, to the tag kinds the parser
 * handles; parse returns unknowntag for any other name.
 */
package com.alvitra.omf.xsd;

import java.util.HashMap;
import java.util.Map;

public enum XsdTag {

    xsd_schema,
    xsd_element,
    xsd_complexType,
    xsd_sequence,
    xsd_annotation,
    xsd_documentation,
    xsd_appinfo,
    xsd_simpleType,
    xsd_restriction,
    xsd_enumeration,
    xsd_complexContent,
    xsd_extension,
    xsd_choice,
    xsd_union,
    xsd_attribute,
    xsd_maxLength,
    xsd_length,
    xsd_pattern,
    xsd_totalDigits,
    xsd_fractionDigits,
    xsd_minExclusive,
    xsd_maxExclusive,
    xsd_maxInclusive,
    xsd_minInclusive,

    /**
     * Returned by parse for unmapped names and never placed in the map itself.
     */
    unknowntag;

    /**
     * Filled once by the static block, with both prefix spellings pointing to the same constant;
     * lookups are case-sensitive and need the exact prefix.
     */
    private static Map<String, XsdTag> tags = new HashMap<>();

    static {

        tags.put("xsd:schema", xsd_schema);
        tags.put("xs:schema", xsd_schema);

        tags.put("xsd:element", xsd_element);
        tags.put("xs:element", xsd_element);

        tags.put("xsd:complexType", xsd_complexType);
        tags.put("xs:complexType", xsd_complexType);

        tags.put("xsd:sequence", xsd_sequence);
        tags.put("xs:sequence", xsd_sequence);

        tags.put("xsd:annotation", xsd_annotation);
        tags.put("xs:annotation", xsd_annotation);

        tags.put("xsd:documentation", xsd_documentation);
        tags.put("xs:documentation", xsd_documentation);

        tags.put("xsd:appinfo", xsd_appinfo);
        tags.put("xs:appinfo", xsd_appinfo);

        tags.put("xsd:simpleType", xsd_simpleType);
        tags.put("xs:simpleType", xsd_simpleType);

        tags.put("xsd:restriction", xsd_restriction);
        tags.put("xs:restriction", xsd_restriction);

        tags.put("xsd:enumeration", xsd_enumeration);
        tags.put("xs:enumeration", xsd_enumeration);

        tags.put("xsd:attribute", xsd_attribute);
        tags.put("xs:attribute", xsd_attribute);

        tags.put("xsd:complexContent", xsd_complexContent);
        tags.put("xs:complexContent", xsd_complexContent);

        tags.put("xsd:extension", xsd_extension);
        tags.put("xs:extension", xsd_extension);

        tags.put("xsd:choice", xsd_choice);
        tags.put("xs:choice", xsd_choice);

        tags.put("xsd:union", xsd_union);
        tags.put("xs:union", xsd_union);

        tags.put("xsd:maxLength", xsd_maxLength);
        tags.put("xs:maxLength", xsd_maxLength);

        tags.put("xsd:length", xsd_length);
        tags.put("xs:length", xsd_length);

        tags.put("xsd:pattern", xsd_pattern);
        tags.put("xs:pattern", xsd_pattern);

        tags.put("xsd:totalDigits", xsd_totalDigits);
        tags.put("xs:totalDigits", xsd_totalDigits);

        tags.put("xsd:fractionDigits", xsd_fractionDigits);
        tags.put("xs:fractionDigits", xsd_fractionDigits);

        tags.put("xsd:minExclusive", xsd_minExclusive);
        tags.put("xs:minExclusive", xsd_minExclusive);

        tags.put("xsd:maxExclusive", xsd_maxExclusive);
        tags.put("xs:maxExclusive", xsd_maxExclusive);

        tags.put("xsd:maxInclusive", xsd_maxInclusive);
        tags.put("xs:maxInclusive", xsd_maxInclusive);

        tags.put("xsd:minInclusive", xsd_minInclusive);
        tags.put("xs:minInclusive", xsd_minInclusive);
    }

    /**
     * Example: "xs:element" and "xsd:element" both give xsd_element, while a bare "element" or
     * "x:element" gives unknowntag. A null name also gives unknowntag, because HashMap.get returns
     * null for it.
     */
    public static XsdTag parse(String tag) {

        XsdTag xsdTag = tags.get(tag);
        return xsdTag != null ? xsdTag : unknowntag;
    }
}
