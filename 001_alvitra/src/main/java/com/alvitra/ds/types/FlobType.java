/*
 * Describes a large-object column type whose charset decides its form: with a charset it maps to
 * JDBC Clob and char[], and without one to Blob and byte[]. The optional autotag, location and
 * charset settings feed two things: getDefinition, which rebuilds the CREATE TABLE text, and
 * canBeAssignedFrom, which decides whether values of another type may be stored here. Conversions
 * either pass values through unchanged or swap JDBC client objects for their underlying Clob or
 * Blob. Inputs of any other class raise error 5561.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.jdbc.JDBCBlobClient;
import com.alvitra.ds.jdbc.JDBCClobClient;
import com.alvitra.ds.persist.FlobManager;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.sql.Blob;
import java.sql.Clob;
import java.util.Objects;

/**
 * Type which carries information about an underlying BLOB/CLOB.
 */
public final class FlobType extends Type {

    /**
     * Returned by getNameString, while getFullNameString gives the lower-case definition built by
     * getDefinition.
     */
    public static String NAME_STRING = "FLOB";
    /**
     * A non-null charset switches every class lookup below from the binary forms to the character
     * forms.
     */
    private String           charset            = null;
    /**
     * Kept as a Boolean so that null can mean unset; getDefinition writes autotag only when this
     * holds TRUE.
     */
    private Boolean          autotag            = null;
    private String           location           = null;
    /**
     * Each FromDefinition flag turns false only through the matching setXNotFromDefinition method.
     * The value is then still used for typing and assignment but is left out of the getDefinition
     * output.
     */
    private boolean          charsetFromDefinition    = true;
    private boolean          autotagFromDefinition    = true;
    private boolean          locaitonFromDefinition   = true;
    private boolean isLazy = false;
    private boolean isVariable = false;

    public FlobType() {
        super(-2, 1119, Long.MAX_VALUE, 0);
    }

    /**
     * Copies every setting and flag, so the copy renders the same definition text.
     */
    public FlobType(FlobType type) {
        this();
        this.charset = type.charset;
        this.autotag = type.autotag;
        this.location = type.location;
        this.charsetFromDefinition = type.charsetFromDefinition;
        this.autotagFromDefinition = type.autotagFromDefinition;
        this.locaitonFromDefinition = type.locaitonFromDefinition;
        this.isLazy = type.isLazy;
        this.isVariable = type.isVariable;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setCharsetNotFromDefinition(String charset) {
        this.charset = charset;
        this.charsetFromDefinition = false;
    }

    public boolean isCharsetFromDefinition() {
        return charsetFromDefinition;
    }

    public Boolean getAutotag() {
        return autotag;
    }

    public void setAutotag(Boolean autotag) {
        this.autotag = autotag;
    }

    public void setAutotagNotFromDefinition(Boolean autotag) {
        this.autotag = autotag;
        this.autotagFromDefinition = false;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationNotFromDefinition(String location) {
        this.location = location;
        this.locaitonFromDefinition = false;
    }

    public void setLazy(boolean isLazy) {
        this.isLazy = isLazy;
    }

    public boolean isLazy() {
        return isLazy;
    }

    public void setVariable(boolean isVariable) {
        this.isVariable = isVariable;
    }

    public boolean isVariable() {
        return isVariable;
    }

    @Override
    public boolean isFlobType() {return true;}

    @Override
    public int displaySize() {
        // Clamps the long precision to the int range, so a precision of Long.MAX_VALUE reports
        // Integer.MAX_VALUE.
        return this.precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)this.precision;
    }

    @Override
    public int getJDBCTypeCode() {
        return this.typeCode;
    }

    @Override
    public String getFullNameString() {
        return this.getDefinition();
    }

    @Override
    public String getJDBCClassName() {
        return this.getCharset() != null ? Clob.class.getName() : Blob.class.getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        return this.getCharset() != null ? Clob.class : Blob.class;
    }

    @Override
    public Class<?> getInternalClass(Session s) {
        return this.getCharset() != null ? char[].class : byte[].class;
    }

    @Override
    public String getNameString() {
        return NAME_STRING;
    }

    @Override
    public Object convertJavaToSQL(SessionInterface session, Object a) {

        // Null passes through. Only JDBC Clob and Blob client wrappers are unwrapped, and any
        // other object raises error 5561.
        if (a == null) {
            return null;
        }

        if (a instanceof  JDBCClobClient) {
            return ((JDBCClobClient)a).getClob();
        }
        else if (a instanceof  JDBCBlobClient) {
            return ((JDBCBlobClient)a).getBlob();
        }
        throw com.alvitra.ds.error.Error.error(5561);
    }

    @Override
    public Object convertSQLToJava(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        } else if (a instanceof FlobDataID) {
            if (((FlobDataID)a).getCharset() != null) {
                return new JDBCClobClient(session, ((FlobData)a).getClobAdapter());
            }
            else {
                return new JDBCBlobClient(session, ((FlobData)a).getBlobAdapter());
            }
        }
        else {
            throw com.alvitra.ds.error.Error.error(5561);
        }
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return a;
        }

        // Non-null values take the same path a cast would, with the cast flag off.
        return castOrConvertToType(session, a, otherType, false);
    }

    private Object castOrConvertToType(SessionInterface session, Object a,
                                       Type otherType, boolean cast) {

        // Only a type with code 1119 that passes canBeAssignedFrom is accepted, and the value is
        // returned unchanged; every other case falls through to error 5561.
        switch (otherType.typeCode) {

            case 1119:
                if (this.canBeAssignedFrom(otherType)) {
                    return a;
                }
                break;
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    @Override
    public boolean canBeAssignedFrom(Type otherType) {
        if(!(otherType instanceof FlobType)) {
            return false;
        }
        FlobType otherFlobType = (FlobType)otherType;
        // Assignable when the type codes match and one of these holds: this type is variable; the
        // source is both variable and lazy; or autotag is identical under == and the locations
        // match. Locations match as the same reference, as equal strings, or as equal paths after
        // FlobManager.normalizePath. Charset plays no part here.
        return (otherFlobType.typeCode == this.typeCode &&
                (this.isVariable() ||
                 otherFlobType.isVariable() && otherFlobType.isLazy() ||
                    (this.autotag == otherFlobType.autotag &&
                      (this.location == otherFlobType.location ||
                      this.location != null && this.location.equals(otherFlobType.location) ||
                      this.location != null && otherFlobType.location != null &&
                      FlobManager.normalizePath(this.location).equals(
                        FlobManager.normalizePath(otherFlobType.location)))
                    )
                )
        );
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {

        if (a == null) {
            return a;
        }

        // FlobData is already the default form, so it is returned as is; anything else raises
        // error 5561.
        if (a instanceof FlobData) {
            return a;
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    @Override
    public int compare(Session session, Object a, Object b) {
        return -1;
    }

    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        return null;
    }

    @Override
    public String convertToString(Object a) {
        return null;
    }

    @Override
    public String convertToSQLString(Object a) {

        return null;
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        return false;
    }

    @Override
    public Type getAggregateType(Type other) {
        return null;
    }

    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        return null;
    }

    /**
     * Returns the definition of the data type as used in {@code CREATE TABLE ( ... );}
     *
     * @return     : definition string
     */
    @Override
    public String getDefinition() {

        // Starts with the lower-case name, opens a parenthesis before the first listed option and
        // separates later options with a space. For example, autotag TRUE and location /data with
        // no charset yields flob(autotag location '/data').
        StringBuilder sb = new StringBuilder();
        sb.append("FLOB".toLowerCase());
        boolean listOpen = false;

        if (autotag != null && autotag && autotagFromDefinition) {
            sb.append(listOpen == false ? "(" : " ").append("AUTOTAG".toLowerCase());
            listOpen = true;
        }

        if (location != null && location.length() > 0 && locaitonFromDefinition) {
            sb.append(listOpen == false ? "(" : " ").append("LOCATION".toLowerCase()).append(" '").append(location).append("'");
            listOpen = true;
        }

        if (charset != null && charset.length() > 0 && charsetFromDefinition) {
            sb.append(listOpen == false ? "(" : " ").append("CHARSET".toLowerCase()).append(" '").append(charset).append("'");
            listOpen = true;
        }
        // Closes the list only if an option opened it, so a type with no listed options renders as
        // plain flob.
        if (listOpen) {
            sb.append(")");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        // the "not from definition" flags are not compared
        if (!super.equals(other))
            return false;
        FlobType otherFlob = (FlobType)other;
        // Locations compare here as raw strings, so two paths that match only after normalization
        // are assignable to each other yet not equal.
        return  Objects.equals(location, otherFlob.location) &&
                Objects.equals(charset, otherFlob.charset) &&
                Objects.equals(autotag, otherFlob.autotag);
    }
}
