/*
 * Holds the REST API customization rules in four lists by kind: service, event fabric, dataspace
 * and "any". Each setter and adder applies its change, then calls APICustomizer.validate(this) on
 * the whole configuration. If validation throws, it restores the previous state and rethrows, so a
 * rejected change leaves the rules as they were. One service list holds both ServiceRule and
 * ServiceGenericRule objects, and typed views are filtered from it. addRule routes a rule to the
 * right adder by type. removeRuleById and clear change the lists without validating.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRule;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.EventFabricRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.AbstractServiceRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceGenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains all rules to customize REST API. Every change is validated with {@link APICustomizer}.
 */
public class APICustomizerConfiguration {
  /**
   * Service rules and generic service rules share this one list, so validation sees them together;
   * listServiceRules and listServiceGenericRules filter it with instanceof.
   */
  private List<AbstractServiceRule> serviceRules = new ArrayList<>();
  private List<EventFabricRule> eventFabricRules = new ArrayList<>();
  private List<AbstractDataspaceRule> dataspaceRules = new ArrayList<>();
  private List<AnyRule> anyRules = new ArrayList<>();

  public APICustomizerConfiguration() {}

  /**
   * Builds new lists that hold the same rule objects, so adding or removing rules in the copy
   * leaves this configuration's lists alone. importFromJson relies on this to trial an import
   * before touching the real configuration.
   */
  public APICustomizerConfiguration(APICustomizerConfiguration configuration) {
    this.serviceRules = new ArrayList<>(configuration.serviceRules);
    this.eventFabricRules = new ArrayList<>(configuration.eventFabricRules);
    this.dataspaceRules = new ArrayList<>(configuration.dataspaceRules);
    this.anyRules = new ArrayList<>(configuration.anyRules);
  }

  /**
   * Concatenates the lists in the order service, event fabric, dataspace, any, and skips any list
   * that a setter set to null. The result is a new list, so changing it does not change the
   * configuration.
   */
  public List<AbstractRule> listAllRules() {
    List<AbstractRule> rules = new ArrayList<>();
    if (serviceRules != null) rules.addAll(serviceRules);
    if (eventFabricRules != null) rules.addAll(eventFabricRules);
    if (dataspaceRules != null) rules.addAll(dataspaceRules);
    if (anyRules != null) rules.addAll(anyRules);

    return rules;
  }

  /**
   * Returns the field itself rather than a copy, so edits made through it skip validation.
   */
  public List<AbstractServiceRule> listAllServiceRules() {
    return serviceRules;
  }

  /**
   * List only service rules that are instances of {@link ServiceRule}.
   */
  public List<ServiceRule> listServiceRules() {
    List<ServiceRule> rules = new ArrayList<>();
    for (AbstractServiceRule rule : serviceRules) {
      if (rule instanceof ServiceRule) rules.add((ServiceRule) rule);
    }

    return rules;
  }

  /**
   * List only generic rules.
   */
  public List<ServiceGenericRule> listServiceGenericRules() {
    List<ServiceGenericRule> rules = new ArrayList<>();
    for (AbstractServiceRule rule : serviceRules) {
      if (rule instanceof ServiceGenericRule) rules.add((ServiceGenericRule) rule);
    }

    return rules;
  }

  /**
   * Stores the caller's list reference and does not copy it. On a validation failure the old
   * reference is put back.
   */
  public void setAllServiceRules(List<AbstractServiceRule> serviceRules) throws APICustomizerException {
    List<AbstractServiceRule> bkpServiceRules = this.serviceRules;
    this.serviceRules = serviceRules;
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.serviceRules = bkpServiceRules;
      throw exception;
    }
  }

  public void setServiceRules(List<ServiceRule> serviceRules) throws APICustomizerException {
    // The backup is a copy because the lines below edit the current list in place, so keeping the
    // old reference alone could not undo them.
    List<AbstractServiceRule> bkpServiceRules = new ArrayList<>(this.serviceRules);

    // Remove all ServiceRule instances from list of service rules.
    Iterator<AbstractServiceRule> iterator = this.serviceRules.iterator();
    while (iterator.hasNext()) {
      if (iterator.next() instanceof ServiceRule) iterator.remove();
    }
    // Example: with [S1, G1] and input [S2], the list becomes [G1, S2], so generic rules keep
    // their place ahead of the new service rules.
    this.serviceRules.addAll(serviceRules);
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.serviceRules = bkpServiceRules;
      throw exception;
    }
  }

  public void setServiceGenericRules(List<ServiceGenericRule> serviceGenericRules) throws APICustomizerException {
    List<AbstractServiceRule> bkpServiceRules = new ArrayList<>(this.serviceRules);

    // Remove all generic rules from list of service rules.
    Iterator<AbstractServiceRule> iterator = this.serviceRules.iterator();
    while (iterator.hasNext()) {
      if (iterator.next() instanceof ServiceGenericRule) iterator.remove();
    }
    this.serviceRules.addAll(serviceGenericRules);
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.serviceRules = bkpServiceRules;
      throw exception;
    }
  }

  /**
   * On failure the rule just appended is always the last element, so removing index size-1 undoes
   * exactly this add.
   */
  public void addServiceRule(ServiceRule serviceRule) throws APICustomizerException {
    initServiceRules();
    this.serviceRules.add(serviceRule);
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.serviceRules.remove(this.serviceRules.size() - 1);
      throw exception;
    }
  }

  public void addServiceGenericRule(ServiceRule serviceGenericRule) throws APICustomizerException {
    initServiceRules();
    this.serviceRules.add(serviceGenericRule);
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.serviceRules.remove(this.serviceRules.size() - 1);
      throw exception;
    }
  }

  /**
   * Recreates an empty list if a setter stored null, so the following add does not fail on a null
   * field.
   */
  private synchronized void initServiceRules() {
    if (this.serviceRules == null) {
      this.serviceRules = new ArrayList<>();
    }
  }

  public List<EventFabricRule> listEventFabricRules() {
    return eventFabricRules;
  }

  public void setEventFabricRules(List<EventFabricRule> eventFabricRules) throws APICustomizerException {
    List<EventFabricRule> bkpEventFabricRules = this.eventFabricRules;
    this.eventFabricRules = eventFabricRules;
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.eventFabricRules = bkpEventFabricRules;
      throw exception;
    }
  }

  public void addEventFabricRule(EventFabricRule eventFabricRule) throws APICustomizerException {
    initEventFabricRules();
    this.eventFabricRules.add(eventFabricRule);
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.eventFabricRules.remove(this.eventFabricRules.size() - 1);
      throw exception;
    }
  }

  private synchronized void initEventFabricRules() {
    if (this.eventFabricRules == null) {
      this.eventFabricRules = new ArrayList<>();
    }
  }

  public List<AbstractDataspaceRule> listDataspaceRules() {
    return dataspaceRules;
  }

  public void setDataspaceRules(List<AbstractDataspaceRule> dataspaceRules) throws APICustomizerException {
    List<AbstractDataspaceRule> bkpDataspaceRules = this.dataspaceRules;
    this.dataspaceRules = dataspaceRules;
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.dataspaceRules = bkpDataspaceRules;
      throw exception;
    }
  }

  public void addDataspaceRule(AbstractDataspaceRule dataspaceRule) throws APICustomizerException {
    initDataspaceRules();
    this.dataspaceRules.add(dataspaceRule);
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.dataspaceRules.remove(this.dataspaceRules.size() - 1);
      throw exception;
    }
  }

  private synchronized void initDataspaceRules() {
    if (this.dataspaceRules == null) {
      this.dataspaceRules = new ArrayList<>();
    }
  }

  public List<AnyRule> listAnyRules() {
    // Unlike the other list getters, this returns a new empty list when the field is null, so
    // callers never get null here.
    return (anyRules != null) ? anyRules : new ArrayList<>();
  }

  public void setAnyRules(List<AnyRule> anyRules) throws APICustomizerException {
    List<AnyRule> bkpAnyRules = this.anyRules;
    this.anyRules = anyRules;
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.anyRules = bkpAnyRules;
      throw exception;
    }
  }

  public void addAnyRule(AnyRule anyRule) throws APICustomizerException {
    initAnyRules();
    this.anyRules.add(anyRule);
    try {
      APICustomizer.validate(this);
    } catch (APICustomizerException exception) {
      this.anyRules.remove(this.anyRules.size() - 1);
      throw exception;
    }
  }

  private synchronized void initAnyRules() {
    if (this.anyRules == null) {
      this.anyRules = new ArrayList<>();
    }
  }

  /**
   * ServiceGenericRule is tested before ServiceRule, so a rule matching both goes to
   * addServiceGenericRule. Any other type is rejected with its class name in the message.
   */
  public void addRule(AbstractRule rule) throws APICustomizerException {
    if (rule instanceof AnyRule) addAnyRule((AnyRule) rule);
    else if (rule instanceof AbstractDataspaceRule) addDataspaceRule((AbstractDataspaceRule) rule);
    else if (rule instanceof EventFabricRule) addEventFabricRule((EventFabricRule) rule);
    else if (rule instanceof ServiceGenericRule) addServiceGenericRule((ServiceRule) rule);
    else if (rule instanceof ServiceRule) addServiceRule((ServiceRule) rule);
    else throw new APICustomizerException("Invalid rule " + rule.getClass().getName());
  }

  /**
   * Looks in every list, because an id is only the HTTP method plus URI and the same id could
   * appear in more than one kind. No validation runs afterwards.
   */
  public void removeRuleById(String ruleId) {
    removeRileByIdFrom(this.anyRules, ruleId);
    removeRileByIdFrom(this.serviceRules, ruleId);
    removeRileByIdFrom(this.eventFabricRules, ruleId);
    removeRileByIdFrom(this.dataspaceRules, ruleId);
  }

  private void removeRileByIdFrom(List<? extends AbstractRule> rules, String ruleId) {
    if (rules == null) return;
    // findAny removes at most one matching rule per list for each call. A null ruleId matches
    // nothing, because getRuleId never returns null.
    AbstractRule rule = rules.stream().filter(r -> r.getRuleId().equals(ruleId)).findAny().orElse(null);
    if (rule == null) return;
    rules.remove(rule);
  }

  /**
   * Empties the existing lists in place without validating. Lists shared with a copy made by the
   * constructor are separate, so the copy keeps its rules.
   */
  public void clear() {
    anyRules.clear();
    serviceRules.clear();
    eventFabricRules.clear();
    dataspaceRules.clear();
  }
}
