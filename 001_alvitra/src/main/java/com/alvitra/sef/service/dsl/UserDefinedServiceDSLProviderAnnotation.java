package com.alvitra.sef.service.dsl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used by Services attached to Service Type Descriptors to annotate
 * on the Provides that contain the Service Command specific to that Service Type.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UserDefinedServiceDSLProviderAnnotation {
  /**
   * The provider class holding that service type's commands.
   */
  Class<?> clazz();
}
