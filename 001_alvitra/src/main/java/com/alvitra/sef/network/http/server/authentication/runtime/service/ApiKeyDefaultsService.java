package com.alvitra.sef.network.http.server.authentication.runtime.service;

import java.util.List;

/**
 * The configurable API key properties (web properties).
 */
public interface ApiKeyDefaultsService {

    /**
     * Told about each property that setPropertyValue changed.
     */
    interface ApiKeyDefaultsUpdateListener {
        void onPropertyChanged(String name);
    }

    List<String> listProperties();

    int getPropertyIntValue(String name);

    void setPropertyValue(String name, String value);
}
