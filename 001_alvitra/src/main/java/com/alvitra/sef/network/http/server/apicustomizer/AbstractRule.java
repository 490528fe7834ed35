/*
 * Base type for every API customization rule. It holds the request and response settings shared by
 * all rule kinds as plain properties. Each rule is identified by its HTTP method and external URI,
 * and that identity is what removal and import use to replace an earlier rule. Subclasses supply
 * createWrapper.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.sdo.CloneableDataObject;

public abstract class AbstractRule extends CloneableDataObject {
  private String externalURI;
  private String requestHintJSON;
  private String responseHintJSON;
  private String requestHintXML;
  private String responseHintXML;
  private String httpMethod;
  /**
   * The return and error codes default to 0 when never set.
   */
  private int returnCode;
  private int errorCode;
  private String requestFormat;
  private String responseFormat;
  private String responseMimeType;
  private boolean suppressJSONType;

  public String getExternalURI() {
    return externalURI;
  }

  public void setExternalURI(String externalURI) {
    this.externalURI = externalURI;
  }

  public String getRequestHintJSON() {
    return requestHintJSON;
  }

  public void setRequestHintJSON(String requestHintJSON) {
    this.requestHintJSON = requestHintJSON;
  }

  public String getResponseHintJSON() {
    return responseHintJSON;
  }

  public void setResponseHintJSON(String responseHintJSON) {
    this.responseHintJSON = responseHintJSON;
  }

  public String getRequestHintXML() {
    return requestHintXML;
  }

  public void setRequestHintXML(String requestHintXML) {
    this.requestHintXML = requestHintXML;
  }

  public String getResponseHintXML() {
    return responseHintXML;
  }

  public void setResponseHintXML(String responseHintXML) {
    this.responseHintXML = responseHintXML;
  }

  public String getHttpMethod() {
    return httpMethod;
  }

  public void setHttpMethod(String httpMethod) {
    this.httpMethod = httpMethod;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public void setReturnCode(int returnCode) {
    this.returnCode = returnCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public boolean isSuppressJSONType() {
    return suppressJSONType;
  }

  public void setSuppressJSONType(boolean suppressJSONType) {
    this.suppressJSONType = suppressJSONType;
  }

  public String getRequestFormat() {
    return requestFormat;
  }

  public void setRequestFormat(String requestFormat) {
    this.requestFormat = requestFormat;
  }

  public String getResponseFormat() {
    return responseFormat;
  }

  public void setResponseMimeType(String responseMimeType) {
    this.responseMimeType = responseMimeType;
  }

  public String getResponseMimeType() {
    return responseMimeType;
  }

  public void setResponseFormat(String responseFormat) {
    this.responseFormat = responseFormat;
  }

  /**
   * Each subclass builds its own wrapper for the rule. Failures are reported as
   * APICustomizerException.
   */
  public abstract AbstractRuleWrapper createWrapper() throws APICustomizerException;

  @Override
  public String toString() {
    // Example: method GET, URI /orders on a ServiceRule gives "GET '/orders' (ServiceRule)".
    return getHttpMethod() + " '" + getExternalURI() + "' (" + this.getClass().getSimpleName() + ")";
  }

  public String getRuleId() {
    // Example: "GET-/orders". Unset parts appear as "null", giving for instance "null-/orders".
    // Two rules with the same method and URI share an id, so removeRuleById and importFromJson
    // treat the later rule as a replacement for the earlier one.
    return getHttpMethod() + "-" + getExternalURI();
  }
}
