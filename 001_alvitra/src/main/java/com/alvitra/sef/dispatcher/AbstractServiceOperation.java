/*
 * Provides the shared pieces for service operations: DSL parameter types for "Type.Name" service
 * names and optional manifest modifiers, plus a completion adviser that lists service names by
 * state. parseManifestSyntax copies the parsed DSL statement into a ManifestDefinition, and the
 * helper methods resolve node names, service names, configurations and states through the callable
 * runtime context. ManifestDefinition keeps its optional settings boxed, so values left unset stay
 * null and its getters fall back to defaults.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.ServiceName;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Abstract base for all service operations.
 *
 */
public abstract class AbstractServiceOperation extends AbstractOperation<RuntimeContext> {

  /**
   * These states select which service names the completion adviser offers, and PROTOTYPES and ALL
   * are repository-based rather than runtime states.
   */
  public enum ServiceState {
    PROTOTYPES,
    ALL,
    NOT_REGISTERED,
    REGISTERED,
    NOT_LOADED,
    LOADED,
    RUNNING,
    NOT_RUNNING,
    SUSPENDED
  }


  /**
   * Builds the union of the names for every requested state, so EnumSet.of(LOADED, SUSPENDED)
   * offers loaded services together with suspended ones.
   */
  public static class ServiceCompletionAdviser implements CompletionAdviser<RuntimeContext> {

    private EnumSet<ServiceState> states;

    ServiceCompletionAdviser(ServiceState state) {
      this(EnumSet.of(state));
    }

    ServiceCompletionAdviser(EnumSet<ServiceState> states) {
      this.states = states;
    }

    @Override
    public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
      // A TreeSet removes duplicates across states and keeps the completions in natural string
      // order.
      Set<String> result = new TreeSet<>();

      // Repository service names equal to "prototype", in any case, count as prototypes, and ALL
      // uses the negation to exclude them.
      Predicate<String> isPrototype = (name) -> name.equalsIgnoreCase("prototype");

      if (states.contains(ServiceState.PROTOTYPES)) {
        result.addAll(getAll(callable, isPrototype));
      }

      if (states.contains(ServiceState.ALL)) {
        result.addAll(getAll(callable, isPrototype.negate()));
      }

      if (states.contains(ServiceState.REGISTERED)) {
        result.addAll(callable.getServiceManager().listRegisteredServices());
      }

      if (states.contains(ServiceState.NOT_REGISTERED)) {
        // The not-registered set is every non-prototype repository name, worked out by a nested
        // ALL adviser, minus the registered names.
        List<String> all = new ServiceCompletionAdviser(ServiceState.ALL)
                                      .getCompletions(null, processedScript, callable, session);
        all.removeAll(callable.getServiceManager().listRegisteredServices());
        result.addAll(all);
      }

      if (states.contains(ServiceState.NOT_LOADED)) {
        List<String> registered = callable.getServiceManager().listRegisteredServices();
        // Removing the loaded names leaves only those that are registered but not loaded.
        registered.removeAll(callable.getServiceManager().listLoadedServices());
        result.addAll(registered);
      }

      if (states.contains(ServiceState.LOADED)) {
        result.addAll(callable.getServiceManager().listLoadedServices());
      }

      if (states.contains(ServiceState.NOT_RUNNING)) {
        // Registered services for which isServiceRunning returns false, checked one by one.
        callable.getServiceManager().listRegisteredServices()
        .stream()
        .filter(name -> !callable.getServiceManager().isServiceRunning(name))
        .forEach(result::add);
      }

      if (states.contains(ServiceState.RUNNING)) {
        result.addAll(callable.getServiceManager().listRunningServices());
      }

      if (states.contains(ServiceState.SUSPENDED)) {
        // Only running services are checked, so a suspended service appears here only if the
        // manager also lists it as running.
        callable.getServiceManager().listRunningServices()
        .stream()
        .filter(name -> callable.getServiceManager().getServiceState(name) == ComponentState.SUSPENDED)
        .forEach(result::add);
      }

      return new ArrayList<>(result);
    }

    /**
     * Lists "type.name" for each repository service that passes the predicate, for example type
     * "http" with name "web" gives "http.web". A failure for one type is logged and skipped, and a
     * failure to list types yields an empty list.
     */
    private List<String> getAll(RuntimeContext callable, Predicate<String> predicate) {
      List<String> result = new ArrayList<>();
      RepositoryAccessor repositoryAccessor = callable.getRepositoryAccessor();

      try {
        repositoryAccessor.listServiceTypes().forEach(type -> {
          try {
            repositoryAccessor.listServicesByType(type)
            .stream()
            .filter(predicate)
            .map(name -> type + "." + name)
            .forEach(result::add);
          }
          catch (Exception exception) {
            Trace.logException(AbstractServiceOperation.class, exception, true);
          }
        });
      }
      catch (Exception exception) {
        Trace.logException(AbstractServiceOperation.class, exception, true);
      }

      return result;
    }

    @Override
    public boolean isCaseSensitive() {
      return true;
    }
  }

  /**
   * Parses a service reference as two identifiers split by '.', named ServiceType and ServiceName,
   * which getServiceTypeName later joins back together.
   */
  public static class ServiceTypeNameParameter extends CompoundParameter {

    public ServiceTypeNameParameter() {
      setParametersDelimiter('.');

      addParameter((AbstractParameter) new IdentifierParameter("ServiceType").setName("ServiceType"));
      addParameter((AbstractParameter) new IdentifierParameter("ServiceName").setName("ServiceName"));
    }

    public ServiceTypeNameParameter(EnumSet<ServiceState> states) {
      // Calls this() first so the two identifier parameters exist before the adviser is attached.
      this();
      setCompletionAdviser(new ServiceCompletionAdviser(states));
    }

    public ServiceTypeNameParameter(ServiceState state) {
      this();
      setCompletionAdviser(new ServiceCompletionAdviser(state));
    }
  }

  /**
   * Each modifier in this group is an optional keyword followed by one value, and the parameter
   * names here are the keys parseManifestSyntax reads.
   */
  public static class ServiceAutostartParameter extends Modifier {
    public ServiceAutostartParameter() {
      super("AUTOSTART");

      addParameter(new BooleanParameter("Autostart"));

      setRequired(false);
    }
  }

  public static class ServiceSequenceParameter extends Modifier {
    public ServiceSequenceParameter() {
      super("SEQUENCE");

      addParameter(new NumericParameter("StartSequence"));

      setRequired(false);
    }
  }

  public static class ServicePrincipalParameter extends Modifier {
    public ServicePrincipalParameter() {
      super("PRINCIPAL");

      addParameter(new IdentifierParameter("UserName"));

      setRequired(false);
    }
  }

  public static class ServicePasswordParameter extends Modifier {
    public ServicePasswordParameter() {
      super("PASSWORD");

      // The password is read as a string delimited by single quotes.
      addParameter(new StringParameter("Password", '\'', '\''));

      setRequired(false);
    }
  }

  public static class ServiceLogLevelParameter extends Modifier {
    public ServiceLogLevelParameter() {
      super("LOG_LEVEL");

      // The levels are matched case-insensitively here, which is why parseManifestSyntax
      // upper-cases the value before Trace.Level.valueOf.
      addParameter(new EnumParameter("LogLevel")
                          .addPossibleValues("ERROR","INFO","DEBUG")
                          .setCaseSensitive(false));

      setRequired(false);
    }
  }

  public static class ServiceLogBroadcastParameter extends Modifier {
    public ServiceLogBroadcastParameter() {
      super("LOG_BROADCAST");

      addParameter(new BooleanParameter("LogBroadcast"));

      setRequired(false);
    }
  }

  public static class ServiceDependsOnParameter extends Modifier {
    public ServiceDependsOnParameter(ServiceState state) {
      super("DEPENDS ON");

      // The keyword has a space, so a separate name without one is set.
      setName("DEPENDSON");
      // Each set element is a Type.Name pair whose completions are limited to the given state.
      addParameter(new SetParameter("ServicesSet"). addParameter(new ServiceTypeNameParameter(state)));

      setRequired(false);
    }
  }

  /**
   * Constructor.
   *
   */
  protected AbstractServiceOperation() {
    // Neither administrative nor diagnostic.
    super(false, false);
  }

  /**
   * This constructor is invoked explicitly
   * by a sub-class to specify whether
   * this operation is diagnostic.
   *
   * @param isDiagnostic Flag indicating whether this
   * operation is diagnostic.
   */
  protected AbstractServiceOperation(boolean isDiagnostic) {
    super(false, isDiagnostic);
  }

  /**
   * This constructor is invoked explicitly
   * by a sub-class to specify whether
   * this operation is diagnostic and
   * administrative.
   *
   * @param isAdministrative Flag indicating whether this
   * operation is administrative.
   * @param isDiagnostic Flag indicating whether this
   * operation is diagnostic.
   */
  protected AbstractServiceOperation(boolean isAdministrative, boolean isDiagnostic) {
    super(isAdministrative,isDiagnostic);
  }


  /**
   * This method is invoked to create
   * an associated SL syntax for this
   * operation and tags it as a service operation.
   *
   * @param name The name of this operation.
   */
  protected void createDSLSyntax(String name) {
    super.createDSLSyntax(name);
    syntax.addTag(OperationTag.service);
  }

  protected String getServiceTypeName(DSLStatement statement) {
    // Joins the two identifiers, so "http" and "web" become "http.web".
    return statement.getParameter("ServiceType").getValue() + "." + statement.getParameter("ServiceName").getValue();
  }

  protected ManifestDefinition createManifestDefinition(String serviceTypeName) {
    // Returns null here, and parseManifestSyntax calls this only when it is given no definition to
    // fill.
    return null;
  }

  protected ManifestDefinition parseManifestSyntax(DSLStatement statement, ManifestDefinition result) throws ParsingException {
    if (result == null) {
      result = createManifestDefinition(getServiceTypeName(statement));
    }

    // Optional settings are written only when present, so absent ones keep their current values.
    if (statement.getParameter("Autostart").isPresent()) {
      result.autostart = Boolean.parseBoolean(statement.getParameter("Autostart").getValue());
    }

    if (statement.getParameter("StartSequence").isPresent()) {
      // Integer.parseInt throws NumberFormatException for a value that is not an integer.
      result.sequence = Integer.parseInt(statement.getParameter("StartSequence").getValue());
    }

    // Principal and password are assigned without a presence check, so each run overwrites any
    // earlier value.
    result.principal = statement.getParameter("UserName").getValue();

    result.password = statement.getParameter("Password").getValue();

    if (statement.getParameter("LogLevel").isPresent()) {
      // For example "debug" becomes DEBUG before the enum lookup.
      result.logLevel = Trace.Level.valueOf(statement.getParameter("LogLevel").getValue().toUpperCase());
    }

    if (statement.getParameter("LogBroadcast").isPresent()) {
      result.logBroadcast = Boolean.parseBoolean(statement.getParameter("LogBroadcast").getValue());
    }

    StatementSetValue servicesSet = statement.getSet("ServicesSet");

    if (servicesSet.isPresent()) {
      for (int i = 0; i < servicesSet.size(); i++) {
        // Dependencies are appended in set order as "Type.Name" strings, and earlier entries in
        // the list are kept.
        result.addDependency(servicesSet.getElement(i).getParameter("ServiceType").getValue() + "." +
            servicesSet.getElement(i).getParameter("ServiceName").getValue());
      }
    }

    return result;
  }

  protected void checkServiceFullName(String serviceFullName) throws Exception {
    StringTokenizer tokenizer = new StringTokenizer(serviceFullName, ".");

    // Only exactly two dot-separated tokens pass, so "http.web" is accepted while "web" or
    // "n1.http.web" are rejected.
    if (tokenizer.countTokens() != 2) {
      throw new Exception("Invalid service name specified.");
    }
  }

  protected String getNodeName(String serviceFullName) throws Exception {
    String result = ModeratorUtils.extractNodeName(serviceFullName);

    // A name without a node part refers to the local node, given by the callable's own name.
    return result != null ? result : callable.getName();
  }

  protected String getServiceName(String fullServiceName) throws Exception {
    // The node qualifier is removed first, so the returned name is the bare "Type.Name".
    String serviceName = ModeratorUtils.extractComponentName(fullServiceName);
    ServiceName name = new ServiceName(serviceName);

    // An exception is thrown when the repository has no configuration for that name and type.
    if (!callable.getRepositoryAccessor().existsServiceConfiguration(name.getName(), name.getType())) {
      throw new Exception("Service not found.");
    }

    return serviceName;
  }

  protected ServiceConfigurationObject getSco(String serviceName) throws Exception {
    ServiceName name = new ServiceName(serviceName);

    return callable.getRepositoryAccessor().loadServiceConfiguration(name.getName(), name.getType());
  }

  protected ServiceContext getServiceContext(ServiceDescriptor serviceDescriptor) {
    // A null descriptor gives a null context without consulting the service manager.
    return serviceDescriptor != null ? callable.serviceManager.getServiceContext(serviceDescriptor) : null;
  }

  protected String getServiceState(String serviceName) throws Exception {
    return getServiceState(callable.getServiceManager(), serviceName);
  }

  /**
   * Returns the ComponentState name when the manager reports one, NOT_INITIALIZED for a registered
   * service without a state, and "UNREGISTERED" otherwise.
   */
  public static String getServiceState(ServiceManager manager, String serviceName) throws Exception {
    if (manager == null) {
      throw new IllegalStateException("Service Manager is not initialized.");
    }

    ComponentState state = manager.getServiceState(serviceName);

    if (state != null) {
      return state.name();
    }
    else {
      if (manager.isServiceRegistered(serviceName)) {
        return ComponentState.NOT_INITIALIZED.toString();
      }

      return "UNREGISTERED";
    }
  }


  public static class Definition extends AbstractSLStatement {
    public String serviceName;

    public Definition(String name, String serviceName) {
      super(name);
      this.serviceName = serviceName;
    }

    public String getServiceName() {
      return serviceName;
    }
  }

  public static class ManifestDefinition extends Definition {
    /**
     * Boxed fields distinguish "not specified" (null) from an explicit value, and the getters
     * below collapse null to false or -1.
     */
    public Boolean autostart;
    public Integer sequence;
    public String principal;
    public String password;
    public Trace.Level logLevel;
    public Boolean logBroadcast;
    /**
     * getDependencies returns this same list, so callers that change it change the definition.
     */
    public List<String> dependencies = new ArrayList<>();

    public ManifestDefinition(String name, String serviceName) {
      super(name, serviceName);
    }

    public void setAutostart(boolean autostart) {
      this.autostart = autostart;
    }

    public boolean isAutostart() {
      return autostart != null && autostart;
    }

    public void setSequence(int sequence) {
      this.sequence = sequence;
    }

    public int getSequence() {
      // -1 stands for no start sequence having been set.
      return sequence == null ? -1 : sequence;
    }

    public void setPrincipal(String principal) {
      this.principal = principal;
    }

    public String getPrincipal() {
      return principal;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getPassword() {
      return password;
    }

    public Trace.Level getLogLevel() {
      return logLevel;
    }

    public void setLogLevel(Trace.Level logLevel) {
      this.logLevel = logLevel;
    }

    public boolean isLogBroadcast() {
      return logBroadcast != null && logBroadcast;
    }

    public void setLogBroadcast(boolean logBroadcast) {
      this.logBroadcast = logBroadcast;
    }

    public void addDependency(String serviceName) {
      dependencies.add(serviceName);
    }

    public List<String> getDependencies() {
      return dependencies;
    }
  }

}
