/*
 * Describes one resource method: the reflected method, its relative path, its parameter processors
 * and a link to the owning resource model. The full path and the effective media types are derived
 * from that resource model, so setResourceModel must be called before getMethodFullPath or either
 * merged getter.
 */
package com.alvitra.sef.network.http.server.jaxrs.models;

import com.alvitra.sef.network.http.server.apicustomizer.UriMatcher;
import com.alvitra.sef.network.http.server.jaxrs.params.ParamProcessor;

import java.lang.reflect.Method;
import java.util.List;

import javax.ws.rs.core.MediaType;

public class MethodModel extends AbstarctResourceMethodModel {
  private ResourceModel resourceModel;
  private Method method;
  private String methodPath;
  private String methodFullPath;
  private List<ParamProcessor> parameterProcessors;

  public void setResourceModel(ResourceModel resourceModel) {
    this.resourceModel = resourceModel;
  }

  public ResourceModel getResourceModel() {
    return this.resourceModel;
  }

  public Method getMethod() {
    return method;
  }

  public void setMethod(Method method) {
    this.method = method;
  }

  public void setMethodPath(String methodPath) {
    this.methodPath = methodPath;
  }

  public String getMethodFullPath() {
    // Built on first call and cached, so later setResourceModel or setMethodPath calls no longer
    // change it; each part is normalized before joining and the joined string is normalized again.
    if (this.methodFullPath == null) {
      this.methodFullPath = UriMatcher.normalizeUriWithLastSlashRemove(UriMatcher.normalizeUriWithLastSlashRemove(this.resourceModel.getPath()) + UriMatcher.normalizeUriWithLastSlashRemove(this.methodPath));
    }

    return this.methodFullPath;
  }

  public void setParameterProcessors(List<ParamProcessor> parameterProcessors) {
    this.parameterProcessors = parameterProcessors;
  }

  public List<ParamProcessor> getParameterProcessors() {
    return parameterProcessors;
  }

  public List<MediaType> getMergedConsumer() {
    // A non-empty method-level list wins; an empty one falls back to the resource's list, and the
    // same rule applies to produces below.
    return this.consumes.size() > 0 ? this.consumes : this.resourceModel.getConsumes();
  }

  public List<MediaType> getMergedProduces() {
    return this.produces.size() > 0 ? this.produces : this.resourceModel.getProduces();
  }
}
