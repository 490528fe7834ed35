/*
 * Answers dependency and origin questions about semantic types. It finds which types, event
 * prototypes, services, semantic maps and dataspace entities refer to a type, which semantic types
 * the classes of a repository archive or package define, and which package or archive supplies a
 * type's class. Archive names resolve to URLs through the repository accessor, and getJarFile
 * opens them. Class entries map back to semantic types through the context's semantic type cache.
 * The drop methods combine these lookups to remove an archive's types, and optionally their event
 * prototypes, before a package itself is removed.
 */
package com.alvitra.sef.utils;

import com.alvitra.Trace;
import com.alvitra.lib.jar.JarFile;
import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.lib.loader.MemoryJarFile;
import com.alvitra.lib.loader.TFCacheJarStorage;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.runtime.mf.operation.type.DescribeTypeOperation;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestException;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.slex.lang.FeedbackOperationInvoker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Provides useful utilities to get semantic types details.
 *
 */
public class SemanticUtils extends com.alvitra.sef.utils.Utils {

   /**
    * Selects class entries among archive entries and builds entry names from class names; its
    * length is kept in CLASS_SUFFIX_LENGTH for stripping it off again.
    */
   private static final String CLASS_SUFFIX = ".class";

   /**
    * Returns list of dependent semantic types.
    *
    * @param type specified semantic type
    * @param context environment context
    * @return found list
    */
   public static List<String> listDependentTypes(SemanticType type, FabricContext context) {
      // Delegates to the semantic type cache by type name; unlike the service and mapper lookups,
      // nothing is caught here, so failures reach the caller.
      return context.getSemanticTypeCache().listDependentSemanticTypes(type.getTypeName());
   }

   /**
    * Event ids whose datagram prototype uses this type, as recorded by the prototype cache.
    */
   public static List<String> listDependentEventIds(SemanticType type, FabricContext context) {
      return context.getDatagramPrototypeCache().listEventIdsByDataType(type);
   }

   /**
    * Concatenates per-type results in input order without removing duplicates, e.g. A gives [e1]
    * and B gives [e1, e2], so the result is [e1, e1, e2].
    */
   public static List<String> listDependentEventIds(List<SemanticType> types, FabricContext context) {
      List<String> result = new ArrayList<>();
      types.stream()
         .map((type)->listDependentEventIds(type, context))
            .forEach(result::addAll);
      return result;
   }

   /**
    * Walks every service of every service type in the repository and keeps the full names of
    * services with at least one event handler naming the type. A live component that is a
    * ServiceContext supplies its current configuration; otherwise the configuration is loaded from
    * the repository. A failure on one service is logged and that service skipped. A failure while
    * listing types or services is logged, and the names gathered so far are returned.
    */
   public static List<String> listDependentServices(SemanticType type, RuntimeContext context) {
      List<String> services = new ArrayList<>();
      RepositoryAccessor accessor = context.getRepositoryAccessor();
      try {
         for(String serviceType : accessor.listServiceTypes()) {
            for(String serviceName : accessor.listServicesByType(serviceType)) {
               try {
                  // Matches the name "prototype" in any letter case.
                  if(serviceName.equalsIgnoreCase("prototype")) {
                     continue;
                  }
                  String serviceFullName = ServiceDescriptor.getFullName(serviceType, serviceName);
                  FabricComponent component = context.lookupComponentByFQName(serviceFullName);
                  ServiceConfigurationObject sco = component instanceof ServiceContext
                          ? ((ServiceContext)component).getServiceConfiguration()
                       : accessor.loadServiceConfiguration(serviceName, serviceType);
                  // Either handler side may be null; a handler matches when its request or
                  // response semantic type equals the type name exactly.
                  if(sco.getEventHandlers().stream().anyMatch(
                          (handler) -> (handler.getRequestSemanticType() != null
                               && handler.getRequestSemanticType().equals(type.getTypeName()))
                                    || (handler.getResponseSemanticType() != null
                                          && handler.getResponseSemanticType().equals(type.getTypeName()))
                  )) {
                     services.add(serviceFullName);
                  }
               } catch(Exception exception) {
                  Trace.logException(Utils.class, exception, false);
               }
            }
         }
      } catch(Exception exception) {
         Trace.logException(Utils.class, exception, false);
      }
      return services;
   }

   /**
    * Loads every semantic map in the repository and keeps those whose target or any non-null
    * source has this type name. Each hit is prefixed with SemanticMap's simple name, so mapper
    * "orders" yields "SemanticMap.orders". A map that loads as null is logged as an error and
    * skipped. Any other per-map failure is logged and skipped.
    */
   public static List<String> listDependentMappers(SemanticType type, RuntimeContext context) {
      List<String> dependentMappers = new ArrayList<>();
      try {
         List<String> mappers = SemanticMapRepositoryUtils.listSemanticMaps();
         for(String mapper : mappers) {
            try {
               SemanticMap semanticMap = SemanticMapRepositoryUtils.lookupSemanticMap(mapper);
               if (semanticMap == null) {
                  Trace.logError(DescribeTypeOperation.class,
                          "Loading semantic mapper '" + mapper + "' from repository failed.");
                  continue;
               }

               if (semanticMap.getTarget() != null && semanticMap.getTarget().getSemanticType().equals(type.getTypeName())) {
                  dependentMappers.add(SemanticMap.class.getSimpleName() + "." + mapper);
                  // Skipping the source check means a map that matches on both target and source
                  // is listed only once.
                  continue;
               }

               if (semanticMap.getSources().stream().anyMatch(
                   (sourceObject) -> sourceObject != null && sourceObject.getSemanticType().equals(type.getTypeName())
               )) {
                  dependentMappers.add(SemanticMap.class.getSimpleName() + "." + mapper);
               }
            } catch (Exception exception) {
               Trace.logException(Utils.class, exception, false);
            }
         }
      } catch(Exception exception) {
         Trace.logException(Utils.class, exception, false);
      }
      return dependentMappers;
   }

   /**
    * Maps a category label to dependent names and leaves out empty categories, so a type with no
    * dependents, or a null type, gives an empty map. With localOnly, the cache-based "Types" and
    * "Events" categories are not computed, while services, mappers and dataspace entities still
    * are.
    */
   public static Map<String, List<String>> getDependencies(SemanticType type, RuntimeContext context, boolean localOnly) {
      Map<String, List<String>> result = new HashMap<>();
      if(type != null) {
         if(!localOnly) {
            putNonEmpty("Types", listDependentTypes(type, context), result);
            putNonEmpty("Events", listDependentEventIds(type, context), result);
         }
         putNonEmpty("Services", listDependentServices(type, context), result);
         putNonEmpty("Artifacts", listDependentMappers(type, context), result);
         // Adds the dataspace categories directly to the same result map.
         getDataspaceDependencies(type, context, result);
      }
      return result;
   }

   /**
    * Returns only the dataspace categories, in a fresh map.
    */
   public static Map<String, List<String>> getDataspaceDependencies(
      SemanticType type, RuntimeContext context) {
      Map<String, List<String>> result = new HashMap<>();
      getDataspaceDependencies(type, context, result);
      return result;
   }

   /**
    * The dataspace manager returns references grouped by integer entity kind. Four of those kinds
    * are copied under readable labels, each only when non-empty, and other keys in the returned
    * map are ignored.
    */
   public static void getDataspaceDependencies(
          SemanticType type, RuntimeContext context, Map<String, List<String>> result) {
      HashMap<Integer, List<String>> references = context.getDataspaceManager().getSemanticTypeReferences(type);
      // keys are dataspace entity kinds
      putNonEmpty("Collections", references.get(3), result);
      putNonEmpty("Functions", references.get(17), result);
      putNonEmpty("Actors", references.get(32), result);
      putNonEmpty("Triggers", references.get(9), result);
   }

   /**
    * Empty lists are never stored, so a missing key means no dependents of that kind.
    */
   private static void putNonEmpty(String key, List<String> value, Map<String, List<String>> to) {
      if(!value.isEmpty()) {
         to.put(key, value);
      }
   }

   /**
    * Checks the same categories as getDependencies but stops at the first non-empty one, so the
    * later repository scans run only when earlier checks find nothing. The dataspace check here
    * counts every reference kind, not just the four labelled ones.
    */
   public static boolean hasDependencies(SemanticType type, RuntimeContext context, boolean localOnly) {
      return (!localOnly && (
                    !listDependentTypes(type, context).isEmpty()
                 || !listDependentEventIds(type, context).isEmpty()
         ))
             || !listDependentServices(type, context).isEmpty()
             || !listDependentMappers(type, context).isEmpty()
             || hasDependentDataspaceEntities(type, context);
   }

   /**
    * True as soon as any entity kind has at least one reference.
    */
   private static boolean hasDependentDataspaceEntities(SemanticType type, RuntimeContext context) {
      return context.getDataspaceManager().getSemanticTypeReferences(type).values().stream()
                 .anyMatch((entities) -> !entities.isEmpty());
   }

   /**
    * Picks the extension or library archive URL by the flag and scans that single archive.
    */
   public static List<SemanticType> getRelatedSemanticTypes(String archiveName, boolean isExtArchive, RuntimeContext context) throws Exception {
      return getRelatedSemanticTypes(Arrays.asList((isExtArchive
          ? context.getRepositoryAccessor().getExtensionArchiveURL(archiveName)
          : context.getRepositoryAccessor().getArchiveURL(archiveName))), context);
   }

   /**
    * Scans every library JAR the package lists and gathers the types from all of them into one
    * list.
    */
   public static List<SemanticType> getRelatedSemanticTypes(Package pkg, RuntimeContext context) throws Exception {
      List<URL> urls = new ArrayList<>();
      for(String jar : pkg.listJARs()) {
         urls.add(context.getRepositoryAccessor().getArchiveURL(jar));
      }
      return getRelatedSemanticTypes(urls, context);
   }

   /**
    * A package missing from the repository is reported as a PackageManifestException rather than
    * as an empty list.
    */
   public static List<SemanticType> getRelatedSemanticTypes(PackageDescriptor descriptor, RuntimeContext context) throws Exception {
      Package pkg = context.getRepositoryAccessor().getPackage(descriptor.getPackageType(), descriptor.getPackageName());
      if(pkg == null) {
         throw new PackageManifestException("Package '" + descriptor.getFullName() + "' is not found in repository.");
      }
      return getRelatedSemanticTypes(pkg, context);
   }

   /**
    * Results accumulate in URL order; a class found in several archives contributes its type once
    * per archive.
    */
   public static List<SemanticType> getRelatedSemanticTypes(List<URL> urls, FabricContext context) throws Exception {
      List<SemanticType> result = new ArrayList<>();
      for(URL url : urls) {
         getRelatedSemanticTypes(url, context, result);
      }
      return result;
   }

   /**
    * Same scan over an archive held in memory, without using the repository or the cache storage.
    */
   public static List<SemanticType> getRelatedSemanticTypes(byte[] jarContent, FabricContext context) throws Exception {
      List<SemanticType> result = new ArrayList<>();
      doGetRelatedSemanticTypes(new MemoryJarFile(jarContent).listEntries(), context, result);
      return result;
   }

   private static void getRelatedSemanticTypes(URL url, FabricContext context, List<SemanticType> result) throws Exception {
      doGetRelatedSemanticTypes(getJarFile(url).listEntries(), context, result);
   }

   private final static int CLASS_SUFFIX_LENGTH = CLASS_SUFFIX.length();

   /**
    * Turns each entry ending in ".class" into a binary class name by stripping the suffix and
    * replacing '/' with '.', so "a/b/Order.class" becomes "a.b.Order". Nested classes keep their
    * '$' form. Only names that the type cache resolves to a semantic type are kept.
    */
   private static void doGetRelatedSemanticTypes(List<String> entries, FabricContext context, List<SemanticType> result) throws Exception {
      SemanticTypeCache typeCache = context.getSemanticTypeCache();
      entries.stream().filter((entry) -> entry.endsWith(CLASS_SUFFIX))
             .map((entry) -> entry.substring(0, entry.length() - CLASS_SUFFIX_LENGTH)
                                            .replace('/', '.'))
             .map(typeCache::lookupSemanticClass)
             .filter(Objects::nonNull)
         .forEach(result::add);
   }

   public static JarFile getExtJarFile(String jarName, RuntimeContext context) throws Exception {
      return getJarFile(context.getRepositoryAccessor().getExtensionArchiveURL(jarName));
   }

   public static JarFile getLibJarFile(String jarName, RuntimeContext context) throws Exception {
      return getJarFile(context.getRepositoryAccessor().getArchiveURL(jarName));
   }

   /**
    * Tries the cache storage singleton first. If that throws IOException, it opens the URL's file
    * part under the relative ".tfcache/" directory, resolved against the working directory. Only a
    * failure of this second attempt is reported, as a UtilitiesException wrapping its cause.
    * Non-IO exceptions from the first attempt propagate unchanged.
    */
   public static JarFile getJarFile(URL url) throws Exception {
      try {
         return new JarFile(TFCacheJarStorage.getInstance().getJarFile(url));
      } catch(IOException ignored) { }
      try {
         return new JarFile(new File(".tfcache/" + url.getFile()));
      } catch(IOException exception) {
         throw new UtilitiesException("Loading archive '" + url + "' from cache failed.", exception);
      }
   }

   /**
    * A non-null getInfo result is returned as is, and system types get an info with only the type
    * set. Otherwise the class is loaded through the system class loader chain and its loader
    * inspected. If the class cannot be found, every repository library archive outside those of
    * loaded packages is searched, and the first archive holding the class, with its package, fills
    * the info. Every other failure falls through to an info with only the type.
    */
   public static SemanticTypeInfo getSemanticTypeInfo(SemanticType type, RuntimeContext context) {
      if(getInfo(type) != null) {
         return getInfo(type);
      } else if(!type.isSystem()) {
         try {
            return doGetSemanticTypeInfo(
                type,
                ClassUtils.loadClass(type.getClassName(), context.getSystemClassLoaderChain()).getClassLoader(),
                context
            );
         } catch(ClassNotFoundException | NoClassDefFoundError exception) {
            try {
               String jar = getLibArchiveByClass(type.getClassName(), listLoadedLibArchives(context), context);
               return new SemanticTypeInfo(
                   type, null, jar != null ? context.getPackageManifestManager().getPackageByArchive(jar) : null, jar
               );
            } catch (Throwable ignored) { }
         } catch(Throwable ignored) { }
      }
      return new SemanticTypeInfo(type, null, null, null);
   }

   /**
    * Name-based variant: a class the cache does not know still gets its origin resolved, with a
    * null type in the result.
    */
   public static SemanticTypeInfo getSemanticTypeInfo(String className, RuntimeContext context) {
      SemanticType type = context.getSemanticTypeCache().lookupSemanticClass(className);
      return (type != null && type.isSystem()) ? new SemanticTypeInfo(type, null, null, null) : doGetSemanticTypeInfo(type, className, context);
   }

   /**
    * Inspects the given class's own loader instead of reloading the class by name. A system type,
    * or any failure, yields an info holding only the type, which may be null.
    */
   public static SemanticTypeInfo getSemanticTypeInfo(Class cls, RuntimeContext context) {
      SemanticType type = context.getSemanticTypeCache().lookupSemanticClass(cls);
      if(type == null || !type.isSystem()) {
         try {
            return doGetSemanticTypeInfo(type, cls.getClassLoader(), context);
         } catch(Throwable ignored) { }
      }
      return new SemanticTypeInfo(type, null, null, null);
   }

   /**
    * Same load-then-search fallback as the SemanticType variant, keyed by class name and without
    * the getInfo shortcut.
    */
   private static SemanticTypeInfo doGetSemanticTypeInfo(SemanticType type, String className, RuntimeContext context) {
      try {
         return doGetSemanticTypeInfo(
             type,
             ClassUtils.loadClass(className, context.getSystemClassLoaderChain()).getClassLoader(),
             context
         );
      } catch(ClassNotFoundException | NoClassDefFoundError exception) {
         try {
            String jar = getLibArchiveByClass(className, listLoadedLibArchives(context), context);
            return new SemanticTypeInfo(
                type, null, jar != null ? context.getPackageManifestManager().getPackageByArchive(jar) : null, jar
            );
         } catch(Throwable ignored) { }
      } catch(Throwable ignored) { }
      return new SemanticTypeInfo(type, null, null, null);
   }

   /**
    * Only FabricClassLoaders reveal an origin. A loader bound to a package reports its descriptor
    * and the JAR holding the class, taken directly when the package has one JAR and otherwise
    * found by scanning the package's JARs. A loader named like a ".jar" that exists as an
    * extension archive reports that name in the second slot. Any other loader gives an info with
    * only the type set.
    */
   private static SemanticTypeInfo doGetSemanticTypeInfo(
       SemanticType type, ClassLoader classLoader, RuntimeContext context
   ) throws Exception {
      if(classLoader instanceof FabricClassLoader fabricLoader) {
         if(fabricLoader.getPackageDescriptor() != null) {
            List<String> jars = fabricLoader.getPackage().listJARs();
            String jar = jars.size() == 1 ? jars.get(0) : getLibArchiveByClass(type.getClassName(), fabricLoader.getPackage(), context);
            return new SemanticTypeInfo(type, null, fabricLoader.getPackageDescriptor(), jar);
         } else if(fabricLoader.getName().endsWith(".jar") && context.getRepositoryAccessor().existsExtensionArchive(fabricLoader.getName())) {
            return new SemanticTypeInfo(type, fabricLoader.getName(), null, null);
         }
      }
      return new SemanticTypeInfo(type, null, null, null);
   }

   /**
    * System types count as global without resolving where they come from.
    */
   public static boolean isSemanticTypeGlobal(SemanticType type, RuntimeContext context) {
      return type.isSystem() || getSemanticTypeInfo(type, context).isGlobal();
   }

   /**
    * A null loader means the bootstrap loader, so the class is looked up as a semantic type by
    * name and judged through the SemanticType route; a class the cache does not know is not
    * global.
    */
   public static boolean isSemanticTypeGlobal(Class cls, RuntimeContext context) {
      ClassLoader classLoader = cls.getClassLoader();
      if(classLoader != null) {
         return getSemanticTypeInfo(cls, context).isGlobal();
      }

      SemanticType type = context.getSemanticTypeCache().lookupSemanticClass(cls.getName());
      return type != null && isSemanticTypeGlobal(type, context);
   }

   /**
    * Checks whether the <code>archive</code> contains class for the specified class name.
    *
    * @param archive archive content
    * @param className class full name
    * @return true if archive contains class for specified class name, or false otherwise
    * @throws ArchiveException in case of operation with memory archive failed
    */
   public static boolean isArchiveContainsClass(byte[] archive, String className) throws ArchiveException {
      return isArchiveContainsEntry(archive, convertToEntryName(className));
   }

   /**
    * Checks whether the <code>archive</code> contains entry <code>entryName</code>.
    *
    * @param archive archive content
    * @param entryName entry name
    * @return true if archive contains entry <code>entryName</code>, or false otherwise
    * @throws ArchiveException in case of operation with memory archive failed
    */
   public static boolean isArchiveContainsEntry(byte[] archive, String entryName) throws ArchiveException {
      try {
         return new MemoryJarFile(archive).existsEntry(entryName);
      } catch(Exception exception) {
         // Every failure, including a malformed archive, surfaces as ArchiveException, so callers
         // handle a single checked type.
         throw new ArchiveException("Operation in memory archive failed.", exception);
      }
   }

   /**
    * Converts <code>className</code> specified to entry name in archive.
    *
    * @param className class to convert to zip name
    * @return <code>className</code> specified converted to zip entry name
    */
   protected static String convertToEntryName(String className) {
      return MemoryJarFile.convertClassNameToPathInJar(className) + CLASS_SUFFIX;
   }

   /**
    * Returns the first JAR, in the package's listed order, that holds the class, or null; each
    * check opens the archive through getJarFile.
    */
   public static String getLibArchiveByClass(String className, Package pkg, RuntimeContext context) throws Exception {
      for(String jar : pkg.listJARs()) {
         if(existsClassInArchive(className, context.getRepositoryAccessor().getArchiveURL(jar))) {
            return jar;
         }
      }
      return null;
   }

   /**
    * Scans repository library archives in listing order, skipping those in excludedArchives, where
    * null excludes nothing; the first match wins, and null means no archive holds the class.
    */
   public static String getLibArchiveByClass(String className, Set<String> excludedArchives, RuntimeContext context) throws Exception {
      RepositoryAccessor accessor = context.getRepositoryAccessor();
      for(String archive : accessor.listArchives()) {
         if((excludedArchives == null || !excludedArchives.contains(archive))
             && existsClassInArchive(className, accessor.getArchiveURL(archive))) {
            return archive;
         }
      }
      return null;
   }

   /**
    * Requires an exact string match with the entry name from MemoryJarFile, so the class must sit
    * at exactly that path.
    */
   public static boolean existsClassInArchive(String className, URL url) throws Exception {
      String classEntry = MemoryJarFile.convertClassNameToEntryInJar(className);
      return getJarFile(url).listEntries().stream().anyMatch(entry -> entry.equals(classEntry));
   }

   /**
    * Union of the JAR names of all loaded packages; a package that fails to load is left out
    * without notice, so the set may be incomplete.
    */
   public static Set<String> listLoadedLibArchives(RuntimeContext context) {
      Set<String> result = new HashSet<>();
      for(String pkgName : context.getPackageManifestManager().listLoadedPackages()) {
         try {
            Package pkg = context.getRepositoryAccessor().getPackage(pkgName);
            result.addAll(pkg.listJARs());
         } catch(Throwable ignored) { }
      }
      return result;
   }

   /**
    * With dropTypes, each library JAR of the package has its types, and with dropAll their event
    * prototypes, removed before the package itself; dropArchives is passed on to removePackage.
    * Without force, the first JAR whose types have dependencies aborts with an exception, after
    * JARs handled before it have already had their types removed.
    */
   public static void dropPackage(
           PackageType packageType, String packageName, boolean dropArchives, boolean dropTypes, boolean dropAll,
           boolean force, RuntimeContext context, FeedbackOperationInvoker feedback
   ) throws Exception {

      if(dropTypes) {
         for(String jarName : context.getRepositoryAccessor().getPackage(packageType, packageName).listJARs()) {
            dropArchiveDependentEntities(jarName, false, force, dropAll, context, feedback);
         }
      }
      context.getRepositoryAccessor().removePackage(packageType, packageName, dropArchives);
   }

   public static void dropArchiveDependentEntities(
           String jarName, boolean isExt, boolean force, boolean dropAll, RuntimeContext context, FeedbackOperationInvoker feedback
   ) throws Exception {

      // All types are checked before anything is removed, so without force a single dependent type
      // leaves this archive untouched. The check uses the semantic type factory's hasDependencies,
      // not the one in this class.
      List<SemanticType> types = getRelatedSemanticTypes(jarName, isExt, context);
      if(!force) {
         for(SemanticType type : types) {
            if(context.getSemanticTypeFactory().hasDependencies(type)) {
               throw new Exception("At least one semantic type of archive '" + jarName + "' has dependencies.");
            }
         }
      }

      // Prototypes go before the types they use. Each removal failure becomes a feedback line and
      // the loop continues; with a null feedback it is dropped.
      if(dropAll) {
         listDependentEventIds(types, context)
             .forEach(
                 (eventId) -> {
                    try {
                       PrototypeFactory.removePrototype(eventId, force);
                       if(feedback != null) {
                          feedback.addFeedback("Event prototype [" + eventId + "] removed.");
                       }
                    } catch(DatagramFactoryException exception) {
                       if(feedback != null) {
                          feedback.addFeedback("Removing event prototype [" + eventId + "] failed. "
                                                  + "Cause: " + exception.getMessage());
                       }
                    }
                 }
                 );
      }

      // Each type is removed independently. A SemanticTypeFactoryException becomes feedback, while
      // an unchecked exception escapes forEach and stops the remaining removals.
      types.forEach(
          (type) -> {
             try {
                TypeFactory.removeSemanticType(type.getTypeName(), force);
                if(feedback != null) {
                   feedback.addFeedback("Semantic type '" + type.getTypeName() + "' removed.");
                }
             } catch(SemanticTypeFactoryException exception) {
                if(feedback != null) {
                   feedback.addFeedback("Removing semantic type '" + type.getTypeName() + "' failed. "
                                           + "Cause: " + exception.getMessage());
                }
             }
          }
          );
   }

   /**
    * The scanned archive's own name is then removed from all four sets so it never lists itself.
    */
   public static ArchiveDependencies getArchiveDependencies(String archiveName, boolean isExtArchive, RuntimeContext context) throws Exception {
      ArchiveDependencies result = doGetArchiveDependencies(
          getRelatedSemanticTypes(archiveName, isExtArchive, context), context
      );
      finalizeArchiveDependencies(result, Arrays.asList(archiveName));
      return result;
   }

   public static ArchiveDependencies getPackageDependencies(Package pkg, RuntimeContext context) throws Exception {
      ArchiveDependencies result = doGetArchiveDependencies(getRelatedSemanticTypes(pkg, context), context);
      // Excluding every JAR of the package keeps references among its own archives out of the
      // result.
      finalizeArchiveDependencies(result, pkg.listJARs());
      return result;
   }

   /**
    * For each type, archives providing its component types go to the backward sets, and archives
    * of types depending on it go to the forward sets. Extension and library archives are kept
    * apart, and the sets merge duplicates across types.
    */
   private static ArchiveDependencies doGetArchiveDependencies(List<SemanticType> types, RuntimeContext context) throws Exception {
      SemanticTypeCache cache = context.getSemanticTypeCache();
      ArchiveDependencies result = new ArchiveDependencies();
      for(SemanticType type : types) {
         addArchiveDependency(cache.listComponentSemanticTypes(type.getTypeName()), context, result.backwardExt, result.backwardLib);
         addArchiveDependency(cache.listDependentSemanticTypes(type.getTypeName()), context, result.forwardExt, result.forwardLib);
      }
      return result;
   }

   private static void addArchiveDependency(List<String> types, RuntimeContext context, Set<String> extResult, Set<String> libResult) throws Exception {
      for(String typeName : types) {
         // Type names the cache cannot resolve to a class are skipped.
         String className = context.getSemanticTypeCache().resolveSemanticType(typeName);
         if(className != null) {
            extResult.addAll(context.getClassLoaderRegistry().listExtArchivesByClass(className));
            libResult.addAll(context.getClassLoaderRegistry().listLibArchivesByClass(className, null));
         }
      }
   }

   /**
    * Removes each name from all four sets; a name absent from a set is ignored.
    */
   private static void finalizeArchiveDependencies(ArchiveDependencies dependencies, List<String> archiveNames) {
      archiveNames.forEach(
         (archiveName) -> {
            dependencies.backwardExt.remove(archiveName);
            dependencies.backwardLib.remove(archiveName);
            dependencies.forwardExt.remove(archiveName);
            dependencies.forwardLib.remove(archiveName);
         }
         );
   }

   /**
    * Result holder filled in place: backward sets name archives the scanned types build on,
    * forward sets name archives whose types depend on them, each split into extension and library
    * archives.
    */
   public static class ArchiveDependencies {
      public Set<String> backwardExt;
      public Set<String> backwardLib;
      public Set<String> forwardExt;
      public Set<String> forwardLib;

      public ArchiveDependencies() {
         this.backwardExt = new HashSet<>();
         this.backwardLib = new HashSet<>();
         this.forwardExt = new HashSet<>();
         this.forwardLib = new HashSet<>();
      }
   }

   private interface ArchivesGetter {
      List<String> get(String archiveName) throws Exception;
   }
}
