package com.alvitra.omf.json.jackson;

/**
 * Notation style of polymorphic types representation.
 * <P>
 *     This enumeration is related to {@link JsonNotationLevel#POLYMORPHIC_OBJECTS} and {@link JsonNotationLevel#POLYMORPHIC_PRIMITIVE_OBJECTS} levels.
 * </P>
 */
public enum JsonNotation {
    /**
     * Json type with start {"JavaTypeName":{ }}.
     */
    TYPE,

    /**
     * Json type appears as root element.
     *
     * <P>
     *     Example with root jsontype <br/>
     *     <pre>
     *         {
     *           "com.test.TestPolyBeanNestedPolymorphic1": {
     *             "className": "impl1",
     *             "integerPropA1": 1,
     *             "intCol1": [
     *               1,2,3,4
     *             ]
     *           }
     *         }
     *     </pre>
     * </P>
     */
    TOP_ELEMENT
}
