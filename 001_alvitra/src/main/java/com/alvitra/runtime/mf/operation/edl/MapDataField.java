/*
 * Data field describing a map. The constructor fixes the key type, and a separate value field,
 * which may be simple, enum, list or map, describes the values. Key and value names default to
 * "key" and "value"; other flags record generic-type suppression, implicit status and an entry
 * type name.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

public class MapDataField extends DataField{

    private DataField valueField;
    private String entryTypeName;
    private String keyName = "key";
    private String valueName = "value";
    private boolean suppressGenericType = false;
    private boolean implicit = false;

    /**
     * The field's own type is the key type, and the value type comes from valueField.
     */
    public MapDataField(Type<?> keyType) {
        super(keyType);
    }

    public void setValueField(DataField valueField) {
        this.valueField = valueField;
    }

    public DataField getValueField() {
        return valueField;
    }

    /**
     * Requires setValueField first, since every branch reads valueField. It resolves the same way
     * as ListDataField.getType: a simple or enum value gives its own type, a map value gives a map
     * type, and a list value gives LIST.
     */
    public Type<?> getValueType() {
        if(isSimpleValueDataField()){
            return valueField.getType();
        } else if( valueField instanceof MapDataField){
            return TypeFactory.createMapType();
        } else if( valueField instanceof ListDataField){
            return TypeFactory.LIST;
        }

        return valueField.getType();
    }

    public String getEntryTypeName() {
        return entryTypeName;
    }

    public void setEntryTypeName(String entryTypeName) {
        this.entryTypeName = entryTypeName;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public boolean isSuppressGenericType() {
        return suppressGenericType;
    }

    public void setSuppressGenericType(boolean suppressGenericType) {
        this.suppressGenericType = suppressGenericType;
    }

    public boolean isImplicit() {
        return implicit;
    }

    public void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }

    public boolean isSimpleValueDataField() {
        return (valueField instanceof SimpleDataField || valueField instanceof EnumDataField);
    }
}
