package com.alvitra.sef.service.dsl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for the Providers used by Offline Services that are attached to Service Types
 * using their Service Type Descriptors. These interfaces define the Commands for those
 * services.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UserDefinedOfflineServiceDSLProviderAnnotation {
  /**
   * The provider class to use for the offline service's commands.
   */
  Class<?> clazz();
}
