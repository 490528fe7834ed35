/*
 * Model of a resource class: its injection model and base path, which MethodModel prefixes to each
 * method path; its media types are the defaults for methods that declare none.
 */
package com.alvitra.sef.network.http.server.jaxrs.models;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionClassModel;

public class ResourceModel extends AbstarctResourceMethodModel{
  private InjectionClassModel injectionClassModel;
  private String path;

  public InjectionClassModel getInjectionClassModel() {
    return injectionClassModel;
  }

  public void setInjectionClassModel(InjectionClassModel injectionClassModel) {
    this.injectionClassModel = injectionClassModel;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
