package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.Trace;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.pkg.ComponentPackageManifest;
import com.alvitra.sef.pkg.PackageManifestException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Abstract Service Package operation.
 *
 */
public abstract class AbstractServicePackageOperation extends AbstractPackageOperation {

  /**
   * Service Type / Service Name parameter.
   * 
   * <p>
   * Extends CompoundParameter, so service type and service name are treated as a single parameter, for example: 'services.SampleService'.
   */
  public static class ServiceTypeNameParameter extends CompoundParameter {
    ServiceTypeNameParameter() {
      this("ServiceType", "ServiceName");
    }

    ServiceTypeNameParameter(String serviceTypeName, String serviceNameName) {
      // Define DSL syntax in following format: ServiceType.ServiceName
      setParametersDelimiter('.');
      addParameter(new IdentifierParameter("ServiceType").setName(serviceTypeName));
      addParameter(new IdentifierParameter("ServiceName").setName(serviceNameName));
    }
  }

  /**
   * Service Type / Service Name modifier.
   * 
   * <p>
   * Extends Modifier, so in DSL statement service type and service name are specified with prefix 'FOR', for example: 'FOR bank.BankService'.
   */
  public static class ForServiceTypeNameModifier extends Modifier {
    ForServiceTypeNameModifier() {
      super("FOR");
      addParameter(new ServiceTypeNameParameter());
      setSyntaxHint(SyntaxHint.SPACE);
    }
  }

  /**
   * Saves specified Component Package Manifest to repository.
   * 
   * @param manifest Component Package Manifest to be saved.
   * @param type Component type.
   * @param name Component name.
   * 
   * @throws PackageManifestException in case manifest is not saved successfully. 
   */
  protected void saveManifest(ComponentPackageManifest manifest, String type, String name) throws PackageManifestException {
    saveManifest(callable, manifest, type, name);
  }

  /**
   * Saves specified Component Package Manifest to repository.
   * 
   * @param context Runtime Context to use.
   * @param manifest Component Package Manifest to be saved.
   * @param type Component type.
   * @param name Component name.
   * 
   * @throws PackageManifestException in case manifest is not saved successfully. 
   */
  public static void saveManifest(FabricComponent context, ComponentPackageManifest manifest, String type, String name) throws PackageManifestException {
    try {
      // Lookup, optional creation, binding and commit all run in one transaction. An
      // ObjectConfigurationException is rewrapped, and no rollback is made here.
      SemanticObjectReferenceStore.beginXact(context);
      // Manifests are stored per component type under '/sys/package/manifest/<type>', keyed by
      // component name.
      ReferenceContext ref = SemanticObjectReferenceStore.lookupReferenceContext("/sys/package/manifest/" + type);
      if (ref == null) {
        // A missing area for the type is created on demand, so the first save for a new type
        // succeeds.
        ref = SemanticObjectReferenceStore.createSubcontextFromNamespace("/sys/package/manifest/" + type);
        
        Trace.logDebug(AbstractServicePackageOperation.class, "Component Package Manifest area not found. Recreation...");
      }
      
      SemanticObjectReferenceStore.setReferenceContext(ref);
      // bind is used for a new name and rebind for an existing one, so saving works as both create
      // and overwrite.
      if (SemanticObjectReferenceStore.lookup(name) == null) {
        Trace.logDebug(AbstractServicePackageOperation.class, "Creating Package Manifest for '" + type + "." + name + "'...");
        SemanticObjectReferenceStore.bind(name, manifest);
      } else {
        Trace.logDebug(AbstractServicePackageOperation.class, "Updating Package Manifest for '" + type + "." + name + "'...");
        SemanticObjectReferenceStore.rebind(name, manifest);
      }
      
      SemanticObjectReferenceStore.commitXact();
    } catch (ObjectConfigurationException exception) {
      throw new PackageManifestException("Saving of Component Package Manifest failed.", exception);
    }
  }

  /**
   * Loads Component Package Manifest from repository.
   * 
   * @param type Component type.
   * @param name Component name.
   * 
   * @return Component Package Manifest which is loaded from repository.
   * 
   * @throws PackageManifestException in case manifest is not loaded successfully.
   */
  protected ComponentPackageManifest loadManifest(String type, String name) throws PackageManifestException {
    return loadManifest(callable, type, name);
  }

  /**
   * Loads Component Package Manifest from repository.
   * 
   * @param context Runtime Context to use.
   * @param type Component type.
   * @param name Component name.
   * 
   * @return Component Package Manifest which is loaded from repository.
   * 
   * @throws PackageManifestException in case manifest is not loaded successfully.
   */
  public static ComponentPackageManifest loadManifest(FabricComponent context, String type, String name) throws PackageManifestException {
    try {
      // When the type area is missing, the method returns null before any transaction is opened;
      // callers must handle null as 'no manifest'.
      ReferenceContext ref = SemanticObjectReferenceStore.lookupReferenceContext("/sys/package/manifest/" + type);
      if (ref == null) {
        return null;
      }
      
      SemanticObjectReferenceStore.beginXact(context);
      SemanticObjectReferenceStore.setReferenceContext(ref);
      // Also returns null when the area exists but holds no entry for this name.
      ComponentPackageManifest manifest = (ComponentPackageManifest)SemanticObjectReferenceStore.lookup(name);
      SemanticObjectReferenceStore.commitXact();
      
      return manifest;
    } catch (ObjectConfigurationException exception) {
      throw new PackageManifestException("Loading of Component Package Manifest failed.", exception);
    }
  }

  protected String getServiceType(DSLStatement statement) {
    return statement.getParameter("ServiceType").getValue();
  }
  
  protected String getServiceName(DSLStatement statement) {
    return statement.getParameter("ServiceName").getValue();
  }
  
  protected ServiceManifestDefinition createServiceManifestDefinition(String serviceType, String serviceName, String packageType, String packageName) {
    return null;
  }

  /**
   * Reuses the generic manifest parsing, so the factory must return a ServiceManifestDefinition or
   * the cast fails.
   */
  protected ServiceManifestDefinition parseServiceManifestSyntax(DSLStatement statement, ManifestDefinition result) throws ParsingException {
    if (result == null) {
      result = 
          createServiceManifestDefinition(getServiceType(statement), getServiceName(statement), getPackageType(statement), getPackageName(statement));
    }
    
    return (ServiceManifestDefinition)parseManifestSyntax(statement, result);
  }

  public static class ServiceManifestDefinition extends ManifestDefinition {

    private String serviceType;
    private String serviceName;
    
    public ServiceManifestDefinition(String name, String serviceType, String serviceName, String packageType, String packageName) {
      super(name, packageType, packageName);
      
      this.serviceType = serviceType;
      this.serviceName = serviceName;
    }
    
    public ServiceManifestDefinition(String name, String serviceType, String serviceName, String packageType, String packageName, boolean autoload, int sequence) {
      // Service manifest entries are never created global.
      super(name, packageType, packageName, autoload, false, sequence);
      
      this.serviceType = serviceType;
      this.serviceName = serviceName;
    }
    
    public String getServiceType() {
      return serviceType;
    }
    
    public String getServiceName() {
      return serviceName;
    }
  }
}
