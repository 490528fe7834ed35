/*
 * Configuration entry for an authentication module; its package-private constructor keeps creation
 * inside this package, as the factory's createModuleConfiguration does.
 */
package com.alvitra.sef.security;

import com.alvitra.sef.mf.admin.module.ModuleConfiguration;

import java.util.Map;

public class AuthenticationModuleConfiguration extends ModuleConfiguration {

  AuthenticationModuleConfiguration(String name, String description, String moduleClass, Map<String, String> parameters) {
    super(name, description, moduleClass, parameters);
  }

  @Override
  protected AuthenticationModule getModule() {
    return (AuthenticationModule) super.getModule();
  }
}
