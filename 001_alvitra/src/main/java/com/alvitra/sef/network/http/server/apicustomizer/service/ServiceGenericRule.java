package com.alvitra.sef.network.http.server.apicustomizer.service;

import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;

/**
 * Allows to call services.
 *
 * Service and eventHandler may be set using macros.
 */
public class ServiceGenericRule extends ServiceRule implements GenericRule
{
}
