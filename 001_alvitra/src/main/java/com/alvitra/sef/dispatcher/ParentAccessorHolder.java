/*
 * Keeps one ServiceAccessor per thread in a ThreadLocal. setServiceAccessorIfNotSet stores an
 * accessor only when none is held and reports whether it stored one, and the one-argument reset
 * clears the slot only when it still holds that same instance, so a nested caller that did not set
 * it leaves it in place.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.service.ServiceAccessor;

import java.util.Optional;

public class ParentAccessorHolder {

  private static final ThreadLocal<ServiceAccessor> serviceAccessorThreadLocal = new ThreadLocal<>();

  public static boolean setServiceAccessorIfNotSet(ServiceAccessor accessor) {
    if(serviceAccessorThreadLocal.get() == null) {
      serviceAccessorThreadLocal.set(accessor);
      return true;
    }
    return false;
  }

  public static void resetServiceAccessor() {
    serviceAccessorThreadLocal.set(null);
  }

  public static boolean resetServiceAccessor(ServiceAccessor accessor) {
    if(serviceAccessorThreadLocal.get() == accessor) {
      serviceAccessorThreadLocal.set(null);
      return true;
    }
    return false;
  }

  public static Optional<ServiceAccessor> getServiceAccessor() {
    return Optional.ofNullable(serviceAccessorThreadLocal.get());
  }

}
