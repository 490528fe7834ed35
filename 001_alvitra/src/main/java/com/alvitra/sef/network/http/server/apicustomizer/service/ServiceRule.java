package com.alvitra.sef.network.http.server.apicustomizer.service;

/**
 * Allows to call services.
 */
public class ServiceRule extends AbstractServiceRule
{
}
