/*
 * Parses HTML with Jsoup and turns the first table into rows keyed by camel-cased header names,
 * then passes those rows to JSON serialization or to a RowSet. Both toJSON and toRowSet go through
 * tableToResultList. That method reads the header row, decides which columns to emit, and converts
 * each cell's text through convertValue into an Integer, a BigDecimal, the raw string or null.
 * Only the TABLE type is handled; any other type raises UtilitiesException. The Jsoup document is
 * built once in the constructor and shared by every selection and conversion call.
 */
package com.alvitra.lib.utils.html;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonCustomization;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLDocument {

  /**
   * Passed with each header text to StringUtils.toCamelCase when building column keys, so column
   * names given in matches mode must be written in that same normalized form to be found.
   */
  private static final char[] ELEMENT_INVALID_SYMBOLS = new char[] { '?', '*', '#', '<', '>', '@', '[', ']', '{', '}', '|', '(', ')', '&', '!', '^', '%', '\"', '/', '\\', '~', '+', '=', '`', ';', ',', ':', '.', ' ' };

  private Document document;

  /**
   * With fragment true the input is treated as body content and placed inside a generated
   * html/body shell; otherwise it is parsed as a full document.
   */
  public HTMLDocument(String html, boolean fragment) {
    document = fragment ? Jsoup.parseBodyFragment(html) : Jsoup.parse(html);
  }

  public HTMLDocument(String html) {
    this(html, false);
  }

  public Document toDocument() {
    return document;
  }

  public Element selectFirst(String selector) {
    return document.select(selector).first();
  }

  public Elements select(String selector) {
    return document.select(selector);
  }

  /**
   * The result is a JSON array of row objects, or, when topElement is non-null, an object whose
   * single key holds that array; for example topElement "rows" gives {"rows":[...]}.
   */
  public String toJSON(HTMLType htmlType, boolean nullable, String topElement, boolean prettyPrint, List<String> columnNames, boolean matches) throws UtilitiesException, SerializerException {
    if (HTMLType.TABLE.equals(htmlType)) {
      List<Map<String, Object>> resultList = tableToResultList(nullable, columnNames, matches);
      Object objectToSerialize = resultList;
      if (topElement != null) {
        Map<String, Object> pre = new HashMap<>();
        pre.put(topElement, resultList);
        objectToSerialize = pre;
      }
      return getJsonSerializer(prettyPrint).serialize(objectToSerialize);
    } else {
      throw new UtilitiesException("HTML Type is not supported yet");
    }
  }

  /**
   * Columns come from the key order of the first row. This lines up with every row's values()
   * because each row is a LinkedHashMap filled in the same column order. Returns null rather than
   * an empty RowSet when the table has no data rows.
   */
  public RowSet toRowSet(HTMLType htmlType, boolean nullable, List<String> columnNames, boolean matches) throws Exception {
    if (HTMLType.TABLE.equals(htmlType)) {
      List<Map<String, Object>> resultList = tableToResultList(nullable, columnNames, matches);
      if (resultList.isEmpty()) {
        return null;
      }
      RowMetaData metaData = new RowMetaData();
      for (String column : resultList.get(0).keySet()) {
        AbstractDSLOperation.addColumn(metaData, column);
      }
      RowSet rs = new RowSet(metaData);
      for (Map<String, Object> row : resultList) {
        rs.addToRowSet(row.values().toArray());
      }
      return rs;
    } else {
      throw new UtilitiesException("HTML Type is not supported yet");
    }
  }

  /**
   * Empty text becomes null only when nullable; otherwise "" fails the numeric test and is
   * returned as "". Whitespace, commas and the bracket-like characters are stripped only for the
   * numeric test, so a non-numeric value comes back unchanged with those characters kept.
   */
  private static Object convertValue(String value, boolean nullable) {
    if (value.isEmpty() && nullable) {
      return null;
    }
    String cleanedValue = value.replaceAll("[\\s,\\^\\&\\(\\)\\/\\{\\}\\[\\]]", "");
    Object result = value;
    if (isNumeric(cleanedValue)) {
      BigDecimal bdValue = NumberUtils.createBigDecimal(cleanedValue);
      // Integer is chosen only when the BigDecimal equals its int value, scale included. "1,234"
      // gives Integer 1234; "12.50" stays BigDecimal 12.50; "5.0" stays BigDecimal because its
      // scale 1 differs from scale 0; "3000000000" overflows intValue, compares unequal and stays
      // BigDecimal.
      int intValue = bdValue.intValue();
      if (bdValue.equals(new BigDecimal(intValue))) {
        result = intValue;
      } else {
        result = bdValue;
      }
    }
    return result;
  }

  /**
   * Double.parseDouble serves only as a test; the parsed double is thrown away and convertValue
   * rebuilds the number from the same string as a BigDecimal.
   */
  private static boolean isNumeric(String strNum) {
    if (strNum == null) {
      return false;
    }
    try {
      Double.parseDouble(strNum);
    } catch (NumberFormatException nfe) {
      return false;
    }
    return true;
  }

  /**
   * Only the first table is read; its first tr is the header, and its normalized th texts form
   * tableHeaderFields. Without matches, either all header columns are kept or columnNames must
   * have exactly as many entries as the header. With matches, columnNames must be a non-empty
   * subset of the header names and sets which columns appear and in what order.
   */
  private List<Map<String, Object>> tableToResultList(boolean nullable, List<String> columnNames, boolean matches) throws UtilitiesException {
    Element table = document.select("table").first();
    Iterator<Element> rowElementsIter = table.select("tr").iterator();
    Elements headerElements = rowElementsIter.next().select("th");
    List<String> tableHeaderFields = headerColumns(headerElements);
    List<String> currentHeaderFields;
    if (!matches) {
      if (columnNames == null) {
        currentHeaderFields = tableHeaderFields;
      } else {
        if (tableHeaderFields.size() != columnNames.size()) {
          throw new UtilitiesException("Invalid tuple count. Specified " + columnNames.size() + " columns but " + tableHeaderFields.size() + " columns detected.  HTML column names " + tableHeaderFields);
        }
        currentHeaderFields = columnNames;
      }
    } else {
      if (columnNames == null || columnNames.isEmpty()) {
        throw new UtilitiesException("Column names must be specified.");
      }
      for (String column : columnNames) {
        if (!tableHeaderFields.contains(column)) {
          throw new UtilitiesException("Column '" + column + "' does not exist. HTML column names " + tableHeaderFields);
        }
      }
      currentHeaderFields = columnNames;
    }
    List<Map<String, Object>> resultList = new ArrayList<>();
    while (rowElementsIter.hasNext()) {
      Element rowElement = rowElementsIter.next();
      Map<String, Object> rowObject = new LinkedHashMap<>();
      Elements fieldElements = rowElement.select("td");
      int fieldElementsSize = fieldElements.size();
      for (String field : currentHeaderFields) {
        if (field != null) {
          String value;
          // Each cell is found by the position of its column name in tableHeaderFields. A header
          // name that appears twice therefore always reads the first matching cell and shares one
          // map key. Rows with fewer td cells than that position get an empty value, and null
          // column names are skipped.
          if (tableHeaderFields.indexOf(field) < fieldElementsSize) {
            value = fieldElements.get(tableHeaderFields.indexOf(field)).text();
          } else {
            value = "";
          }
          rowObject.put(field, convertValue(value, nullable));
        }
      }
      resultList.add(rowObject);
    }
    return resultList;
  }

  private static List<String> headerColumns(Elements headerElements) {
    List<String> headerFields = new ArrayList<>();
    for (Element headerElement : headerElements) {
      headerFields.add(normalizeHeaderField(headerElement.text()));
    }
    return headerFields;
  }

  private static String normalizeHeaderField(String value) {
    return StringUtils.toCamelCase(value, true, ELEMENT_INVALID_SYMBOLS);
  }

  /**
   * Builds a customization with level "none", a null notation and the given pretty-print flag, and
   * obtains the serializer through HTTPUtils for the context returned by
   * DataspaceStore.getContext(); this lookup happens on every toJSON call.
   */
  private static JSONSerializer getJsonSerializer(final boolean prettyPrint) {
    String jsonNotationLevel = "none";
    JsonCustomization.Builder builder = JsonCustomization.builder().fromMap(Collections.<String, Object> singletonMap("level", jsonNotationLevel != null ? jsonNotationLevel.replace('+', ',') : null)).setNotation(null).setPrettyPrint(prettyPrint);
    return HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext(), builder.build());
  }
}
