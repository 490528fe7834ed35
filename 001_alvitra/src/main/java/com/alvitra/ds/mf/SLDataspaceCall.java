/*
 * Data object describing a call of a named method with parameters on a dataspace object that is
 * identified by a numeric id. It also stores a timeout, which has no getter here.
 */
package com.alvitra.ds.mf;

import com.alvitra.sdo.CloneableDataObject;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * SLDataspaceCall describes a method call with its parameters on an object
 * of the Dataspace.
 */
public final class SLDataspaceCall extends CloneableDataObject
{
  public static final String EVENT_ID = "e.sys.sl.DataspaceCall";
  /**
   * The no-argument constructor leaves id 0, a null method, null params and timeout 0.
   */
  protected long objectId = 0;
  protected String method = null;
  protected Object[] params = null;
  protected long timeout = 0;

  public SLDataspaceCall()
  {
  }

  public SLDataspaceCall(long objectId, String method, Object[] params)
  {
    // The three-argument form uses a timeout of 0.
    this(objectId, method, params, 0);
  }

  public SLDataspaceCall(long objectId, String method, Object[] params, long timeout)
  {
    this.objectId = objectId;
    this.method = method;
    // The params array is kept by reference, so later changes to it are seen by this call.
    this.params = params;
    this.timeout = timeout;
  }

  public long objectId()
  {
    return objectId;
  }

  public Object[] params()
  {
    return params;
  }

  public void setParams( Object[] params ){
    this.params = params;
  }

  public String method()
  {
    return method;
  }

  public String toString(){
    StringBuilder builder = new StringBuilder();
    builder.append("SLDataspaceCall[ObjectId: "+objectId+", "+method);
    // Parentheses appear only when params is non-null: id 7, method get, params {1,null} gives
    // "SLDataspaceCall[ObjectId: 7, get(1,null)]", while null params give
    // "SLDataspaceCall[ObjectId: 7, get]".
    if( params != null ){
      builder.append("(");
      builder.append( Arrays.asList(params).stream().map( o -> String.valueOf(o)).collect(Collectors.joining(",")));
      builder.append(")");
    }
    builder.append("]");
    return builder.toString();
  }
}
