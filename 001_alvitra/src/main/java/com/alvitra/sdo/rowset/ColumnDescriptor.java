/*
 * Describes one column: its name, SQLType, nullability, optional type name, precision and scale.
 * The class-based constructors map the Java class through SQLType.typeForClass. The chained
 * constructors all end in the five-argument one, and where precision and scale are not given they
 * default to 128 and 0.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.lib.utils.SQLType;

public class ColumnDescriptor {
	private String name = null;
	private SQLType type = null;

    private boolean nullable=true;

    private String typeName=null;
    private int precision=128;
    private int scale=0;


    /**
     * Leaves the name null and sets the type to VARCHAR, with nullable true and the default
     * precision and scale.
     */
    public ColumnDescriptor() {
		type = SQLType.VARCHAR;
	}

    public ColumnDescriptor(String name, Class<?> type, boolean nullable) {
        this(name, SQLType.typeForClass(type), nullable);
    }

    public ColumnDescriptor(String name, SQLType type, boolean nullable) {
        this(name, type, nullable, 128, 0);
    }

    public ColumnDescriptor(String name, Class<?> type, boolean nullable, int precision, int scale) {
        this(name, SQLType.typeForClass(type), nullable, precision, scale);
    }

    public ColumnDescriptor(String name, SQLType type, boolean nullable, int precision, int scale) {
		this.name = name;
		this.type = type;
        this.nullable=nullable;
        this.precision=precision;
        this.scale=scale;
	}

	public String getName() {
		return name;
	}

	public boolean isNullable() {
		return nullable;
	}

	
	/**
	 * Falls back to java.sql.Types.OTHER when no SQLType was given, for example when a constructor
	 * received null.
	 */
	public int getSQLType() {
		if (type != null) {
			return type.getType();
		}
		return java.sql.Types.OTHER;
	}

	public SQLType getType() {
		return type;
	}

    /**
     * Has no null check, unlike getSQLType, so it needs a non-null type.
     */
    public Class<?> getTypeClass() {
        return type.getTypeClass();
	}

    public String toString() {
        return name;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * No constructor sets the type name. The setter returns this so it can be chained after
     * construction.
     */
    public ColumnDescriptor setTypeName(String typeName) {
        this.typeName=typeName;
        return this;
    }
}
