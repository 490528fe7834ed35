package com.alvitra.service.osf.config;

/**
 * <p> Datatypes for service configuration properties.
 * </p>
 */
public enum ServicePropertyType
{
    STRING,
    PASSWORD,
    XML,
    TEXT,
    NUMERIC,
    DECIMAL,
    BOOLEAN,
    ENUMERATION,
    LIST,
    TABLE,
    SQL,
    URL,
    OBJECT,               
    TRANSPORT_FACTORY,
    CLIENT_FACTORY,
    JDBC_FACTORY,
    OTHER
}
