package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;

import java.util.List;

/**
 * The {@link Organization} class represents several attributes that are associated with an
 * organization. A {@link Organization} instance is used as a direct descendant of
 * {@link AbstractComplexEntity} to present information about an organization to external
 * caller.
 */
public class Organization extends AbstractComplexEntity {

  // --------------------- Organization Attributes --------------------------------------------

  // The organization's network domain
  CIString domain;

  // --------------------- Instance Methods ---------------------------------------------------

  /**
   * The constructor is used within this package to create a new {@link Organization} instance
   * for calling code. Therefore, no public constructor is available.
   *
   * @param name        The organization's name.
   * @param description The entity's description
   */
  Organization(String name, String description) {
    super(name, description);
  }

  /**
   * Gets a name of the organization.
   *
   * @return The organization name
   */
  @Override
  public CIString getName() {
    return super.getName();
  }

  /**
   * Gets the organization's description.
   *
   * @return The organization's description
   */
  @Override
  public String getDescription() {
    return super.getDescription();
  }

  /**
   * Updates the organization's description.
   *
   * @param description The organization's description
   */
  @Override
  public void setDescription(String description) {
    super.setDescription(description);
  }

  /**
   * Gets the organization's network domain.
   */
  public CIString getDomain() {
    return domain;
  }

  /**
   * Sets the organization's domain. This routine is {@code package-private}.
   *
   * @param domain The network domain name
   */
  void setDomain(String domain) {
    this.domain = new CIString(domain);
    setValid();
  }

  /**
   * Checks if a {@code groupName} is a part of this organization.
   *
   * @param groupName The group name
   * @return True, if the group belongs to the organization
   */
  @Override
  public boolean hasMember(String groupName) {
    return super.hasMember(groupName);
  }

  /**
   * Checks if the organization has had at least one group.
   *
   * @return True, if at least one group belongs to the organization.
   */
  @Override
  public boolean hasMembers() {
    return super.hasMembers();
  }

  /**
   * Returns a list of groups that are members of the organization.
   *
   * @return The list of group names
   */
  @Override
  public List<String> listMembers() {
    return super.listMembers();
  }

  /**
   * Checks if the object is prepared for initial use. For this object, it means that
   * it has all required information.
   *
   * @return True, if the object has all required information
   */
  @Override
  public boolean isValid() {
    return super.isValid();
  }

  // --------------------- Package-private Methods --------------------------------------------

  // Updates the organization's internal attributes. This routine is restricted to
  // "package-private" because it should be called only by the Organization Entity
  // Store.
  synchronized void update(Organization organization) {
    this.description = organization.description;
  }

  @Override
  void synchronize(AbstractEntity entity) {
    super.synchronize(entity);
    this.domain = ((Organization)entity).domain;
  }

  /**
   * Clones the organization's attributes and returns an updated copy.
   *
   * @return Cloned attributes
   */
  @Override
  public synchronized Organization clone() {
    return (Organization) super.clone();
  }
}
