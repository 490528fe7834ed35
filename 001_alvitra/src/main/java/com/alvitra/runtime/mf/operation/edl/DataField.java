package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.sef.evtrigger.function.types.Type;

import java.util.List;
import java.util.Map;

/**
 * One field of an SDO body as the EDL parser reads it: a name, a type and the modifiers written
 * after it (not null, length, description, alias, strict-case, offset, in domain, in range, in
 * enum, matches). The generators and the documentation read the field back through the getters.
 * Numeric modifiers are Integer and stay null when the modifier was not given.
 */
public abstract class DataField {

    private String name;
    private Type<?> type;

    private boolean notNull = false;
    private Integer length;
    private String description;
    private String alias;
    private boolean strictCase = false;
    private Integer beginOffset;
    private Integer endOffset;
    private Integer precision;
    private Integer scale;

    private List<String> domainValues;
    private String domainName;
    private List<Map.Entry<String, String>> rangeValues;
    private String rangeName;
    private String enumName;
    private String regexp;

    protected DataField(Type<?> type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type<?> getType() {
        return type;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isStrictCase() {
        return strictCase;
    }

    public void setStrictCase(boolean strictCase) {
        this.strictCase = strictCase;
    }

    /**
     * Both ends are inclusive positions of the field in a fixed-width record, as in "offset (1-10)".
     */
    public void setOffset(int beginOffset, int endOffset) {
        this.beginOffset = beginOffset;
        this.endOffset = endOffset;
    }

    public Integer getBeginOffset() {
        return beginOffset;
    }

    public Integer getEndOffset() {
        return endOffset;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    /**
     * Values of an inline "in domain (...)" list; null when the domain is named or absent.
     */
    public List<String> getDomainValues() {
        return domainValues;
    }

    public void setDomainValues(List<String> domainValues) {
        this.domainValues = domainValues;
    }

    /**
     * Name of a domain constraint registered with the moderator, as in "in domain Colors".
     */
    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Low and high value pairs of an inline "in range (...)" list.
     */
    public List<Map.Entry<String, String>> getRangeValues() {
        return rangeValues;
    }

    public void setRangeValues(List<Map.Entry<String, String>> rangeValues) {
        this.rangeValues = rangeValues;
    }

    public String getRangeName() {
        return rangeName;
    }

    public void setRangeName(String rangeName) {
        this.rangeName = rangeName;
    }

    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    @Override
    public String toString() {
        return (type != null ? type.getName() : "") + " " + name;
    }
}
