/*
 * Package manifest manager for one component. The constructor adds a component loader registry
 * under the component's full name to the runtime registry, starts from an empty
 * ComponentPackageManifest and registers this manager with the runtime manifest manager;
 * completeDestroy removes that registration. The manifest is saved and loaded in the semantic
 * object reference store, bound by component name under the reference context
 * /sys/package/manifest/ followed by the component type. Global packages, scope changes and
 * validation are refused, and each dependency must already exist and be loaded in the context's
 * package manifest manager.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.pkg.ComponentPackageManifest;
import com.alvitra.sef.pkg.PackageManifestException;

import javax.naming.NamingException;

public class ComponentManifestManager
  extends AbstractPackageManifestManager
{
  protected RuntimeLoaderRegistryImpl runtimeRegistry;
  protected FabricComponent component;

  public ComponentManifestManager(RuntimeContext context, FabricComponent component)
  {
    super(context);

    // The cast requires that the runtime's loader registry is a RuntimeLoaderRegistryImpl; any
    // other registry type fails with ClassCastException.
    this.runtimeRegistry = (RuntimeLoaderRegistryImpl)context.manifestManager.loaderRegistry;
    // component must be assigned before the next line, because getComponentName builds the
    // registry name from it.
    this.component = component;

    loaderRegistry = runtimeRegistry.addComponentRegistry(getComponentName());

    // Starts with an empty manifest; doLoadManifest replaces it only if a stored manifest is
    // found.
    manifest = new ComponentPackageManifest();
    context.manifestManager.addComponentManifestManager(this);
  }

  /**
   * Removes the registration made in the constructor.
   */
  protected void completeDestroy()
  {
    context.manifestManager.removeComponentManifestManager(this);
  }

  public FabricComponent getComponent() { return component; }

  public String getComponentName() { return ModeratorUtils.makeComponentFullName(component); }

  /**
   * Always throws, so package scope cannot be changed through a component manifest.
   */
  public void setPackageScope(String packageName, boolean global) throws NamingException, PackageManifestException
  {
    throw new PackageManifestException("Operation is not supported");
  }

  public void validatePackage(String packageName) throws NamingException, PackageManifestException
  {
    throw new PackageManifestException("Operation is not supported");
  }

  /**
   * No service packages are processed for a component.
   */
  protected void processServicePackages() throws PackageManifestException
  {

  }

  protected void processGlobalPackages() throws PackageManifestException
  {

      // Global packages don't exist

  }

  protected void doSaveManifest() throws PackageManifestException
  {
    try
    {
      // The transaction is opened for this component before the manifest area is looked up, so the
      // lookup, any creation and the bind happen inside it.
      SemanticObjectReferenceStore.beginXact(component);
      ReferenceContext refCxt = SemanticObjectReferenceStore.lookupReferenceContext(
        "/sys/package/manifest/" + component.getType());
      if (refCxt == null)
      {
        // A missing area is created from the namespace and then used like an existing one.
        refCxt = SemanticObjectReferenceStore.createSubcontextFromNamespace("/sys/package/manifest/" + component.getType());
        Trace.logDebug(this, "Component Package Manifest area not found. Recreation...");
      }
      SemanticObjectReferenceStore.setReferenceContext(refCxt);
      // bind is used for a name not yet present and rebind for an existing one, so each save
      // either creates or overwrites the stored manifest.
      if (SemanticObjectReferenceStore.lookup(component.getName()) == null)
      {
        Trace.logDebug(this, "Creating Package Manifest" + forComponent() + "...");
        SemanticObjectReferenceStore.bind(component.getName(), manifest);
      }
      else
      {
        Trace.logDebug(this, "Updating Package Manifest" + forComponent() + "...");
        SemanticObjectReferenceStore.rebind(component.getName(), manifest);
      }
      SemanticObjectReferenceStore.commitXact();
    }
    catch (ObjectConfigurationException e)
    {
      // A failure at any step is wrapped with the component's name; commitXact is not reached in
      // that case.
      throw new PackageManifestException("Saving Component Package Manifest" + forComponent() + " failed.", e);
    }
  }

  protected void doLoadManifest() throws PackageManifestException
  {
    try
    {
      // The area is looked up outside a transaction; the transaction is begun only when the area
      // exists, and a missing area leaves the current manifest in place.
      ReferenceContext refCxt = SemanticObjectReferenceStore.lookupReferenceContext("/sys/package/manifest/" + component.getType());
      if(refCxt != null)
      {
        SemanticObjectReferenceStore.beginXact(component);

        SemanticObjectReferenceStore.setReferenceContext(refCxt);
        ComponentPackageManifest manifest =
          (ComponentPackageManifest)SemanticObjectReferenceStore.lookup(component.getName());
        // When nothing is bound under the component's name, the manifest already held is kept.
        if(manifest != null)
        {
          this.manifest = manifest;
          Trace.logDebug(this, "Component Package Manifest" + forComponent() + " loaded.");
        }

        SemanticObjectReferenceStore.commitXact();
      }
      else
        Trace.logDebug(this, "Component Package Manifest area not found. Loading Package Manifest skipped.");
    }
    catch (ObjectConfigurationException e)
    {
      throw new PackageManifestException("Loading Component Package Manifest" + forComponent() + " failed.", e);
    }
  }

  protected String getManifestType()
  {
    return "Component";
  }

  protected String forComponent()
  {
    return " for '" + getComponentName() + "'";
  }

  protected void checkGlobalPackage(AbstractPackageDescriptor packageDescriptor, AbstractPackage packageObject) throws PackageManifestException
  {
    // A package is rejected if either its descriptor or the package object is marked global.
    if (packageDescriptor.isGlobal() || packageObject.isGlobal())
      throw new PackageManifestException("Only packages in Runtime Package Manifest can be global.");
  }

  protected void checkDependencies(com.alvitra.repository.pkg.Package packageObject) throws PackageManifestException
  {
    try
    {
      // Dependencies are checked in order, and the first failing one aborts the check; existence
      // is tested before loaded state, so a missing package reports "not found".
      for (String dependency : packageObject.listDependencies())
      {
        if (!context.getPackageManifestManager().existsPackage(dependency))
          throw new PackageManifestException("Dependency package '" + dependency + "' not found.");
        else if (!context.getPackageManifestManager().isPackageLoaded(dependency))
          throw new PackageManifestException("Dependency package '" + dependency + "' not loaded.");
      }
    }
    catch (NamingException e)
    {
      // A naming failure during the lookups is wrapped as a PackageManifestException.
      throw new PackageManifestException(e);
    }
  }
}
