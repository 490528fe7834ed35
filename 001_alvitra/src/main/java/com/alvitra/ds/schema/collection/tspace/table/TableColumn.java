package com.alvitra.ds.schema.collection.tspace.table;

import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

/**
 * Represents table column.
 */
public class TableColumn {

    /**
     * Column description whose type is given either as an SQLType or as a raw SQL type string. The
     * two forms exclude each other: once the string is set, every checked setter throws.
     */
    private String name;
    private SQLType type;
    private String sqlTypeString;
    private String semanticTypeName;
    private SQLType arrayType;
    private boolean isNullable;
    /**
     * Precision also holds the length, so a column has one or the other. Zero means unset, and
     * create SQL then omits the parenthesised part.
     */
    private int precision = 0;
    private int scale = 0;

    /**
     * Constructor.
     *
     * @param name column name.
     * @param type column type.
     */
    public TableColumn(String name, SQLType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Constructor.
     *
     * @param name     column name.
     * @param type     column type.
     * @param typeName semantic type name.
     */
    public TableColumn(String name, SQLType type, String typeName) {
        this(name, type);
        // Throws unless type is OTHER, so this constructor only works for OTHER columns.
        setSemanticTypeName(typeName);
    }

    /**
     * Constructor.
     *
     * @param name      column name.
     * @param type      column type.
     * @param arrayType array entry type.
     */
    public TableColumn(String name, SQLType type, SQLType arrayType) {
        this(name, type);
        // Throws unless type is ARRAY.
        setArrayType(arrayType);
    }

    /**
     * Constructor.
     *
     * @param name      column name.
     * @param type      column type.
     * @param arrayType array entry type.
     * @param length    column length.
     */
    public TableColumn(String name, SQLType type, SQLType arrayType, int length) {
        this(name, type);
        // Length is set before the array type. For an ARRAY column both checks must pass, so the
        // type token for ARRAY must allow length.
        setLength(length);
        setArrayType(arrayType);
    }

    /**
     * Constructor.
     *
     * @param name       column name.
     * @param type       column type.
     * @param isNullable nullable.
     */
    public TableColumn(String name, SQLType type, boolean isNullable) {
        this(name, type);
        setNullable(isNullable);
    }

    /**
     * Constructor.
     *
     * @param name   column name.
     * @param type   column type.
     * @param length column length.
     */
    public TableColumn(String name, SQLType type, int length) {
        this(name, type);
        setLength(length);
    }

    /**
     * Constructor.
     *
     * @param name       column name.
     * @param type       column type.
     * @param length     column length.
     * @param isNullable whether null value are allowed for this column.
     */
    public TableColumn(String name, SQLType type, int length, boolean isNullable) {
        this(name, type, length);
        setNullable(isNullable);
    }

    /**
     * Constructor.
     *
     * @param name      column name.
     * @param type      column type.
     * @param precision column precision.
     * @param scale     column scale.
     */
    public TableColumn(String name, SQLType type, int precision, int scale) {
        this(name, type);
        setPrecision(precision);
        // Precision and scale are each checked against the type token separately, so a type that
        // allows precision but not scale fails on the second call, after precision has already
        // been stored.
        setScale(scale);
    }

    /**
     * Constructor.
     *
     * @param name       column name.
     * @param type       column type.
     * @param precision  column precision.
     * @param scale      column scale.
     * @param isNullable whether null value are allowed for this column.
     */
    public TableColumn(String name, SQLType type, int precision, int scale, boolean isNullable) {
        this(name, type, precision, scale);
        setNullable(isNullable);
    }


    /**
     * Constructor.
     *
     * @param name          column name.
     * @param sqlTypeString column SQL type string.
     */
    public TableColumn(String name, String sqlTypeString) {
        this.name = name;
        // Type stays null here, which is what makes the create SQL fall back to emitting this
        // string verbatim.
        this.sqlTypeString = sqlTypeString;
    }


    /**
     * Returns column name.
     *
     * @return column name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns column type.
     *
     * @return column type.
     */
    public SQLType getType() {
        return type;
    }

    /**
     * Returns SQL type string.
     *
     * @return SQL type string.
     */
    public String getSqlTypeString() {
        return sqlTypeString;
    }

    /**
     * Returns semantic type name.
     *
     * @return semantic type name.
     */
    public String getSemanticTypeName() {
        return semanticTypeName;
    }

    /**
     * Set semantic type name.
     *
     * @param semanticTypeName semantic type name.
     */
    public void setSemanticTypeName(String semanticTypeName) throws DataspaceException {
        // Runs before the OTHER check, so a string-typed column reports the type-string error
        // rather than a type mismatch.
        checkSqlTypeStringNotSet();
        if (type != SQLType.OTHER) {
            throw new DataspaceException("Semantic type can be set for OTHER type only, and not for " + type);
        }
        this.semanticTypeName = semanticTypeName;
    }

    /**
     * Returns array entry type.
     *
     * @return array entry type.
     */
    public SQLType getArrayType() {
        return arrayType;
    }

    /**
     * Set array entry type.
     *
     * @param arrayType array entry type.
     */
    public void setArrayType(SQLType arrayType) {
        checkSqlTypeStringNotSet();
        if (type != SQLType.ARRAY) {
            throw new DataspaceException("Array type can be set for ARRAY type only, and not for " + type);
        }
        this.arrayType = arrayType;
    }

    /**
     * Returns nullable.
     *
     * @return nullable.
     */
    public boolean isNullable() {
        return isNullable;
    }

    /**
     * Set whether current column can contain null value.
     *
     * @param nullable nullable.
     */
    public void setNullable(boolean nullable) {
        isNullable = nullable;
    }

    /**
     * Returns length.
     *
     * @return length.
     */
    public int getLength() {
        // Length and precision share the same field, so this returns whatever either setter stored
        // last.
        return precision;
    }

    /**
     * Set max length.
     *
     * @param length max length.
     */
    public void setLength(int length) {
        checkSqlTypeStringNotSet();

        // A type with no token, or a null type, can never take a length. STRING and CATEGORY are
        // refused even if their token allows length.
        SQLTypeToken typeToken = SQLTypeToken.getTypeById(type.getType());
        if (typeToken == null || !typeToken.allowLength() || type == SQLType.STRING || type == SQLType.CATEGORY) {
            throw new DataspaceException("Length is not allowed for " + type + " type.");
        }
        // Writes precision. A later setPrecision overwrites the length and the reverse.
        this.precision = length;
    }

    /**
     * Returns precision.
     *
     * @return precision.
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Set precision.
     *
     * @param precision precision.
     */
    public void setPrecision(int precision) {
        checkSqlTypeStringNotSet();

        SQLTypeToken typeToken = SQLTypeToken.getTypeById(type.getType());
        // A null token means the type is unknown to the token table, and that is rejected just
        // like a type that forbids precision.
        if (typeToken == null || !typeToken.allowPrecision()) {
            throw new DataspaceException("Precision is not allowed for " + type + " type.");
        }
        this.precision = precision;
    }

    /**
     * Returns scale.
     *
     * @return scale.
     */
    public int getScale() {
        return scale;
    }

    /**
     * Set scale.
     *
     * @param scale scale.
     */
    public void setScale(int scale) {
        checkSqlTypeStringNotSet();

        SQLTypeToken typeToken = SQLTypeToken.getTypeById(type.getType());
        if (typeToken == null || !typeToken.allowScale()) {
            throw new DataspaceException("Scale is not allowed for " + type + " type.");
        }
        this.scale = scale;
    }

    /**
     * Check if sql type string assigned.
     */
    private void checkSqlTypeStringNotSet() {
        // Guards every setter except setNullable, which stays allowed for string-typed columns.
        if (sqlTypeString != null) {
            throw new DataspaceException("Failed to set properties when sql type string specified.");
        }
    }
}
