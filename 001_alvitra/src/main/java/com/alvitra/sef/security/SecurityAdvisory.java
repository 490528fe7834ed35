package com.alvitra.sef.security;

import com.alvitra.sdo.advisory.AdvisoryEvent;

/**
 * All information about user, group, and organization creation, deletion, changes of attributes,
 * and activities are a subject of the advisory.
 */
public final class SecurityAdvisory extends AdvisoryEvent {

  /**
   * The unique advisory event identifier to be used by listeners. The value should be set for
   * every advisory instance. The clients shall compare it with a static advisory identifier value
   * to find that it's the right advisory type.
   */
  public static final String EVENT_ID = "advisory.Security";

  // ---------------------------------------------------------------------------------------
  // Advisory attributes
  // ---------------------------------------------------------------------------------------

  // Advisory's type (user created, deleted, etc.)
  private SecurityAdvisoryType type = SecurityAdvisoryType.UNDEFINED;

  // Entity name (user name, group name, etc.)
  private String entity = null;

  // Advisory's information
  private String info = null;

  // ---------------------------------------------------------------------------------------
  // Public routines
  // ---------------------------------------------------------------------------------------

  /**
   * Creates a new instance with the advisory event identifier set.
   */
  public SecurityAdvisory() {
    super();
    this.eventId = EVENT_ID;
  }

  /**
   * Creates a new instance and sets corresponding attributes. Restrict the constructor to package
   * access to ensure that other modules do not create instances.
   *
   * @param type   The advisory's type (user created/dropped, etc.)
   * @param entity The entity name (user name, group name, etc.)
   */
  SecurityAdvisory(SecurityAdvisoryType type, String entity) {
    this();
    this.type = type;
    this.entity = entity;
  }

  /**
   * Creates a new instance and sets corresponding attributes. Restrict the constructor to package
   * access to ensure that other modules do not create instances.
   *
   * @param type   The advisory's type (user created/dropped, etc.)
   * @param entity The entity name (user name, group name, etc.)
   * @param info   The entity supplemental information
   */
  SecurityAdvisory(SecurityAdvisoryType type, String entity, String info) {
    this(type, entity);
    this.info = info;
  }

  /**
   * Returns the advisory's type.
   *
   * @return The advisory's type (user created, deleted, etc.)
   */
  public SecurityAdvisoryType getType() {
    return type;
  }

  /**
   * Gets the entity's name.
   *
   * @return The entity's name
   */
  public String getEntity() {
    return entity;
  }

  /**
   * Gets the entity's supplemental information.
   *
   * @return The entity's information
   */
  public String getInfo() {
    return info;
  }
}
