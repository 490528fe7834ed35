/*
 * Data field of an enum type whose optional default value must refer to a constant of that enum.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.sef.evtrigger.function.types.Type;

public class EnumDataField extends DataField {

    private String defaultValue;

    public EnumDataField(Type<?> enumType) {
        super(enumType);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * The value is assigned before the check. Null passes, and for an enum type named Color
     * "Color.RED" passes while "RED" throws EDLException.
     */
    public void setDefaultValue(String defaultValue) throws EDLException {
        this.defaultValue = defaultValue;
        if(defaultValue == null || defaultValue.startsWith(getType().getName() + "."))
            return;

        throw new EDLException("Wrong Enum field default value '" + defaultValue + "' for field '" + getName() + "'. It should be in form '" + getType().getName()+ ".<enum field>'.");
    }
}
