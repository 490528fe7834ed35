/*
 * Describes a class's serialized layout as an ordered list of fields, each with name, type,
 * visibility and whether it is declared in the class itself; addField appends entries, equals
 * compares two schemas by their field lists, and clone deep-copies the fields.
 * JSerializer.generateSerialSupport passes such a schema on to the factory.
 */
package com.alvitra.omf.java;

import com.alvitra.sdo.CloneableDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SerialSchema extends CloneableDataObject
{
	/**
	 * Location of the schema table in the cache, with '/' swapped for the platform separator, so
	 * on Windows it becomes objects\sys\serializer\SerialSchemas.sdo.
	 */
	public static final String TABLE_PATH_IN_CACHE = "objects/sys/serializer/SerialSchemas.sdo".replace('/', File.separatorChar);

	public static class Field extends CloneableDataObject
	{
		//  Name of field
		String name;  

		//  Type of field
		String type;

		//  Is this field public (or private)
		boolean isPublic;

		//  Is this field part of the class or inherited from the super class.
		boolean isInner;

		//  Is this field removed from the current source file
		transient boolean isRemoved;

		Field(String name, String type, boolean isPublic, boolean isInner)
		{
			this.name = name;
			this.type = type;
			this.isPublic = isPublic;
			this.isInner = isInner;
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		public boolean isPublic()
		{
			return isPublic;
		}

		public boolean isInner()
		{
			return isInner;
		}

		public boolean isRemoved()
		{
			return isRemoved;
		}

		/**
		 * Marks the field and returns it, so the call can be chained onto addField.
		 */
		public Field removed()
		{
			isRemoved = true;
			return this;
		}

		@Override
		public boolean equals(Object object)
		{
			// Only name and type are compared, so fields differing just in isPublic or isInner
			// count as equal.
			return (this == null) ? true : (object instanceof Field  && name.equals(((Field)object).name) && type.equals(((Field)object).type));
		}
	}

	List<Field> fields = new ArrayList<>();

	public Field addField(String name, String type, boolean isPublic, boolean isInner)
	{
		final Field field = new Field(name, type, isPublic, isInner);
		fields.add(field);
		return field;
	}

	public List<Field> getFields()
	{
		// Callers get a copy of the list, but the Field objects in it are shared with this schema.
		return new ArrayList<>(fields);
	}

	@Override
	public boolean equals(Object object)
	{
		return (this == null) ? true : (object instanceof SerialSchema && Utils.equals(fields, ((SerialSchema)object).fields));
	}

	@Override
	public String toString()
	{
		return fields.stream()
				.map(field -> (field.name + ", " + field.type + ", " + field.isPublic + ", " + field.isInner + "\n"))
				.collect(Collectors.joining());
	}

	@Override
	public SerialSchema clone()
	{
		final SerialSchema serialSchema = (SerialSchema)super.clone();
		// A fresh list of cloned fields keeps the copy from sharing the list or its entries with
		// this schema.
		serialSchema.fields = new ArrayList<>();
		for (Field field : fields)
			serialSchema.fields.add((Field)field.clone());
		return serialSchema;
	}
}
