package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.java.Utils;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.repository.AbstractRepositoryOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.dispatcher.ComponentManifestManager;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.RegexpValidator;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;

/**
 * Abstract Package operation.
 *
 */
public abstract class AbstractPackageOperation extends AbstractRepositoryOperation {

  /**
   * Package Type / Package Name parameter.
   * 
   * <p>
   * Extends CompoundParameter, so package type and package name are treated as a single parameter, for example: 'sdo.TestPackage'. If parameter contains package type which is not valid, error is reported.
   */
  public static class PackageTypeNameParameter extends CompoundParameter {
    public PackageTypeNameParameter() {
      this("PackageType", "PackageName");
    }

    public PackageTypeNameParameter(String packageTypeName, String packageNameName) {
      super("PackageTypeNameParameter");

      // Regexp which defines valid values for PackageType parameter.
      StringBuilder packageTypeRegexp = new StringBuilder();
      // The (?i) flag makes the type check case-insensitive, so 'SDO.Foo' passes here and getType
      // lowercases it before lookup. Adding a PackageType constant requires extending this
      // alternation as well as getSupportedTypes.
      packageTypeRegexp.append("(?i)(");
      packageTypeRegexp.append(PackageType.client).append("|");
      packageTypeRegexp.append(PackageType.collection).append("|");
      packageTypeRegexp.append(PackageType.jdbc).append("|");
      packageTypeRegexp.append(PackageType.sdo).append("|");
      packageTypeRegexp.append(PackageType.service).append("|");
      packageTypeRegexp.append(PackageType.transport).append(")");

      // Define DSL syntax in following format: PackageType.PackageName
      setParametersDelimiter('.');
      // Only the type part is validated; the name part accepts any identifier, and unknown
      // packages surface later when the repository is queried.
      addParameter(new IdentifierParameter("PackageType").setName(packageTypeName).setValueValidator(new RegexpValidator(packageTypeRegexp.toString())));
      addParameter(new IdentifierParameter("PackageName").setName(packageNameName));
    }
  }

  /**
   * Package description modifier.
   */
  public static class PackageDescriptionModifier extends Modifier {
    public PackageDescriptionModifier() {
      super("DESCRIPTION");
      addParameter(new StringParameter("Description", '\'', '\''));
      setRequired(false);
    }
  }

  /**
   * Package collection archives modifier.
   */
  public static class PackageArchivesModifier extends Modifier {
    public PackageArchivesModifier(boolean required) {
      super("ARCHIVES");
      addParameter(new SetParameter("ArchivesSet").addParameter(new ExpressionParameter("Archive1").setName("Archive")));
      setRequired(required);
    }
  }

  /**
   * Package autoload modifier.
   */
  public static class PackageAutoloadModifier extends Modifier {
    public PackageAutoloadModifier() {
      super("AUTOLOAD");
      addParameter(new BooleanParameter("Autoload"));
      setRequired(false);
    }
  }
  
  /**
   * Package global modifier.
   */
  public static class PackageGlobalModifier extends Modifier {
    public PackageGlobalModifier() {
      super("GLOBAL");
      addParameter(new BooleanParameter("Global"));
      setRequired(false);
    }
  }

  /**
   * Package load sequence modifier.
   */
  public static class PackageSequenceModifier extends Modifier {
    public PackageSequenceModifier() {
      super("SEQUENCE");
      addParameter(new NumericParameter("LoadSequence"));
      setRequired(false);
    }
  }
  
  /**
   * Package dependencies modifier.
   */
  public static class PackageDependenciesModifier extends Modifier {
    public PackageDependenciesModifier(boolean required) {
      super("DEPENDENCIES");
      addParameter(new SetParameter("DependenciesSet").addParameter(new PackageTypeNameParameter("DependencyType", "DependencyName").setName("Dependency")));
      setRequired(required);
    }
  }
  
  /**
   * Constructor.
   */
  protected AbstractPackageOperation() {
  }
  
  /**
   * Constructor.
   */
  protected AbstractPackageOperation(boolean isAdministrative) {
    super(isAdministrative);
  }
  
  /**
   * {@inheritDoc}. 
   * 
   * Furthermore sets '@pkg' tag.
   */
  protected void createDSLSyntax(String name) {
    super.createDSLSyntax(name);
    
    syntax.addTag(OperationTag.pkg);
  }
  
  /**
   * Adds 'NO VALIDATE' modifier to package operation.
   */
  protected void addNovalidateModifier() {
    syntax.addModifier(new Modifier("NO VALIDATE", false));
  }  

  /**
   * Expects the lowercase enum constant names; any failure, including a null type, is reported as
   * an unsupported type rather than propagated.
   */
  protected static PackageType getType(String type) throws FabricException {
    try {
      return PackageType.valueOf(type.toLowerCase());
    } catch (Exception exception) {
      throw new FabricException("Type '" + type + "' is not supported.");
    }
  }

  protected static String getSupportedTypes() {
    return "The following package types are supported: " + PackageType.client + ", " + PackageType.collection + ", " + PackageType.jdbc + ", " + PackageType.sdo + ", " + PackageType.service + ", " +
        PackageType.transport + ".";
  }

  /**
   * The global check runs before any repository access, so a global request for a non-generic
   * package fails without touching the manifest. A sequence of -1 (the value when none was given)
   * appends the package instead of inserting it at a position.
   */
  protected void doRegisterPackage(ManifestDefinition definition, PackageManifestManager manifestManager) throws Exception {
    definition.checkGlobal();

    // Control that package type is valid.
    PackageType pkgType = getType(definition.getPackageType());
    Package pkg = callable.getRepositoryAccessor().getPackage(pkgType, definition.getPackageName());
    PackageDescriptor descriptor = PackageDescriptor.create(pkg, definition.autoload, definition.global);
    
    if (definition.getSequence() != -1) {
      manifestManager.addPackageAt(definition.getSequence(), descriptor);
    } else {
      manifestManager.addPackage(descriptor);
    }
  }

  /**
   * Scope changes and autoload/sequence changes are mutually exclusive: when global is set,
   * autoload and sequence are ignored even if present. Callers such as
   * AlterPackageManifestOperation reject that combination at parse time.
   */
  protected void doUpdatePackageManifest(ManifestDefinition definition, PackageManifestManager manifestManager) throws Exception {
    definition.checkGlobal();
    
    // Builds the 'type.name' key under which the manifest registers packages, for example
    // 'sdo.TestPackage'.
    String fullPackageName = definition.getPackageType() + "." + definition.getPackageName();

    // Change package scope ?
    if (definition.global != null) {
      manifestManager.setPackageScope(fullPackageName, definition.isGlobal());
      
    // Change autoload flag ?
    } else {
      PackageDescriptor descriptor = manifestManager.getPackage(fullPackageName);
      if (descriptor == null) {
        throw new Exception("Package '" + fullPackageName + "' is not registered.");
      }
  
      if (definition.autoload != null) {
        descriptor.setAutoload(definition.autoload);
      }
  
      // Change load sequence ?
      if (definition.sequence != null) {
        // Only taken when a sequence was explicitly given; getSequence never returns -1 on this
        // path.
        manifestManager.updatePackageAt(definition.getSequence(), descriptor, null);
      } else {
        manifestManager.updatePackage(descriptor, null);
      }
    }
  }

  /**
   * Subclasses using parseManifestSyntax without passing a definition must override this; the base
   * returns null, which would fail on the first field assignment below.
   */
  protected ManifestDefinition createManifestDefinition(String packageType, String packageName) {
    return null;
  }

  /**
   * Only flags present in the statement are set; absent ones stay null so the update logic can
   * tell 'not specified' apart from false. A non-numeric sequence throws NumberFormatException
   * from Integer.parseInt.
   */
  protected ManifestDefinition parseManifestSyntax(DSLStatement statement, ManifestDefinition result) throws ParsingException {
    if (result == null) {
      result = createManifestDefinition(getPackageType(statement), getPackageName(statement));
    }
    
    // Autoload flag specified ?
    if (statement.existsParameter("Autoload")) {
      result.autoload = Boolean.parseBoolean(statement.getParameter("Autoload").getValue());
    }
    
    // Global flag specified ?
    if (statement.existsParameter("Global")) {
      result.global = Boolean.parseBoolean(statement.getParameter("Global").getValue());
    }
    
    // Load sequence specified ?
    if (statement.existsParameter("LoadSequence")) {
      result.sequence = Integer.parseInt(statement.getParameter("LoadSequence").getValue());
    }
    
    return result;
  }

  /**
   * Must be overridden by subclasses that call parsePackageSyntax; the null returned here is
   * dereferenced there.
   */
  protected PackageDefinition createPackageDefinition(String packageType, String packageName) {
    return null;
  }

  protected static String getPackageType(DSLStatement statement) {
    return statement.getParameter("PackageType").getValue();
  }
  
  protected static String getPackageName(DSLStatement statement) {
    return statement.getParameter("PackageName").getValue();
  }
  
  protected PackageDefinition parsePackageSyntax(DSLStatement statement) throws ParsingException {
    PackageDefinition result = createPackageDefinition(getPackageType(statement), getPackageName(statement));
    
    if (statement.existsParameter("Description")) {
      result.description = statement.getParameter("Description").getValue();
    }

    // A missing ARCHIVES modifier yields an absent set rather than null, so isPresent guards the
    // loop.
    StatementSetValue archives = statement.getSet("ArchivesSet");
    if (archives.isPresent()) {
      for (int i = 0; i < archives.size(); i++) {
        result.addArchive(archives.getElement(i).getParameter("Archive").getValue());
      }
    }

    // Global flag specified ?
    if (statement.existsParameter("Global")) {
      result.global = Boolean.parseBoolean(statement.getParameter("Global").getValue());
    }
    
    // Autoload flag specified ?
    if (statement.existsParameter("Autoload")) {
      result.autoload = Boolean.parseBoolean(statement.getParameter("Autoload").getValue());
    }
    
    StatementSetValue dependencies = statement.getSet("DependenciesSet");
    if (dependencies.isPresent()) {
      for (int i = 0; i < dependencies.size(); i++) {
        try {
          // Each dependency is stored as a parsed type/name pair; a malformed name becomes a
          // ParsingException so it is reported as a syntax error.
          result.addDependency(Package.parseFullName(dependencies.getElement(i).getParameter("Dependency").getValue()));
        } catch (NamingException exception) {
          throw new ParsingException(exception.getMessage());
        }
      }
    }

    return result;
  }
  
  /**
   * Fills specified list with names of all packages present in repository. 
   * 
   * @param callable Runtime context.
   * @param result List to be filled with packages.
   */
  protected static void fillAllPackages(RuntimeContext callable, List<String> result) {
    // Failures are logged and swallowed, leaving the result list unchanged; completion then offers
    // nothing instead of failing. The list returned by listPackages is sorted in place.
    try {
      List<String> packages = callable.getRepositoryAccessor().listPackages();
      Collections.sort(packages);
      result.addAll(packages);
    } catch (Exception exception) {
      Trace.logException(AbstractPackageOperation.class, exception, false);
    }
  }
  
  /**
   * Fills specified list with names of all packages present in repository.
   * 
   * @param result List to be filled with packages.
   */
  protected void fillAllPackages(List<String> result) {
    fillAllPackages(callable, result);
  }

  /**
   * Fills specified list with names of all packages currently loaded. 
   * 
   * @param packages List to be filled with packages.
   */
  protected void fillLoadedPackages(List<String> packages) {
    // Loaded packages are always a subset of registered ones, since only manifest entries are
    // checked for load state.
    List<String> registered = new ArrayList<String>();
    fillRegisteredPackages(registered);
    for (String pkg : registered) {
      if (callable.getPackageManifestManager().isPackageLoaded(pkg)) {
        packages.add(pkg);
      }
    }
  }

  /**
   * Fills specified list with names of all UN-loaded packages. 
   * 
   * @param packages List to be filled with packages.
   */
  protected void fillUnLoadedPackages(List<String> packages) {
    List<String> registered = new ArrayList<String>();
    fillRegisteredPackages(registered);
    for (String pkg : registered) {
      if (callable.getPackageManifestManager().isPackageLoaded(pkg) == false) {
        packages.add(pkg);
      }
    }
  }

  /**
   * Fills specified list with full names of all packages which are registered in Runtime Package Manifest. 
   * 
   * @param packages List to be filled with packages.
   */
  protected void fillRegisteredPackages(List<String> packages) {
    packages.addAll(callable.getPackageManifestManager().listPackages());
  }
  
  /**
   * Fills specified list with full names of all packages which are NOT registered in Runtime Package Manifest.
   * 
   * @param result List to be filled with packages.
   */
  protected void fillUnregisteredPackages(List<String> result) {
    try {
      // Service packages are excluded here and are never offered as unregistered, whether or not
      // they are in the manifest.
      List<String> packages = callable.getRepositoryAccessor().listPackages();
      Collections.sort(packages);
      
      for (String pkgName : packages) {
        Pair<PackageType, String> fullPkgName = Package.parseFullName(pkgName);
        
        // Skip all SERVICE packages.
        if (fullPkgName.first != PackageType.service) {
          // Include only packages which are not registered in Package Manifest.
          if (callable.getPackageManifestManager().existsPackage(pkgName) == false) {
            result.add(pkgName);
          }
        }
      }
    } catch (Exception exception) {
      Trace.logException(this, exception, true);
    }
  }
  
  /**
   * Formats timestamp of repository package.
   * 
   * @param pkg Object for which to format time.
   */
  protected static String formatTimestamp(Package pkg) {
    // A non-positive timestamp is treated as unset and shown as 'n/a'.
    return pkg.getTimestamp() > 0 ? AbstractOperation.formatDate(pkg.getTimestamp()) : "n/a";
  }

  /**
   * Checks whether package is dependent by some service (say: whether some service depends on specified package), or not. 
   * 
   * @param pkgFullName Package for which to check whether there is some service that depends on it, or not.
   * @param session MF Session to which and from which information about warning is propagated.
   */
  protected void checkDependentPackages(String pkgFullName, MFSession session) {
    // Walk through all services and look whether they depend on specified package.
    for (ComponentManifestManager manifestManager : getServiceManifestManagers()) {
      // Each service's package is looked up under PackageType.service using the component type as
      // the package name. Lookup failures for one service are ignored so the remaining services
      // are still checked.
      try {
        // This object is Package AND Service as well.
        Package pkg = callable.getRepositoryAccessor().getPackage(PackageType.service, manifestManager.getComponent().getType());
        
        // If found, then lets raise a warning ...
        if (pkg.listDependencies().contains(pkgFullName)) {
          // Only a warning is raised; the calling operation still proceeds.
          raiseSLMessage("\nWARNING: Package Dependency (" + pkgFullName + " -> " + pkg.getFullName() + ") detected. Service '" + ModeratorUtils.makeComponentFullName(manifestManager.getComponent()) +
              "' may be affected.", session);
        }
      } catch (Exception exception) {
        // Ignore.
      }
    }
    
    // The pause after the warnings keeps this thread from continuing immediately after raising
    // them.
    Utils.sleep(100);
  }

  /**
   * Returns list of services from Package Manifest ...
   * 
   * @return list of services from Package Manifest ...
   */
  protected List<ComponentManifestManager> getServiceManifestManagers() {
    return callable.getPackageManifestManager().getComponentManifestManagers(ComponentModel.CTX_SERVICE);
  }

  /**
   * global and autoload are boxed so null means 'not specified'. isGlobal folds null to false.
   */
  protected static class Definition extends AbstractSLStatement {

    String packageType;
    String packageName;

    Boolean global;
    Boolean autoload;

    Definition(String name, String packageType, String packageName) {
      super(name);
      this.packageType = packageType;
      this.packageName = packageName;
    }

    public String getPackageType() {
      return packageType;
    }
    
    public String getPackageName() {
      return packageName;
    }

    public boolean isGlobal() {
      return global != null && global;
    }

    public void checkGlobal() throws Exception {
      PackageType type = getType(packageType);
      // Only generic package types may be global; the message names SDO and Collection as those
      // types.
      if (global != null && global && Package.isGeneric(type) == false) {
        throw new Exception("Only SDO or Collection packages can be global.");
      }
    }
  }

  protected static class LoadUnloadDefinition extends Definition {
    public boolean noValidate;
    
    protected LoadUnloadDefinition(String name, String type, String pkgName, boolean noValidate) {
      super(name, type, pkgName);
      this.noValidate = noValidate;
    }
  }

  protected static class PackageDefinition extends Definition {
    String description;
    List<String> archives;
    List<Pair<PackageType, String>> dependencies;

    PackageDefinition(String name, String packageType, String packageName) {
      super(name, packageType, packageName);
      
      archives = new ArrayList<String>();
      dependencies = new ArrayList<Pair<PackageType, String>>();
    }
    
    PackageDefinition(String name, String packageType, String packageName, String description) {
      super(name, packageType, packageName);
      
      archives = new ArrayList<String>();
      dependencies = new ArrayList<Pair<PackageType, String>>();
      this.description = description;
    }

    void addArchive(String archive) {
      archives.add(archive);
    }
    
    void addDependency(Pair<PackageType, String> pkgFullName) {
      dependencies.add(pkgFullName);
    }
  }

  protected static class ManifestDefinition extends Definition {

    Integer sequence;

    protected ManifestDefinition(String name, String type, String pkgName) {
      super(name, type, pkgName);
    }
    
    /**
     * These values are autoboxed, so every flag counts as specified, including a sequence of -1,
     * which getSequence cannot tell apart from none.
     */
    protected ManifestDefinition(String name, String type, String pkgName, boolean autoload, boolean global, int sequence) {
      super(name, type, pkgName);
      
      this.autoload = autoload;
      this.global = global;
      this.sequence = sequence;
    }

    public Integer getSequence() {
      // -1 is the 'no position' sentinel used by doRegisterPackage to append instead of inserting.
      return sequence == null ? -1 : sequence;
    }
  }
}
