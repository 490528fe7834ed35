/*
 * Gives the NULL literal and values of unknown type a type with no data of its own. Every
 * conversion passes the value through unchanged, and any source type can convert to it. In
 * aggregation and combination it yields the other type, so the other operand alone decides the
 * result.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

/**
 * The type of a NULL literal or of a value whose type is not yet known (SQL_ALL_TYPES, code 0).
 * It takes the type of the other operand in aggregates and combinations.
 */
public final class NullType extends Type {

    NullType() {
        super(0, 0, 0, 0);
    }

    @Override
    public int displaySize() {
        return 4;
    }

    @Override
    public int getJDBCTypeCode() {
        return java.sql.Types.NULL;
    }

    @Override
    public String getJDBCClassName() {
        return "java.lang.Void";
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return Void.class;
    }

    @Override
    public String getNameString() {
        return "NULL";
    }

    @Override
    public String getDefinition() {
        return "NULL";
    }

    @Override
    public int compare(Session session, Object a, Object b) {
        if (a == b) {
            return 0;
        }

        // Only reached when the references differ: a null value sorts before any non-null one.
        return a == null ? -1 : 1;
    }

    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        return a;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        return a;
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        return a;
    }

    @Override
    public String convertToString(Object a) {
        // Returns null rather than text, while convertToSQLString below gives the literal NULL.
        return null;
    }

    @Override
    public String convertToSQLString(Object a) {
        return "NULL";
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        return true;
    }

    @Override
    public Type getAggregateType(Type other) {
        // NULL never widens a type: NULL with INTEGER gives INTEGER, and a null other is returned
        // as null.
        return other;
    }

    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        return other;
    }
}
