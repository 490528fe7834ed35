package com.alvitra.sef.network.http.server.fabric;

public enum RemoteMethodCallPostprocessor {

    /**
     * Replaces return value with single boolean which indicates whether return value is null.
     */
    IS_NULL,
    /**
     * Expects that return value is a List and replace it with List<String> of names.
     */
    GET_NAMES_FROM_LIST,
    /**
     * Expects that return value is an entity. If it is not null then replace it with its name.
     */
    GET_NAME_IF_NOT_NULL

}
