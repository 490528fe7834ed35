package com.alvitra.sdo.sql;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.DataEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A utility class to handle query parameter mapping data.
 *  
 */
public class QueryParameterMappingTable {
  
  /**
   * QueryParameterMappingTable Constructor.
   */
  public QueryParameterMappingTable() {
    super();
  }

  /**
   * QueryParameterMappingTable Constructor.
   * @param input the mapping table in name:type#value form, separated by commas.
   */
  public QueryParameterMappingTable(String input) {
    parse(input);
  }

  /**
   * Parse the mapping table.
   * @param table the mapping table text.
   */
  private void parse(String table) {
    // Entries are split on commas, so a value cannot itself contain a comma.
    StringTokenizer paramTokens = new StringTokenizer(table, ",");
    
    // while there are still parameters.
    while (paramTokens.hasMoreTokens()) {
      String token1 = paramTokens.nextToken(); 
      int ind1 = token1.indexOf(NAME_TYPE_DELIMITER);
      // format name:value 
      if (ind1!=-1) {
        String name = token1.substring(0, ind1);
        String parameterValue = token1.substring(ind1+1);
        if (parameterValue.equals(QueryParameterMappingType.NULL_VALUE.toString())){
          // A NULL entry keeps an empty string as its value so the three lists stay the same
          // length.
          addParameter(name, "", QueryParameterMappingType.NULL_VALUE);
        }
        else {
          // value contains type# parse the rest of the token
          int ind2 = parameterValue.indexOf(TYPE_VALUE_DELIMITER);
          if (ind2!=-1) {
            String parameterType = parameterValue.substring(0, ind2);
            parameterValue = parameterValue.substring(ind2+1);
            if (parameterType.equals(QueryParameterMappingType.STATIC.toString())) {
              addParameter(name, parameterValue, QueryParameterMappingType.STATIC);
            }
            else if (parameterType.equals(QueryParameterMappingType.GLOBAL_VARIABLE.toString())) {
              addParameter(name, parameterValue, QueryParameterMappingType.GLOBAL_VARIABLE);
            }
            else if (parameterType.equals(QueryParameterMappingType.EVENT_PROPERTY.toString())) {
              addParameter(name, parameterValue, QueryParameterMappingType.EVENT_PROPERTY);
            }
          }        
        }              
      }           
    }
  }
  
  /**
   * Add a parameter mapping.
   * @param name the parameter name.
   * @param value the parameter value.
   * @param type the parameter mapping type.
   */
  public void addParameter(String name, String value, QueryParameterMappingType type) {
    // The three lists are parallel and must stay the same length; a duplicate name is added again,
    // but lookup returns only the first entry.
    paramNames.add(name);
    paramValues.add(value);
    paramTypes.add(type);
  }
  
  /**
   * Lookup the parameter value by parameter name.
   * @param name parameter name.
   * @param data the data object. Used for event property mapping.
   * @return the parameter mapping value.
   */
  public String getParameterValue(String name, DataEvent data) {
    String value=null;
    int ind = lookup(name);
    
    if (ind != -1) {
      QueryParameterMappingType type = paramTypes.get(ind);
      switch (type) {
        case GLOBAL_VARIABLE:
          // check and qualify the variable
          if (RuntimeContext.getInstance().getEnvironment().get(paramValues.get(ind))!=null) {
            value = (String)RuntimeContext.getInstance().getEnvironment().get(paramValues.get(ind));
          }
          break;
        case STATIC:
          value = paramValues.get(ind);
          break;
        case EVENT_PROPERTY:
          String propertyName = paramValues.get(ind);
          // read the property from the event. 
          try {
            if (propertyName!=null) {
              // A null event throws NullPointerException, which this catch does not handle.
              value = (String)data.getEventObjectProperty(propertyName);
            }
          }
          catch (SDOException error) {
            // property not available, the value stays null
          }
          break;
        case NULL_VALUE:
          value=null;
          break;
      }
    }
    // Null is returned for unknown names, missing variables, missing properties and NULL mappings
    // alike.
    return value;
  }
  
  /**
   * Look up the parameter name in the parameter table.
   * @param name parameter name.
   * @return the index of the parameter or -1 if not found.
   */
  private int lookup(String name) {
    for (int i=0; i<paramNames.size(); i++) {
      String lookupName = paramNames.get(i);
      if (lookupName.equals(name)) {
        return i;
      }
    }
    // return if not found
    return -1;
  }
  
  /**
   * Convert to a well-formatted string.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    for (int i=0; i<paramNames.size(); i++) {
      String name = paramNames.get(i);
      buffer.append(name).append(NAME_TYPE_DELIMITER);
      QueryParameterMappingType type = paramTypes.get(i);
      if (type == QueryParameterMappingType.NULL_VALUE) {
        buffer.append(QueryParameterMappingType.NULL_VALUE.toString());
      }
      else {
        buffer.append(type.toString()).append(TYPE_VALUE_DELIMITER).append(paramValues.get(i));
      }
      buffer.append(",");
    }
    // Removes the trailing comma, so the output can be parsed again by the constructor.
    if (buffer.length() > 0) {
      buffer.deleteCharAt(buffer.length()-1);
    }
    return buffer.toString();  
  }
  
  /**
   * Return the list of parameter names.
   * @return the list of parameter names.
   */
  public List<String> getParameterNames(){
    // The live internal list is returned, so changes made by the caller bypass addParameter and
    // break the lists' alignment.
    return paramNames;
  }
  
  private ArrayList<String> paramNames = new ArrayList<String>();
  private ArrayList<String> paramValues = new ArrayList<String>();
  private ArrayList<QueryParameterMappingType> paramTypes = new ArrayList<QueryParameterMappingType>();
  private static final String TYPE_VALUE_DELIMITER = "#";
  private static final String NAME_TYPE_DELIMITER = ":";
}
