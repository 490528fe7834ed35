/*
 * Binds the generic module factory to authentication by naming the module type, the /sys/auth/
 * namespace, the AuthenticationModule interface, the configuration class and
 * FabricAuthenticationModule as the default class. The overridden getters narrow inherited results
 * by casting, so every configuration the base class stores must be an
 * AuthenticationModuleConfiguration.
 */
package com.alvitra.sef.security;

import com.alvitra.sef.dispatcher.AbstractAuthenticationModuleFactory;
import com.alvitra.sef.mf.admin.module.ModuleFactoryException;

import java.util.Map;

public abstract class AuthenticationModuleFactory extends AbstractAuthenticationModuleFactory {

  protected AuthenticationModuleFactory(boolean repositoryEnabled) {
    super(repositoryEnabled);
  }

  @Override
  protected String getModuleType() {
    return "Authentication";
  }

  @Override
  protected String getModuleNamespace() {
    return "/sys/auth/";
  }

  @Override
  protected Class getModuleClass() {
    return AuthenticationModule.class;
  }

  @Override
  protected Class getModuleConfigurationClass() {
    return AuthenticationModuleConfiguration.class;
  }

  @Override
  protected Class getDefaultModuleClass() {
    return FabricAuthenticationModule.class;
  }

  @Override
  public AuthenticationModuleConfiguration getActiveModuleConfiguration() {
    return (AuthenticationModuleConfiguration) super.getActiveModuleConfiguration();
  }

  @Override
  public AuthenticationModuleConfiguration getModuleConfiguration(String name) {
    return (AuthenticationModuleConfiguration) super.getModuleConfiguration(name);
  }

  @Override
  protected AuthenticationModuleConfiguration createModuleConfiguration(String name, String description, String moduleClass, Map<String, String> parameters) {
    // Builds the narrowed configuration type that the casts in getActiveModuleConfiguration and
    // getModuleConfiguration depend on; returning another type would make those casts fail.
    return new AuthenticationModuleConfiguration(name, description, moduleClass, parameters);
  }

  @Override
  protected void activateModule(String name) throws ModuleFactoryException {
    super.activateModule(name);
  }
}
