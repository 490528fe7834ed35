/*
 * Wraps an EDL runtime type as an XSD Type whose EDL name is simply its own name, whatever schema
 * or flag is passed. The two factories differ in how strictly they accept a name.
 */
package com.alvitra.omf.xsd;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

public class EDLType extends Type {
    private com.alvitra.sef.evtrigger.function.types.Type<?> edlType;

    EDLType(String name) {
	super(name);
    }

    @Override
    public String getEdlTypeName(XsdSchema schema, boolean simpleTypesAsString) throws XsdException {
	return getName();
    }

    public com.alvitra.sef.evtrigger.function.types.Type<?> getEdlType() {
	return edlType;
    }

    /**
     * Accepts only base types known to TypeFactory and throws for any other name.
     */
    public static EDLType createType(String edlTypeName) throws XsdException {
	EDLType result = new EDLType(edlTypeName);

	result.edlType = TypeFactory.getBaseType(edlTypeName);

	if (result.edlType == null) {
	    throw new XsdException("Invalid edl type '" + edlTypeName + "' specified.");
	}

	return result;
    }

    public static EDLType createTypeOrSemanticType(String typeName) throws XsdException {
	EDLType result = new EDLType(typeName);

	result.edlType = TypeFactory.getBaseType(typeName);

	// Names that are not base types fall back to a semantic type built with a parser context over
	// the RuntimeContext singleton; a ClassNotFoundException is rethrown as an XsdException.
	if (result.edlType == null) {
	    try {
		result.edlType = TypeFactory.createSemanticTypeType(typeName,
			new TriggerFunctionParserContextImpl(RuntimeContext.getInstance()));
	    } catch (ClassNotFoundException e) {
		throw new XsdException(e.toString());
	    }
	}

	return result;
    }
}
