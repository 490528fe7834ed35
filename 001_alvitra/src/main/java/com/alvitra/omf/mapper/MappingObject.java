/*
 * Names one object in a mapping by semantic type, with an optional alias, an optional event id and
 * an optional list of column descriptors; setters return this so calls can be chained.
 */
package com.alvitra.omf.mapper;

import com.alvitra.sdo.rowset.ColumnDescriptor;

import java.util.ArrayList;
import java.util.List;

public class MappingObject {

    /**
     * Semantic type defaults to the empty string rather than null, while alias, event id and
     * columns start null.
     */
    private String semanticType = "";
    private String alias = null;
    private String eventId = null;
    private List<ColumnDescriptor> columns;

    public MappingObject() {}

    public MappingObject(String semanticType) {
        this.semanticType = semanticType;
    }

    public MappingObject(String semanticType, String alias) {
        this.semanticType = semanticType;
        this.alias = alias;
    }

    public MappingObject(String semanticType, String alias, String eventId) {
        this.semanticType = semanticType;
        this.alias = alias;
        this.eventId = eventId;
    }

    public String getSemanticType() {
        return semanticType;
    }

    public MappingObject setSemanticType(String semanticType) {
        this.semanticType = semanticType;
        return this;
    }

    /**
     * Falls back to the semantic type, so new MappingObject("Order") has alias "Order";
     * SemanticMap checks duplicate sources on this value.
     */
    public String getAlias() {
        if(alias != null) {
            return alias;
        }
        return semanticType;
    }

    public MappingObject setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String getEventId() {
        return eventId;
    }

    public MappingObject setEventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    /**
     * True just when an event id has been set.
     */
    public boolean isEvent() {
        return this.eventId != null;
    }

    public List<ColumnDescriptor> getColumns() {
        return columns;
    }

    public MappingObject setColumns(List<ColumnDescriptor> columns) {
        this.columns = columns;
        return this;
    }

    /**
     * Creates the list on first use; getColumns returns null until a column is added or a list is
     * set.
     */
    public MappingObject addColumn(ColumnDescriptor column) {
        if(columns == null) {
            columns = new ArrayList<>();
        }
        columns.add(column);
        return this;
    }
}
