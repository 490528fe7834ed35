package com.alvitra.sef.network.http.server.servlet.dataspace;

// Marker interface for results of dataspace queries returned by the server
public interface DSResult {}
