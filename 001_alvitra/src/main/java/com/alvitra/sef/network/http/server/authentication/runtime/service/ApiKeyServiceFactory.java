package com.alvitra.sef.network.http.server.authentication.runtime.service;

/**
 * The API key services for one authentication context.
 */
public interface ApiKeyServiceFactory {
    ApplicationService getApplicationService();

    ApiKeyTokenService getApiKeyTokenService();

    ApiKeyDefaultsService getApiKeyDefaultsService();
}
