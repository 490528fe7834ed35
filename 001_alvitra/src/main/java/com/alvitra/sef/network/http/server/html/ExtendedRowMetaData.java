/*
 * Adds per-column horizontal and vertical alignment to row metadata. The alignments are kept in a
 * map keyed by column name, separate from the column list held by the base class. Both setters
 * create a map entry on first use. The getters fall back to CENTER when a column has no entry.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.sdo.rowset.RowMetaData;

import java.util.HashMap;
import java.util.Map;

public class ExtendedRowMetaData extends RowMetaData
{
	public static enum Align
	{
		CENTER,
		RIGHT,
		LEFT
	}
	
	public static enum VAlign
	{
		CENTER,
		TOP,
		BOTTOM
	}
	
	static public class ColumnMetaData
	{
		Align align = Align.CENTER;
		VAlign valign = VAlign.CENTER;
	}

	/**
	 * Entries can exist for names never passed to addColumn, because the setters do not check the
	 * base column list.
	 */
	Map<String, ColumnMetaData> columnsMetaData = new HashMap<>();
	
	public void addColumn(String columnName, Align align)
	{
		super.addColumn(columnName);
		setColumnAlign(columnName, align);
	}

	/**
	 * The two-argument addColumn leaves vertical alignment at the CENTER default. This overload
	 * sets both alignments.
	 */
	public void addColumn(String columnName, Align align, VAlign valign)
	{
		super.addColumn(columnName);
		setColumnAlign(columnName, align);
		setColumnVAlign(columnName, valign);
	}

	public void setColumnAlign(String columnName, Align align)
	{
		ColumnMetaData columnMetaData = columnsMetaData.get(columnName);
		if (columnMetaData == null)
		{
			columnMetaData = new ColumnMetaData();
			columnsMetaData.put(columnName, columnMetaData);
		}
		columnMetaData.align = align;
	}

	public void setColumnVAlign(String columnName, VAlign valign)
	{
		ColumnMetaData columnMetaData = columnsMetaData.get(columnName);
		if (columnMetaData == null)
		{
			columnMetaData = new ColumnMetaData();
			columnsMetaData.put(columnName, columnMetaData);
		}
		columnMetaData.valign = valign;
	}

	public Align getColumnAlign(String columnName)
	{
		ColumnMetaData columnMetaData = columnsMetaData.get(columnName);
		if (columnMetaData == null)
		{
			return Align.CENTER;
		}
		return columnMetaData.align;
	}

	public VAlign getColumnVAlign(String columnName)
	{
		ColumnMetaData columnMetaData = columnsMetaData.get(columnName);
		if (columnMetaData == null)
		{
			return VAlign.CENTER;
		}
		return columnMetaData.valign;
	}
	
	public void setColumnMetaData(String columnName, ColumnMetaData columnMetaData)
	{
		columnsMetaData.put(columnName, columnMetaData);
	}

	/**
	 * When no entry exists, this returns a fresh default object without storing it. Changing that
	 * object has no effect unless it is passed to setColumnMetaData.
	 */
	public ColumnMetaData getColumnMetaData(String columnName)
	{
		ColumnMetaData columnMetaData = columnsMetaData.get(columnName);
		if (columnMetaData == null)
		{
			columnMetaData = new ColumnMetaData();
		}
		
		return columnMetaData;
	}
}
