/*
 * Lists every kind a value type can have. Each kind has a display name and an optional alias; the
 * code assigns an alias only to INT ("integer") and BIGINT ("biginteger"). Type implementations
 * compare these constants in their conversion checks and switch statements.
 */
package com.alvitra.sef.evtrigger.function.types;

public enum Types
{
    /**
     * The kind of the null literal, which most conversion checks accept.
     */
    NULLTYPE ("NULLTYPE"),
    STRING ("string"),
    INT("int", "integer"),
    SHORT("short"),
    LONG("long"),
    FLOAT("float"),
    DOUBLE("double"),
    BIGDECIMAL("decimal"),
    BIGINT("bigint", "biginteger"),
    BYTE("byte"),
    BOOLEAN ("boolean"),
    CHAR("char"),
    DATE("date"),

    /**
     * Names differ in case across constants, e.g. "string" against "SqlDate".
     */
    SQL_DATE("SqlDate"),
    SQL_TIMESTAMP("SqlTimestamp"),

    SEMANTIC_TYPE("SemanticType"),

    ENUM("enum"),
    EVENT("event"),
    /**
     * A generally typed object; ObjectType instances of this kind may carry a more specific real
     * type.
     */
    OBJECT("object"),
    VOID("void"),

    ARRAY("array"),
    LIST("list"),
    SET("set"),
    COLLECTION("collection"),
    QUEUE("queue"),
    ITERABLE("iterable"),
    MAP("map"),
    DATASPACE("Dataspace"),
    SERVICE("Service"),
    RUNTIME("Runtime"),
    BLOCKING_QUEUE ("BlockingQueue"),
    EVENT_QUEUE ("EventQueue"),
    AUDIT_QUEUE ("AuditQueue"),
    MESSAGE_QUEUE ("MessageQueue"),
    PROCESS_QUEUE ("ProcessQueue"),
    TABLE ("Table"),
    EVENT_TABLE ("EventTable"),
    FILE_TABLE ("FileTable"),
    VIRTUAL_TABLE ("VirtualTable"),
    DIRECTORY("Directory"),
    VIEW ("View"),
    SOURCE_STREAM ("SourceStream"),
    DATASPACE_COLLECTION ("DataspaceCollection"),
    ENTRY ("entry"),
    ROW("Row"),
    ROWSET("RowSet"),
    ROWARRAY("RowArray");

    private String name;
    private String alias;

    /**
     * Single-name kinds delegate here with a null alias, so getAlias returns null for all but two
     * constants.
     */
    private Types(String name)
    {
        this(name, null);
    }

    private Types(String name, String alias)
    {
        this.name = name;
        this.alias = alias;
    }

    public String getName()
    {
        return name;
    }

    public String getAlias()
    {
        return alias;
    }
}
