/*
 * Builds an HTML table documenting data-object fields, one row per field, with eleven columns set
 * up by the constructor. addField(DataField) fills a row from the field's metadata and escapes
 * domain, range and default values through the field's own type. It leaves the Type cell to
 * getTypeToken, which recurses through list and map element fields down to the (DataField, Type)
 * overload. addField(String, java.lang.reflect.Type) adds a row holding only a name and a type,
 * rendered from reflection types by a private overload that consults the runtime semantic type
 * cache. Row and SQL errors are logged and not rethrown.
 */
package com.alvitra.runtime.mf.operation.edl.doc;

import com.alvitra.Trace;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.runtime.mf.operation.edl.EnumDataField;
import com.alvitra.runtime.mf.operation.edl.ListDataField;
import com.alvitra.runtime.mf.operation.edl.MapDataField;
import com.alvitra.runtime.mf.operation.edl.SimpleDataField;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.evtrigger.function.types.AbstractObjectType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.network.http.server.html.ComplexToken;
import com.alvitra.sef.network.http.server.html.ExtendedRowMetaData;
import com.alvitra.sef.network.http.server.html.ExtendedRowMetaData.Align;
import com.alvitra.sef.network.http.server.html.SemanticTypeHtml;
import com.alvitra.sef.network.http.server.html.SemanticTypeLink;
import com.alvitra.sef.network.http.server.html.TextToken;
import com.alvitra.sef.network.http.server.html.Token;

import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SdoFieldsHtmlTable extends AbstractSdoFieldsHtmlTable {
	/**
	 * These strings are both the column headings and the keys passed to setColumn. Column order
	 * comes from the constructor, not from this list, so Default Value appears before Type.
	 */
	private static String COLUMN_ELEMENT = "Element";
	private static String COLUMN_TYPE = "Type";
	private static String COLUMN_DEFAULT_VALUE = "Default Value";
	private static String COLUMN_NOT_NULL = "Not null";
	private static String COLUMN_LENGTH = "Length";
	private static String COLUMN_RANGE = "Range";
	private static String COLUMN_DOMAIN = "Domain";
	private static String COLUMN_MATCHES = "Matches";
	private static String COLUMN_ENUM = "Enum";
	private static String COLUMN_OFFSET = "Offset";
	private static String COLUMN_DESCRIPTION = "Description";

	public SdoFieldsHtmlTable() {
		ExtendedRowMetaData meta = new ExtendedRowMetaData();
		meta.addColumn(COLUMN_ELEMENT, Align.LEFT);
		meta.addColumn(COLUMN_DEFAULT_VALUE, Align.LEFT);
		meta.addColumn(COLUMN_TYPE, Align.LEFT);
		meta.addColumn(COLUMN_NOT_NULL, Align.CENTER);
		meta.addColumn(COLUMN_LENGTH, Align.RIGHT);
		meta.addColumn(COLUMN_RANGE, Align.LEFT);
		meta.addColumn(COLUMN_DOMAIN, Align.LEFT);
		meta.addColumn(COLUMN_MATCHES, Align.LEFT);
		meta.addColumn(COLUMN_ENUM, Align.LEFT);
		meta.addColumn(COLUMN_OFFSET, Align.LEFT);
		meta.addColumn(COLUMN_DESCRIPTION, Align.LEFT);
		// Both addField methods write into the inherited table, so it must be assigned here before
		// any row is added.
		table = new RowSet(meta);
	}

	@Override
	public void addField(DataField dataField) {
		try {
			Row row = table.newRow();
			row.setColumn(COLUMN_ELEMENT, dataField.getName());
			row.setColumn(COLUMN_NOT_NULL, Boolean.valueOf(dataField.isNotNull()));
			row.setColumn(COLUMN_LENGTH, dataField.getLength());
			row.setColumn(COLUMN_MATCHES, dataField.getRegexp());
			row.setColumn(COLUMN_DESCRIPTION, dataField.getDescription());
			// A named domain wins over inline domain values, so only one of the two is ever shown.
			if (dataField.getDomainName() != null) {
				row.setColumn(COLUMN_DOMAIN, dataField.getDomainName());
			} else if (dataField.getDomainValues() != null) {
				List<String> values = new ArrayList<>();
				for (String value : dataField.getDomainValues()) {
					values.add(dataField.getType().escapeValue(value));
				}
				row.setColumn(COLUMN_DOMAIN, values);
			}

			// Ranges follow the same precedence. Each inline entry becomes "low - high", built
			// from the escaped key and the escaped value.
			if (dataField.getRangeName() != null) {
				row.setColumn(COLUMN_RANGE, dataField.getRangeName());
			} else if (dataField.getRangeValues() != null) {
				List<String> values = new ArrayList<>();
				for (Map.Entry<String, String> entry : dataField.getRangeValues()) {
					values.add(dataField.getType().escapeValue(entry.getKey()) + " - " +
							dataField.getType().escapeValue(entry.getValue()));
				}
				row.setColumn(COLUMN_RANGE, values);
			}
			if (dataField.getEnumName() != null) {
				row.setColumn(COLUMN_ENUM, new SemanticTypeLink(dataField.getEnumName()));
			}
			// The offset cell is filled only when a begin offset exists, and shows it as
			// "begin-end", for example 0 and 8 give "0-8".
			if (dataField.getBeginOffset() != null) {
				row.setColumn(COLUMN_OFFSET, dataField.getBeginOffset() + "-" + dataField.getEndOffset());
			}
			// Only these four field kinds get a Type and a Default Value cell. Any other DataField
			// subclass leaves both empty.
			if (dataField instanceof SimpleDataField) {
				row.setColumn(COLUMN_TYPE, getTypeToken(dataField));
				row.setColumn(COLUMN_DEFAULT_VALUE, dataField.getType().escapeValue(
						((SimpleDataField) dataField).getDefaultValue()));
			} else if (dataField instanceof EnumDataField) {
				row.setColumn(COLUMN_TYPE, getTypeToken(dataField));
				row.setColumn(COLUMN_DEFAULT_VALUE, dataField.getType().escapeValue(
						((EnumDataField) dataField).getDefaultValue()));
			} else if (dataField instanceof ListDataField) {
				row.setColumn(COLUMN_TYPE, getTypeToken(dataField));
				ListDataField listDataField = (ListDataField) dataField;
				// Explicit defaults win. With none, an array is described as null-filled and a
				// plain list as empty.
				if (listDataField.getDefaultValues() != null && listDataField.getDefaultValues().size() > 0) {
					List<String> values = new ArrayList<>();
					for (String value : listDataField.getDefaultValues()) {
						values.add(listDataField.getType().escapeValue(value));
					}
					row.setColumn(COLUMN_DEFAULT_VALUE, values);
				} else if (listDataField.isArray()) {
					row.setColumn(COLUMN_DEFAULT_VALUE, "Null filled array");
				} else {
					row.setColumn(COLUMN_DEFAULT_VALUE, "Empty List");
				}
			} else if (dataField instanceof MapDataField) {
				row.setColumn(COLUMN_TYPE, getTypeToken(dataField));
				row.setColumn(COLUMN_DEFAULT_VALUE, "Empty Map");
			}
			// The row joins the table only after every column is set, so an exception above leaves
			// the row out.
			table.addToRowSet(row);
		} catch (RowException exception) {
			Trace.logException(this, exception, false);
		} catch (SQLException exception) {
			Trace.logException(this, exception, false);
		}
	}

	/**
	 * Object types become a link to their semantic type. Other types show their name plus
	 * precision and scale, for example precision 10 and scale 2 give "name(10,2)". A scale without
	 * a precision is not shown, and a null dataField, as used for map keys, skips both.
	 */
	protected Token getTypeToken(DataField dataField, Type<?> fieldType) {
		if (fieldType instanceof AbstractObjectType) {
			return new SemanticTypeLink(((AbstractObjectType) fieldType).getSemanticTypeName());
		}
		String typeToken = fieldType.getName();
		if (dataField != null) {
			if (dataField.getPrecision() != null) {
				typeToken += "(" + dataField.getPrecision();
				if (dataField.getScale() != null) {
					typeToken += "," + dataField.getScale();
				}
				typeToken += ")";
			}
		}
		return new TextToken(typeToken);
	}

	protected Token getTypeToken(DataField dataField) {
		// Arrays render as the element's token followed by "[]". Lists render as "list(element
		// alias X, flags)", where the alias and each flag appear only when set.
		if (dataField instanceof ListDataField) {
			ListDataField listDataField = (ListDataField) dataField;
			if (listDataField.isArray()) {
				return new ComplexToken().append(getTypeToken(listDataField.getElementDataField())).append("[]");
			}
			ComplexToken fieldType = new ComplexToken().append("list(")
					.append(getTypeToken(listDataField.getElementDataField()));
			if (listDataField.getEntryTypeName() != null && listDataField.getEntryTypeName().length() > 0) {
				fieldType.append(" alias ").append(listDataField.getEntryTypeName());
			}
			if (listDataField.isImplicit()) {
				fieldType.append(", ").append("xml-implicit-collection");
			}
			if (listDataField.isSuppressGenericType()) {
				fieldType.append(", ").append("json-suppress-generic-type");
			}
			fieldType.append(")");
			return fieldType;
		} else if (dataField instanceof MapDataField) {
			MapDataField mapDataField = (MapDataField) dataField;
			ComplexToken token = null;
			// Without an entry type name the map renders as "map(key,value)". With one, it renders
			// as "map(EntryLink(key keyName,value valueName)". In both cases the key token comes
			// from the map field's own type, with no precision, and the value token comes from
			// recursing into the value field.
			if (mapDataField.getEntryTypeName() == null) {
				token = new ComplexToken().append("map(")
						.append(getTypeToken(null, mapDataField.getType()))
						.append(",")
						.append(getTypeToken(mapDataField.getValueField()));
			} else {
				token = new ComplexToken().append("map(")
						.append(new SemanticTypeLink(mapDataField.getEntryTypeName()))
						.append("(").append(getTypeToken(null, mapDataField.getType()))
						.append(" ").append(mapDataField.getKeyName()).append(",")
						.append(getTypeToken(mapDataField.getValueField()))
						.append(" ").append(mapDataField.getValueName()).append(")");
			}

			if (mapDataField.isImplicit()) {
				token.append(", ").append("xml-implicit-collection");
			}
			if (mapDataField.isSuppressGenericType()) {
				token.append(", ").append("json-suppress-generic-type");
			}
			// This closes the opening "map(" after any flags have been appended.
			token.append(")");
			return token;
		} else {
			// Scalar fields pass themselves along, so their precision and scale are shown.
			return getTypeToken(dataField, dataField.getType());
		}
	}

	public void addField(String name, java.lang.reflect.Type type) {
		// newRow runs outside the try, so a failure there reaches the caller instead of being
		// logged.
		Row row = table.newRow();
		// Any exception, not only row or SQL errors, is logged here.
		try {
			row.setColumn(COLUMN_ELEMENT, name);
			row.setColumn(COLUMN_TYPE, getTypeToken(type));
			table.addToRowSet(row);
		} catch (Exception exception) {
			Trace.logException(this, exception, false);
		}
	}

	private Token getTypeToken(java.lang.reflect.Type type) {
		// The default is the type's toString. It stays in place for type variables, wildcards and
		// parameterized types that are neither List nor Map.
		Token typeToken = new TextToken(type.toString());
		if (type instanceof Class<?>) {
			Class<?> clazz = (Class<?>) type;
			if (clazz.isArray()) {
				typeToken = new ComplexToken().append(getTypeToken(clazz.getComponentType())).append("[]");
			} else if (clazz.isPrimitive()) {
				typeToken = new TextToken(clazz.getSimpleName());
			} else {
				// A class known to the semantic type cache becomes a link to that type. Otherwise
				// it shows its full name plus xml and json preview links.
				SemanticType semanticType = RuntimeContext.getInstance()
						.getSemanticTypeCache().lookupSemanticClass(clazz.getName());
				if (semanticType != null) {
					typeToken = new SemanticTypeLink(semanticType.getTypeName());
				} else {
					typeToken = new ComplexToken()
							.append(clazz.getName()).append(" ")
							.append(new SemanticTypeHtml.SemanticTypePreviewLink(clazz.getName(),
									"xml", "xml"))
							.append(" ")
							.append(new SemanticTypeHtml.SemanticTypePreviewLink(clazz.getName(),
									"json", "json"));
				}
			}
		} else if (type instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) type;
			if (parameterizedType.getRawType() instanceof Class<?>) {
				Class<?> clazz = (Class<?>) parameterizedType.getRawType();
				// The type arguments are rendered recursively, so a List<Map<String, Foo>> renders
				// as "list(map(java.lang.String ..., Foo-token))".
				if (List.class.isAssignableFrom(clazz)) {
					typeToken = new ComplexToken().append("list(")
							.append(getTypeToken(parameterizedType.getActualTypeArguments()[0]))
							.append(")");
				} else if (Map.class.isAssignableFrom(clazz)) {
					typeToken = new ComplexToken().append("map(")
							.append(getTypeToken(parameterizedType.getActualTypeArguments()[0]))
							.append(", ")
							.append(getTypeToken(parameterizedType.getActualTypeArguments()[1]))
							.append(")");
				}
			}
		}
		return typeToken;
	}
}
