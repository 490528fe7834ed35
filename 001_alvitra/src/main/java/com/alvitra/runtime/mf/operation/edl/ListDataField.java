/*
 * Data field describing a list or array whose elements are described by another DataField, which
 * may itself be a list or a map. The type it reports depends on that element field. Flags record
 * array form, generic-type suppression and implicit status, together with an entry type name.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.util.ArrayList;
import java.util.List;

public class ListDataField extends DataField{

    /**
     * Starts empty; setDefaultValues replaces the list reference instead of copying it.
     */
    private List<String> defaultValues = new ArrayList<String>();
    private boolean isArray;
    private boolean suppressGenericType = false;
    private boolean implicit = false;
    private String entryTypeName;
    private DataField elementDataField;

    /**
     * The field's own type starts as the element's type, which getType reports for simple and
     * other elements.
     */
    public ListDataField(DataField elementDataField) {
        super(elementDataField.getType());
        this.elementDataField = elementDataField;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setIsArray(boolean isArray) {
        this.isArray = isArray;
    }

    public boolean isArray() { return isArray; }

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

    public void setEntryTypeName(String entryTypeName) { this.entryTypeName = entryTypeName; }

    public String getEntryTypeName() {
        return entryTypeName;
    }

    /**
     * Simple or enum elements report the element type, a map element reports a map type, and a
     * list element reports LIST; a list of lists of strings therefore reports LIST.
     */
    @Override
    public Type<?> getType() {
        if(isSimpleElementDataField()) return super.getType();
        if(elementDataField instanceof MapDataField) return TypeFactory.createMapType();
        if(elementDataField instanceof ListDataField) return TypeFactory.LIST;
        return super.getType();
    }

    public DataField getElementDataField() {
        return elementDataField;
    }

    public boolean isSimpleElementDataField() {
        return (elementDataField instanceof SimpleDataField || elementDataField instanceof EnumDataField);
    }
}
