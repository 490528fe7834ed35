/*
 * Groups the method models registered under one path, keyed by HTTP method.
 */
package com.alvitra.sef.network.http.server.jaxrs.models;

import com.alvitra.sef.network.http.server.jaxrs.WsResourceException;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpMethod;

public class PathModel {
  private String path;
  private Map<HttpMethod, MethodModel> httpMethods = new HashMap<HttpMethod, MethodModel>();

  public void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void add(HttpMethod method, MethodModel methodModel) {
    // Each HTTP method maps to at most one method model per path; a second registration throws
    // instead of replacing the first.
    if (httpMethods.containsKey(method)) {
      throw new WsResourceException("Duplicate method '" + methodModel.getMethod() + "' for one http method '" + method + ".");
    }
    httpMethods.put(method, methodModel);
  }

  public MethodModel get(String httpMethod) {
    // HttpMethod.valueOf throws IllegalArgumentException for a name that is not an enum constant,
    // such as lowercase "get"; a valid verb with nothing registered returns null.
    return httpMethods.get(HttpMethod.valueOf(httpMethod));
  }
}
