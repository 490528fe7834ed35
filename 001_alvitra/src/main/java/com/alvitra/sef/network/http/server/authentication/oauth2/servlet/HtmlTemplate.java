/*
 * Splits an HTML text into literal pieces and empty slots at quoted placeholders of the form
 * "{name}". Per-use builders then fill those slots with HTML-encoded values and write the result
 * to a string or a servlet stream. The call order is fixed: setTemplateFields, then compile, then
 * createBuilder. compile reads the field list, and each builder copies the compiled parts, so a
 * builder made before compile has nothing to emit.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.servlet;

import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;

/**
 * Html template class for fields substitution with HTML encoding of field values.
 */
public class HtmlTemplate {

  private String content;
  private List<String> templateFieldNames;
  
  /**
   * Holds literal text and field slots alternately, in document order; a field's slot holds the
   * empty string until a builder replaces it.
   */
  private List<String> parts = new ArrayList<String>(); 
  private Map<String, Integer> fieldPartIndexes = new HashMap<String, Integer>();

  public HtmlTemplate(String content) {
    this.content = content;
  }
  
  public void setTemplateFields(String ... templateFieldNames) {
    this.templateFieldNames = Arrays.asList(templateFieldNames);
  }
  
  public void compile() {
    // Keyed by offset, so the TreeMap yields fields in the order they appear in the content,
    // whatever order they were declared in.
    TreeMap<Integer, String> offsets = new TreeMap<Integer, String>();
    for (String fieldName : this.templateFieldNames) {
      int index = this.content.indexOf("\"{" + fieldName + "}\"");
      if (index == -1)
        throw new IllegalArgumentException("Template field '" + fieldName + "' not found in template.");
      // Only the first quoted occurrence of each field counts; the key skips the opening quote so
      // it points at the brace, and both quotes stay in the literal parts.
      offsets.put(index + 1, fieldName);
    }
    
    Map.Entry<Integer, String> lastEntry = null;
    for (Map.Entry<Integer, String> entry : offsets.entrySet()) {
      int beginOffset = 0;
      if (lastEntry != null) {
        // Skips the previous "{name}", which is the name plus two braces: for {state} at offset
        // 40, the next literal starts at 47, the closing quote.
        beginOffset = lastEntry.getKey() + lastEntry.getValue().length() + 2;
      }
      this.parts.add(this.content.substring(beginOffset, entry.getKey()));
      this.parts.add("");
      this.fieldPartIndexes.put(entry.getValue(), this.parts.size() - 1);
      lastEntry = entry;
    }
    if (lastEntry != null) {
      this.parts.add(this.content.substring(lastEntry.getKey() + lastEntry.getValue().length() + 2));
    }
  }
  
  public Builder createBuilder() {
    return new Builder();
  }
  
  public class Builder {
    private ArrayList<String> partsCopy;
    
    public Builder() {
      // Each builder works on its own copy, so values set for one output never reach another
      // output or the compiled parts.
      this.partsCopy = new ArrayList<String>(parts);
    }
    
    public void setFieldValue(String name, String value) {
      Integer fieldPartIndex = fieldPartIndexes.get(name);
      if (fieldPartIndex == null)
        throw new IllegalArgumentException("Unknown field name '" + name + "'.");
      if (value == null)
        value = "";
      // Every value, including the empty string used for null, is HTML-encoded before it replaces
      // the slot.
      value = HTTPUtils.htmlEncode(value, true);
      this.partsCopy.set(fieldPartIndex, value);
    }
    
    public String build() throws IOException {
      StringBuilder builder = new StringBuilder();
      build(builder);
      return builder.toString();
    }
    
    public StringBuilder build(StringBuilder builder) throws IOException {
      for (String part : this.partsCopy)
        builder.append(part);
      return builder;
    }
    
    public void build(ServletOutputStream output) throws IOException {
      for (String part : this.partsCopy)
        output.print(part);
    }
  }
}
