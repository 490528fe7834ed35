package com.alvitra.omf.json.jackson;

/**
 * Configuration parameter of JsonModule that defines which serialization
 * mechanisms are available.
 */
public enum JsonNotationLevel {
    /**
     * No support.
     */
    NONE,
    /**
     * For using jsontype for root element.
     */
    ROOT_ELEMENT,
    /**
     * Without its own doc comment, this level's meaning comes only from the code that checks it.
     */
    ROOT_ENUM,
    /**
     * For simple JavaBean and inner (sub) objects of JavaBean.
     */
    COMPLEX_OBJECTS,
    /**
     * For polymorphic beans except java.lang.Object.
     */
    POLYMORPHIC_OBJECTS,
    /**
     * For java.lang.Object and java.util.Map child classes.
     */
    POLYMORPHIC_MAPS_AND_COLLECTIONS,
    /**
     * These three levels also have no doc comment; JsonNotation refers to
     * POLYMORPHIC_PRIMITIVE_OBJECTS.
     */
    POLYMORPHIC_PRIMITIVE_OBJECTS,
    PRIMITIVE_OBJECTS,
    ENUMS,
    /**
     * Old format of java.util.Date and java.sql.Timestamp.
     * In old format additional info like timezone is also stored.
     */
    OLD_FABRIC_STYLE_DATE_AND_SQLTIMESTAMP,
}
