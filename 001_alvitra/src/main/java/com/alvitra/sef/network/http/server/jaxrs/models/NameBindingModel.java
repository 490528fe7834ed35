/*
 * Plain holder pairing an annotation with a provider's InjectionClassModel; instances are added to
 * a resource or method model through addNameBindingModel.
 */
package com.alvitra.sef.network.http.server.jaxrs.models;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionClassModel;

import java.lang.annotation.Annotation;

public class NameBindingModel {
  private Annotation annotation;
  private InjectionClassModel providerInjectionClassModel;

  public void setAnnotation(Annotation annotation) {
    this.annotation = annotation;
  }

  public Annotation getAnnotation() {
    return annotation;
  }

  public void setProviderInjectionClassModel(InjectionClassModel providerInjectionClassModel) {
    this.providerInjectionClassModel = providerInjectionClassModel;
  }

  public InjectionClassModel getProviderInjectionClassModel() {
    return providerInjectionClassModel;
  }
}
