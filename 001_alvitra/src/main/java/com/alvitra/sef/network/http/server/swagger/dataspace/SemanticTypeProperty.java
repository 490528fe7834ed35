package com.alvitra.sef.network.http.server.swagger.dataspace;

import io.swagger.models.properties.AbstractProperty;

/**
 * A property of a semantic type, named by the type name. It only marks the type while a schema
 * is being resolved: SwaggerTypeResolver replaces it by a reference to the type's definition or
 * by an inline object.
 */
public class SemanticTypeProperty extends AbstractProperty {

    public static final String TYPE = "semantictype";

    public SemanticTypeProperty() {
        super.type = TYPE;
    }

    public SemanticTypeProperty name(String name) {
        setName(name);
        return this;
    }

    public static boolean isType(String type) {
        return TYPE.equals(type);
    }
}
