/*
 * Describes one column of a table, identified by its index. It reads name, type, precision, scale
 * and flags from the ColumnBase taken at construction, and answers key and index questions from
 * the table's constraint and index lists. The constructor is package-private, so instances are
 * only built inside this package, as CollectionMetaDataImpl does for each base-table column. The
 * static getTypeName overloads give the same type naming to callers that hold only a Type or a
 * column.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.schema.column.ColumnBase;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.types.AspectsType;
import com.alvitra.ds.types.FacetsType;
import com.alvitra.ds.types.Type;

public class Tuple
{
	private Table table;

	private int columnIndex;

	private ColumnBase columnBase;

	Tuple(Table table, int columnIndex)
	{
		this.table = table;

		this.columnIndex = columnIndex;

		this.columnBase = table.getColumn(columnIndex);
	}

	public String getName()
	{
		return columnBase.getNameString();
	}

	public static String getTypeName(Type type)
	{
		// Plain types report their full name, while domain and distinct types report the name of
		// their schema object.
		if (!type.isDomainType() && !type.isDistinctType())
			return type.getFullNameString();

		return type.getObjectName().getNameString();
	}

	public static String getTypeName(ColumnBase columnBase)
	{
		return getTypeName(columnBase.getDataType());
	}

	public String getTypeName()
	{
		return getTypeName(columnBase.getDataType());
	}

	public int getPrecision()
	{
		return columnBase.getDataType().getJDBCPrecision();
	}

	public int getScale()
	{
		return columnBase.getDataType().getJDBCScale();
	}

	public Type getDataspaceType()
	{
		return columnBase.getDataType();
	}

	public boolean isNullable()
	{
		return columnBase.isNullable();
	}

	public boolean isSearchable()
	{
		return columnBase.isSearchable();
	}
	
	public boolean isPrimaryKey()
	{
		if (table == null)
			return false;
		
		Constraint primaryConstraint = table.getPrimaryConstraint();
		
		if (primaryConstraint == null)
			return false;
		
		// True only when this column's index is among the primary constraint's main columns. A
		// table without a primary constraint gives false.
		return contains(primaryConstraint.getMainColumns(), columnIndex);
	}
	
	public boolean isIndex()
	{
		if (table == null)
			return false;
		
		Index[] indexes = table.getIndexList();

		// A column counts as indexed if it appears at any position in any index, not only as the
		// first column.
		for (Index index : indexes)
		{
			boolean isIndex = contains(index.getColumns(), columnIndex);
			
			if (isIndex)
				return true;
		}

		// Failing that, a facets or aspects column counts as indexed when its schema object is
		// present and marked indexed.
		if (columnBase != null && columnBase.dataType != null)
		{
			if (columnBase.dataType instanceof FacetsType && 
					((FacetsType)columnBase.dataType).getFacetsSchemaObject() != null && 
					((FacetsType)columnBase.dataType).getFacetsSchemaObject().isIndexed())
			{
				return true;
			}

			if (columnBase.dataType instanceof AspectsType && 
					((AspectsType)columnBase.dataType).getAspectsSchemaObject() != null && 
					((AspectsType)columnBase.dataType).getAspectsSchemaObject().isIndexed())
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isIdentity()
	{
		return columnBase.isIdentity();
	}
	
	private boolean contains(int[]ia, int i)
	{
		for (int a : ia)
		{
			if (a == i)
				return true;
		}
		
		return false;
	}
	
	public ColumnBase getColumnBase()
	{
		return columnBase;
	}
	
	public String getComment()
	{
		// Only ColumnSchema columns carry a comment; other column kinds return null.
		if (columnBase instanceof ColumnSchema)
			return ((ColumnSchema)columnBase).getObjectName().comment;
		
		return null;
	}
}
