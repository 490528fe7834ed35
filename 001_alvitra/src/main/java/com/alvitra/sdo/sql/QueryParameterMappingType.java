package com.alvitra.sdo.sql;

/**
 * Represents the source a query parameter value is mapped to: an event property, a global variable, a static value or NULL.
 */
public enum QueryParameterMappingType {
  /** 
   * Denotes that the query value is mapped to event value 
   */
  EVENT_PROPERTY, 
  /** 
   * Denotes that the query value is mapped to global variable value 
   */
  GLOBAL_VARIABLE,
  /**
   * Denotes that the query value is mapped to a static and fixed value.
   */
  STATIC, 
  /**
   * Denotes that the query value is mapped to NULL.
   */
  NULL_VALUE;
}
