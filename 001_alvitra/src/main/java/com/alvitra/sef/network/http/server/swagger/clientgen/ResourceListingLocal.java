/*
 * Mutable bean for a Swagger resource listing: API version, API references, authorizations keyed
 * by name, info and Swagger version, each read and replaced through its accessors.
 */
package com.alvitra.sef.network.http.server.swagger.clientgen;

import io.swagger.annotations.Authorization;
import io.swagger.models.Info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceListingLocal {
    private String apiVersion = null;
    /**
     * apis and authorizations start empty rather than null, while apiVersion and info start null.
     */
    private List<ApiListingReferenceLocal> apis = new ArrayList();
    private Map<String, Authorization> authorizations = new HashMap();
    private Info info = null;
    private String swaggerVersion;

    public String getApiVersion(){
        return apiVersion;
    }
    public void setApiVersion(String apiVersion){
        this.apiVersion = apiVersion;
    }
    public List<ApiListingReferenceLocal> getApis(){
        return apis;
    }
    public void setApis(List<ApiListingReferenceLocal> apis){
        this.apis = apis;
    }
    /**
     * setApis accepts null, so addApi recreates an empty list before adding. Duplicates are kept
     * in the order they were added.
     */
    public void addApi(ApiListingReferenceLocal api){
        if(apis == null)
            apis = new ArrayList<>();
        apis.add(api);
    }
    public Map<String, Authorization> getAuthorizations() {
        return authorizations;
    }
    public void setAuthorizations(Map<String, Authorization> authorizations) {
        this.authorizations = authorizations;
    }
    public Info getInfo() {
        return info;
    }
    public void setInfo(Info info) {
        this.info = info;
    }
    public void setSwaggerVersion(String swaggerVersion) {
        this.swaggerVersion = swaggerVersion;
    }
    @SuppressWarnings("unused")
    public String getSwaggerVersion() {
        return swaggerVersion;
    }
}
