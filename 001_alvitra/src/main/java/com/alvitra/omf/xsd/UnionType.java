/*
 * Union type whose constructor splits its name on spaces and creates each member through
 * Type.createType, so an unknown member prefix becomes a ComplexType. Its EDL type name is always
 * the string type, whatever its members are.
 */
package com.alvitra.omf.xsd;

import com.alvitra.sef.evtrigger.function.types.Types;

import java.util.ArrayList;
import java.util.List;

public class UnionType extends Type {
    private List<Type> unionTypes = new ArrayList<>();

    public UnionType(String name) throws XsdException{
        super(name);
        for(String type: name.split(" ")) {
            unionTypes.add(Type.createType(type));
        }
    }

    public void addUnionType(Type type) {
        this.unionTypes.add(type);
    }

    public List<Type> getUnionTypes() {
        return this.unionTypes;
    }

    @Override
    public String getEdlTypeName(XsdSchema schema, boolean isSimpleTypeAsString) throws XsdException {
        return Types.STRING.getName();
    }
}
