package com.alvitra.ds.parser.statement;

import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData;
import com.alvitra.ds.types.Type;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import java.io.Writer;

/**
 * Helpers of the statements that list objects and export results.
 */
public final class StatementUtil {

    private StatementUtil() {}

    /**
     * Returns the value, or an empty string for null, for the listing rows.
     */
    public static String skipNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the name of a routine parameter mode: 1 IN, 2 INOUT, 4 OUT.
     */
    public static String parameterModeToString(byte mode) {

        switch (mode) {

            case 2 :
                return SQLQueryParameterMode.INOUT.name();

            case 4 :
                return SQLQueryParameterMode.OUT.name();

            default :
                return SQLQueryParameterMode.IN.name();
        }
    }

    /**
     * Returns the type names a system function argument accepts, separated by '|'.
     */
    public static String functionArgumentTypesToString(
            SQLFunctionsMetaData.SQLFunctionMetaData.Argument argument) {

        Type[]        types = argument.getTypes();
        StringBuilder sb    = new StringBuilder();

        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append('|');
            }

            sb.append(SQLFunctionsMetaData.SQLFunctionMetaData.getTypeName(types[i]));
        }

        return sb.toString();
    }

    /**
     * Writes a row set as a JSON array with one object per row, keyed by the column names.
     */
    public static class JSONRowSetSerializer {

        private final RowSet rowSet;

        public JSONRowSetSerializer(RowSet rowSet) {
            this.rowSet = rowSet;
        }

        public void serialize(Writer writer) throws Exception {

            RowMetaData   meta      = rowSet.getMeta();
            int           count     = meta.getColumnCount();
            JsonGenerator generator = new JsonFactory().createGenerator(writer);

            generator.useDefaultPrettyPrinter();
            generator.writeStartArray();
            rowSet.beforeFirst();

            while (rowSet.next()) {
                Object[] data = rowSet.getCurrentRow().getRawData();

                generator.writeStartObject();

                for (int i = 0; i < count; i++) {
                    generator.writeFieldName(meta.getColumnName(i + 1));
                    writeValue(generator, data[i]);
                }

                generator.writeEndObject();
            }

            generator.writeEndArray();
            generator.flush();
        }

        private static void writeValue(JsonGenerator generator, Object value) throws Exception {

            if (value == null) {
                generator.writeNull();
            } else if (value instanceof Boolean) {
                generator.writeBoolean((Boolean) value);
            } else if (value instanceof Number) {
                generator.writeNumber(value.toString());
            } else {
                generator.writeString(value.toString());
            }
        }
    }

    /**
     * Writes a row set as an XML document: a rowset element holding one row element per row,
     * with one element per column named after the column; null values are left out.
     */
    public static class XMLRowSetSerializer {

        private final RowSet rowSet;

        public XMLRowSetSerializer(RowSet rowSet) {
            this.rowSet = rowSet;
        }

        public void serialize(Writer writer) throws Exception {

            RowMetaData    meta  = rowSet.getMeta();
            int            count = meta.getColumnCount();
            XMLStreamWriter xml  = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);

            xml.writeStartDocument();
            xml.writeStartElement("rowset");
            rowSet.beforeFirst();

            while (rowSet.next()) {
                Object[] data = rowSet.getCurrentRow().getRawData();

                xml.writeStartElement("row");

                for (int i = 0; i < count; i++) {
                    if (data[i] == null) {
                        continue;
                    }

                    xml.writeStartElement(meta.getColumnName(i + 1));
                    xml.writeCharacters(data[i].toString());
                    xml.writeEndElement();
                }

                xml.writeEndElement();
            }

            xml.writeEndElement();
            xml.writeEndDocument();
            xml.flush();
        }
    }
}
