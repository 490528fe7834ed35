package com.alvitra.sef.network.http.server.swagger.clientgen;

/**
 * Local model of an API reference of a Swagger 1.x resource listing: the path of an API
 * declaration and its description.
 */
public class ApiListingReferenceLocal {
    private String path;
    private String description;

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
}
