/*
 * Session type for factory connections. It passes the component's full name to the base session
 * and keeps the component so later code can reach it.
 */
package com.alvitra.sef.factory.connection;

import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.AbstractMFSession;

public class FactoryConnectionMFSession extends AbstractMFSession {

  /**
   * Transient, so a deserialized session holds null here and getComponent returns null.
   */
  private transient FactoryConnectionComponent component;

  public FactoryConnectionMFSession(String sessionType, String sessionId, ComponentOwner owner, boolean isTransportSession,
      FactoryConnectionComponent component, String driverName) {
    // The component must be non-null, because getFullName is called on it before the field is
    // assigned.
    super(sessionType, sessionId, owner, isTransportSession, driverName, component.getFullName());
    this.component = component;
  }

  public FactoryConnectionComponent getComponent() {
    return component;
  }
}
