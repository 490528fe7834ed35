/*
 * Holds the consumed and produced media types and the name-binding models that resource-level and
 * method-level models share; subclasses add their own path and target data.
 */
package com.alvitra.sef.network.http.server.jaxrs.models;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

public abstract class AbstarctResourceMethodModel {
  protected List<MediaType> consumes;
  protected List<MediaType> produces;
  /**
   * Starts as an empty list, so bindings can be added with no setter call first, and the getter
   * hands back this same live list.
   */
  protected List<NameBindingModel> nameBindingModels = new ArrayList<NameBindingModel>();

  public void setConsumes(List<MediaType> consumer) {
    this.consumes = consumer;
  }

  public List<MediaType> getConsumes() {
    return consumes;
  }

  public void setProduces(List<MediaType> produces) {
    this.produces = produces;
  }

  public List<MediaType> getProduces() {
    return produces;
  }

  public void addNameBindingModel(NameBindingModel nameBindingModel) {
    nameBindingModels.add(nameBindingModel);
  }

  public List<NameBindingModel> getNameBindingModels() {
    return nameBindingModels;
  }
}
