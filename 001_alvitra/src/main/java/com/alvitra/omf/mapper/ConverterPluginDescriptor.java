/*
 * Describes a converter plugin by a name, an implementation class name, a description and the
 * semantic types it takes in and puts out, as a cloneable data object.
 */
package com.alvitra.omf.mapper;

import com.alvitra.sdo.CloneableDataObject;

public class ConverterPluginDescriptor extends CloneableDataObject {

    private String name;
    private String className;
    private String description;
    private String inboundSemanticType;
    private String outboundSemanticType;

    /**
     * Name and class name are fixed at construction with no setters; the description and both
     * semantic types stay null until set.
     */
    public ConverterPluginDescriptor(String name, String converterClass) {
        this.name = name;
        className = converterClass;
    }

    public String getName() { return name; }
    public String getPluginClassName() { return className; }
    public String getInboundSemanticType() { return inboundSemanticType; }
    public void setInboundSemanticType(String semanticType) { inboundSemanticType = semanticType; }
    public String getOutboundSemanticType() { return outboundSemanticType; }
    public void setOutboundSemanticType(String semanticType) { outboundSemanticType = semanticType; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
