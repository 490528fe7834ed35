package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

/**
 * SOQL (Salesforce Object Query Language) query text, held as a data object so that it is stored
 * and passed like the other queries.
 */
public class SOQLQuery extends CloneableDataObject {

    private String query;

    public SOQLQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
