/*
 * Models a simple type that narrows an internal base type with facet restrictions and turns them
 * into an EDL type name and an EDL restriction clause. addRestriction validates each facet against
 * the base type first. Enumeration values then go into an ordered list, and every other facet goes
 * into a map keyed by tag, so repeating a non-enumeration facet replaces the earlier value.
 * getEdlTypeName adds precision and scale taken from totalDigits and fractionDigits.
 * getEdlRestrictions joins length, domain, range and pattern clauses. setBaseType must run before
 * length or numeric facets are added or getEdlTypeName is called, because those paths dereference
 * the base type.
 */
package com.alvitra.omf.xsd;

import com.alvitra.slex.lang.ScriptParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleType extends Type {
    private InternalType baseType;
    /**
     * Stays null until the first enumeration facet arrives, so getEnumerations returns null, not
     * an empty list, for a type without enumerations.
     */
    private List<String> enumerations = null;

    /**
     * Holds at most one Restriction per tag; a later put for the same tag overwrites the earlier
     * one.
     */
    private Map<XsdTag /* restriction tag */, Restriction>
        restrictions = new HashMap<>();

    /**
     * Tag and value pair whose constructor is private, so only addRestriction creates instances.
     */
    static public class Restriction {
        private XsdTag tag;
        private String value;
        private Restriction(XsdTag tag, String value) {
            this.tag = tag;
            this.value = value;
        }
        public XsdTag getTag() { return tag; }
        public String getValue() { return value; }
    }

    public SimpleType(String name) {
        super(name);
    }

    public InternalType getBaseType() {
        return this.baseType;
    }

    public void setBaseType(InternalType baseType) {
        this.baseType = baseType;
    }

    public List<String> getEnumerations() {
        return this.enumerations;
    }

    public void addRestriction(XsdTag tag, String value) throws XsdException{
        // Validation runs before storing, so a rejected value is never kept in the list or the
        // map.
        validateRestriction(tag, value);
        if(tag == XsdTag.xsd_enumeration) {
            if(this.enumerations == null) this.enumerations= new ArrayList<>();
            this.enumerations.add(value);
        }
        else {
            this.restrictions.put(tag, new Restriction(tag, value));
        }
    }

    /**
     * Returns null when the facet was never added, which both EDL builders use as "absent".
     */
    public String getRestrictionValue(XsdTag tag) {
        Restriction restriction = this.restrictions.get(tag);
        return restriction == null ? null : restriction.getValue();
    }

    /**
     * Tags not listed in the switch, such as pattern and enumeration, pass without checks. Any
     * NumberFormatException from the parse probes becomes an XsdException that carries the
     * parser's message.
     */
    public void validateRestriction(XsdTag tag, String value) throws XsdException {
        try {
            switch (tag) {
                case xsd_maxLength:
                case xsd_length:
                    // The value must parse as a long, so "10" passes and "10.5" fails as a parse
                    // error before the base type is even checked.
                    Long.parseLong(value);
                    if(this.baseType.isNumeric()) {
                        throw new XsdException("Failed to validate restriction '" + tag + "' for simple type '"
                                + getName() + "'. Cause: length restriction allowed for string types only.");
                    }
                    break;
                case xsd_totalDigits:
                case xsd_fractionDigits:
                case xsd_minExclusive:
                case xsd_maxExclusive:
                case xsd_minInclusive:
                case xsd_maxInclusive:
                    // Parsed only to prove the value is a decimal literal, so "-3.5" and "1E3"
                    // pass and "abc" fails.
                    new BigDecimal(value);
                    if(!this.baseType.isNumeric()) {
                        throw new XsdException("Failed to validate restriction '" + tag + "' for simple type '"
                                + getName() + "'. Cause: restriction allowed for numeric types only.");
                    }
                    if(tag == XsdTag.xsd_fractionDigits
                            && baseType.getType() != InternalType.XsdType.decimal
                            && baseType.getType() != InternalType.XsdType.doubleType
                            && baseType.getType() != InternalType.XsdType.floatType) {
                        throw new XsdException("Failed to validate restriction '" + tag + "' for simple type '"
                                + getName() + "'. Cause: fractionDigits allowed for decimal,double or float types only.");
                    }
            }

        } catch (NumberFormatException e) {
            throw new XsdException("Failed to validate restriction '" + tag + "' for simple type '" + getName()
                    + "'. Cause: " + e.getMessage());
        }

    }

    @Override
    public String getEdlTypeName(XsdSchema schema, boolean isSimpleTypeAsString) throws XsdException {
        String baseTypeName = this.baseType.getEdlTypeName(schema, isSimpleTypeAsString);
        if(!isSimpleTypeAsString && baseType.isNumeric()) {
            String precision = getRestrictionValue(XsdTag.xsd_totalDigits);
            String scale = getRestrictionValue(XsdTag.xsd_fractionDigits);
            if(precision != null || scale != null) {
                if(precision == null) precision = "0";
                if(scale == null) scale = "0";
                baseTypeName += "(" + precision;
                // The scale is dropped when it is the text "0"; the comparison is textual, not
                // numeric.
                if(!scale.equals("0")) baseTypeName += ", " + scale;
                baseTypeName += ")";
            }
        }
        return baseTypeName;
    }

    @Override
    public String getEdlRestrictions(XsdSchema schema, boolean isSimpleTypeAsString) throws XsdException {
        StringBuilder restrictionsBuilder = new StringBuilder();
        {
            // maxLength takes priority, and length is read only when no maxLength facet exists;
            // both produce the same "length N" clause.
            String value = getRestrictionValue(XsdTag.xsd_maxLength);
            if(value != null) {
                restrictionsBuilder.append("length ").append(value);
            }
            else {
                value = getRestrictionValue(XsdTag.xsd_length);
                if(value != null)
                    restrictionsBuilder.append("length ").append(value);
            }
        }
        if(enumerations != null && enumerations.size() > 0) {
            InternalType baseType = this.baseType;
            // When simple types are flattened to strings, enumeration values are escaped as string
            // literals rather than with the base type's rules.
            if(isSimpleTypeAsString) {
                baseType = InternalType.createType("xsd:string");
            }
            restrictionsBuilder.append(" in domain (");
            for(String enumValue: enumerations) {
                restrictionsBuilder.append(baseType.escapeValue(enumValue)).append(", ");
            }
            // Drops the trailing ", " left by the loop, so values A and B end as "in domain (<A>,
            // <B>)".
            restrictionsBuilder.setLength(restrictionsBuilder.length() - 2);
            restrictionsBuilder.append(")");
        }
        // An exclusive bound is used only when no inclusive one exists, and it is written in the
        // same form. A missing side is filled from the base type, so minInclusive 1 alone gives
        // "in range(1 <base max>)".
        if(!isSimpleTypeAsString) {
            String min = getRestrictionValue(XsdTag.xsd_minInclusive);
            if (min == null) min = getRestrictionValue(XsdTag.xsd_minExclusive);
            String max = getRestrictionValue(XsdTag.xsd_maxInclusive);
            if (max == null) max = getRestrictionValue(XsdTag.xsd_maxExclusive);
            if (min != null || max != null) {
                if (min == null) min = this.baseType.getMinValue();
                if (max == null) max = this.baseType.getMaxValue();
                restrictionsBuilder.append(" in range(").append(min).append(" ").append(max).append(")");
            }
        }
        {
            String pattern = getRestrictionValue(XsdTag.xsd_pattern);
            if (pattern != null) {
                restrictionsBuilder.append(" matches ('")
                    .append(ScriptParser.escapeQuotes(pattern))
                    .append("')");
            }

        }

        // Every clause except length starts with a space, so trim removes the leading space when
        // no length clause was written first.
        return restrictionsBuilder.length() > 0 ? restrictionsBuilder.toString().trim() : null;
    }


}
