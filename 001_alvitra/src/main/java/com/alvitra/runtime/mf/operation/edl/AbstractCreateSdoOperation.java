/*
 * Creates an SDO class and the package and semantic-type records around it, with the actual class
 * generation left to subclasses. doInvoke first parses the trailing modifiers into a
 * CreateSdoAfterBodyParameters object and builds the full class name. It then rejects the
 * statement on conflicts with ext or lib archives, semantic types, archive entries or package
 * contents. Only after every check passes does it call onGenerateSdoAndWriteToJarFile. It then
 * makes sure the package holds the archive and is stored, registered and loaded, and finally
 * registers or removes the semantic type. The nested class both declares the modifiers on a syntax
 * and reads them back from a parsed statement, so the modifier and parameter names in the two
 * places must stay in step.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.lib.jar.JarFile;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.utils.SemanticTypeInfo;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.function.Consumer;

/**
 * DSL operation to create new SDO object.
 *
 */
public abstract class AbstractCreateSdoOperation extends AbstractSdoOperation {
	/**
	 * Subclasses call this from fillDSLSyntax so every create or alter statement accepts the same
	 * trailing modifiers; getCommonAfterBodyModifiersDescription supplies the matching help text.
	 */
	protected static void addCommonAfterBodyModifiers(DSLStatementSyntax syntax) {
		AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.addAfterBodyModifiers(syntax);
	}
	
	protected static String getCommonAfterBodyModifiersDescription() {
		return AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.getAfterBodyModifiersDescription();
	}
	
	@Override
    protected SLResponse doInvoke(Definition definition, FeedbackInvoker fi) throws Exception {
        DSLStatement statement = definition.getStatement();
        // Parsing with create set to true is what fills namespace, archiveName, packageName and
        // the add flags; with false those fields would stay null or false and the class name and
        // package lookups below would have nothing to work with.
        AbstractCreateSdoOperation.CreateSdoAfterBodyParameters asabp =
        		AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.parseAfterBodyModifiers(this, statement, true);
        String sdoSemanticType = statement.getParameter("ObjectName").getValue();
        String typeName = statement.getParameter("AliasName").getValue();
        String className = SdoUtils.makeFullClassName(asabp.namespace, sdoSemanticType);
        
        // An entry in an ext archive always rejects the statement, while a lib archive hit rejects
        // only when it is a different archive from the target, so regenerating a class into the
        // archive it already lives in passes.
        SemanticTypeInfo oci = SemanticUtils.getSemanticTypeInfo(className, callable);
        
        // check semantic type class existence
        if (oci.getExtJar() != null) {
        	throw new Exception("SDO class '" + className + "' already exists in ext archive '" + oci.getExtJar() + "'.");
        }
        
        if (oci.getLibJar() != null && !oci.getLibJar().equals(asabp.archiveName)) {
        	throw new Exception("SDO class '" + className + "' already exists in lib archive '" + oci.getLibJar() + "'.");
        }
        
        // check semantic type
        if (!asabp.noType) {
        	// Skipped under "no type", since no type will be registered; otherwise a system type
        	// can never be replaced, and an existing type passes only if it already names the same
        	// class.
        	SemanticType st = callable.getSemanticTypeCache().lookupSemanticType(sdoSemanticType);
        	if (st != null)
        	{
        		if (st.isSystem()) {
        			throw new EDLException("Semantic type with name '" + sdoSemanticType + "' is system type and cannot be changed.");
        		}
        		else if (!st.getClassName().equals(className)) {
        			throw new EDLException("Semantic type with name '" + sdoSemanticType + "' already exists " +
    		                "and references another class '" + st.getClassName() + "'.");
        		}
        	}
        }
        
        // check specified target archive (only when add is set)
        if (asabp.addArchive && callable.getRepositoryAccessor().existsArchive(asabp.archiveName)) {
        	// Runs only for ADD on an archive that already exists: the class entry and its
        	// validator entry must both be absent, whereas REPLACE skips this check entirely.
        	JarFile jf = SemanticUtils.getLibJarFile(asabp.archiveName, callable);    
	        String classPathInJar = SdoUtils.getClassPathInJar(className);
	        String validatorClassPathInJar = SdoUtils.getValidatorClassPathInJar(className);
	        if (jf.existsEntry(classPathInJar)) {
	        	throw new Exception("Target archive '" + asabp.archiveName + "' already contains class '" + classPathInJar + "'.");
	        }
	        
	        if (jf.existsEntry(validatorClassPathInJar)) {
	        	throw new Exception("Target archive '" + asabp.archiveName + "' already contains class '" + validatorClassPathInJar + "'.");
	        }
        }
        
        // check specified target package (only when add requested)
        Package pkg = null;
        // pkg stays null when the repository has no such package and is created after generation;
        // with ADD PACKAGE, an existing package that already lists the archive is rejected here,
        // before anything is generated.
        if (callable.getRepositoryAccessor().existsPackage(PackageType.sdo, asabp.packageName)) {
            pkg = callable.getRepositoryAccessor().getPackage(PackageType.sdo, asabp.packageName);
            if (asabp.addPackage && pkg.containsJAR(asabp.archiveName))
            	throw new Exception("Target package '" + asabp.packageName + "' already contains archive '" + asabp.archiveName + "'.");
        }
        
        // generate SDO
        boolean updatePackage = onGenerateSdoAndWriteToJarFile(className, typeName, statement, asabp, fi);
        
        if (pkg == null) {
	        pkg = Package.create(PackageType.sdo, asabp.packageName);
        }
        
        // addJarToPackage records whether the in-memory package gained the archive just now, which
        // matters both for writing it back and for reloading it.
        boolean addJarToPackage = false;
        if (!pkg.containsJAR(asabp.archiveName)) {
            pkg.addJAR(asabp.archiveName);
            addJarToPackage = true;
        }
        
        // The package is written back when it gained the archive, or when the hook did not update
        // it and REPLACE PACKAGE was used; with ADD PACKAGE and no new archive nothing is written.
        boolean updateRepositoryPackage = !updatePackage && !asabp.addPackage;
        String pkgFullName = pkg.getFullName();
        if (addJarToPackage || updateRepositoryPackage) {
	        if (callable.getRepositoryAccessor().existsPackage(PackageType.sdo, asabp.packageName)) {
	        	// A package that was loaded before the update is unloaded and reloaded around
	        	// updatePackageObject only when an archive was added, so the running package picks
	        	// up the new archive list; an unloaded package stays unloaded.
	        	boolean wasLoaded = callable.getPackageManifestManager().isPackageLoaded(pkgFullName);
	        	
	            if (addJarToPackage && wasLoaded) {
	            	callable.getPackageManifestManager().unloadPackage(pkgFullName, false);
	            	fi.addFeedback("Package '" + pkgFullName + "' unloaded.\n");
	            }
	            
	            updatePackageObject(pkg);
		    	fi.addFeedback("Package '" + pkgFullName + "' updated.\n");	
		    	
	            if (addJarToPackage && wasLoaded) {
	            	callable.getPackageManifestManager().loadPackage(pkgFullName, false);
	            	fi.addFeedback("Package '" + pkgFullName + "' loaded.\n");
	            }
	        }
	        else {
	        	// A package that did not exist in the repository is stored as new rather than
	        	// updated.
	        	callable.getRepositoryAccessor().addPackage(pkg);
	        	fi.addFeedback("Package '" + pkgFullName + "' created.\n");
	        }
        }
        
        // With type registration, the package is registered in the runtime manifest if absent and
        // loaded if not loaded, before the semantic type and the nested-class types are updated.
        // The third argument is true unless "no global" was given, since noGlobal is only ever
        // null or true.
        if (!asabp.noType) {
	        if (!callable.getPackageManifestManager().existsPackage(Package.getFullName(PackageType.sdo, asabp.packageName))) {
		        PackageDescriptor pd = PackageDescriptor.create(pkg, true, asabp.noGlobal == null);
		        callable.getPackageManifestManager().addPackage(pd);
		    	fi.addFeedback("Package '" + pkg.getFullName() + "' registered in Runtime Package Manifest and automatically loaded.\n");
	        }
	        
	        if (!callable.getPackageManifestManager().isPackageLoaded(Package.getFullName(PackageType.sdo, asabp.packageName))) {
	            callable.getPackageManifestManager().loadPackage(Package.getFullName(PackageType.sdo, asabp.packageName), false);
	        	fi.addFeedback("Package '" + pkg.getFullName() + "' loaded.\n");
	        }
	        
	        updateSemanticType(sdoSemanticType, className, asabp, fi, true);
	        createSemanticTypesForNestedClasses(asabp.archiveName, className, fi);
        }
        else {
        	// Under "no type", any existing semantic type with this name is removed rather than
        	// left in place.
        	SemanticType st = callable.getSemanticTypeCache().lookupSemanticType(sdoSemanticType);
        	if (st != null) {
        		TypeFactory.removeSemanticType(st.getTypeName(), true);
	            fi.addFeedback("Semantic type '" + st.getTypeName() + "' removed.\n");
        	}
        }

        // Results are reported to the caller only through fi feedback; the response itself carries
        // nothing.
        return new SLResponse();
    }

	/**
	 * Callback invoked to generate SDO and write it to archive.
	 * 
	 * @return true if package was updated else false.
	 */
	protected abstract boolean onGenerateSdoAndWriteToJarFile(String sdoFullClassName, String sdoAliasName,
			DSLStatement statement, CreateSdoAfterBodyParameters asabp, FeedbackInvoker fi) throws Exception;
	
	/**
	 * Holds the parsed trailing modifiers; the *Present flags tell an explicit value from a
	 * default, since ancestor, description and isInterface always hold a value after parsing.
	 */
	public static class CreateSdoAfterBodyParameters
	{
		public String namespace;
		public boolean addArchive = false;
		public String archiveName;
		public boolean addPackage = false;
		public String packageName;
		/**
		 * Set from the constructor; when false, parseAfterBodyModifiers leaves namespace, archive
		 * and package fields unset.
		 */
		public boolean create;
		/**
		 * Null when "no global" was absent and true when given; it is never set to false.
		 */
		public Boolean noGlobal;
		
        public String ancestor = null;
        public boolean isInterface = false;
        public String description = null;
        public boolean noSource = false;
        public boolean noType = false;
        public boolean noDoc = false;
        
        public boolean noValidate;
        
        public boolean ancestorPresent = false;
        public boolean descriptionPresent = false;
        public boolean isInterfacePresent = false;
        
        /**
         * Instances come from parseAfterBodyModifiers, which passes its own create flag.
         */
        protected CreateSdoAfterBodyParameters(boolean create) {
        	this.create = create;
        }
        
        /**
         * Registers namespace, archive and package first, then the type-related modifiers;
         * parseAfterBodyModifiers reads the same names back.
         */
        public static void addAfterBodyModifiers(final DSLStatementSyntax syntax) {
        	addAfterBodyNamespaceArchivePackageModifiers(syntax);

            syntax.addModifier(createAncestorModifier());
            
            syntax.addModifier(createIsInterfaceModifier());

            syntax.addModifier(createDescriptionModifier());
            
            syntax.addModifier(createNoSourceModifier());
            
            syntax.addModifier(createNoTypeModifier());
            
            syntax.addModifier(createNoDocModifier());
            
            syntax.addModifier(createNoValidateModifier());
            
           	syntax.addModifier(createNoGlobalModifier());
        }
        
        /**
         * Wraps the syntax as a Consumer so the same three modifiers can also be fed to any other
         * collector through the overload below.
         */
        public static void addAfterBodyNamespaceArchivePackageModifiers(final DSLStatementSyntax syntax) {
        	addAfterBodyNamespaceArchivePackageModifiers(
        			new Consumer<AbstractModifier>() {
						@Override
						public void accept(AbstractModifier t) {
							syntax.addModifier(t);
						}        				
        			});
        }
        
        /**
         * Emits namespace, then the archive compound, then the package compound; the choice names
         * addreplacearchive and addreplacepackage and the parameters ArchiveName and PackageName
         * are the keys parseAfterBodyModifiers looks up.
         */
        public static void addAfterBodyNamespaceArchivePackageModifiers(final Consumer<AbstractModifier> consumer) {
            AbstractModifier m = createNamespaceModifier();
        	consumer.accept(m);
            
            // Accepts "ADD ARCHIVE <name>" or "REPLACE ARCHIVE <name>"; the chosen token later
            // decides addArchive.
            m = new CompoundModifier("compoundaddreplacearchive")
	        	.addModifier(new ChoiceModifier("addreplacearchive").
	        			addModifier(new Modifier("ADD").setName("ADDARCHIVE")).
	        			addModifier(new Modifier("REPLACE").setName("REPLACEARCHIVE"))).
	        	addModifier(new Modifier("ARCHIVE")).
	        	addParameter(new IdentifierParameter("Archive Name").setName("ArchiveName"));
            consumer.accept(m);
            
            m = new CompoundModifier("compoundaddreplacepackage")
	        	.addModifier(new ChoiceModifier("addreplacepackage").
	        			addModifier(new Modifier("ADD").setName("ADDPACKAGE")).
	        			addModifier(new Modifier("REPLACE").setName("REPLACEPACKAGE")))
	        	.addModifier(new Modifier("PACKAGE"))
	        	.addParameter(new IdentifierParameter("Package Name").setName("PackageName"));
            consumer.accept(m);
        }
        
        private static IdentifierParameter createArchiveParameter(String alterPrefix) {
        	// The prefix is prepended to the parameter name, e.g. "Old" gives "OldArchiveName".
        	return new IdentifierParameter("Archive Name").setName(alterPrefix + "ArchiveName");
        }
        
        public static String getAfterBodyModifiersDescription() {
            String modifierDescription = 
            		"   ns <Namespace>                - Java package where SDO class is located.\n" +
            		"   add archive <ArchiveName>     - Adds SDO class to archive <ArchiveName>,\n" +
                    "                                   Makes error if archive already exists and contains SDO class.\n" +
                    "   replace archive <ArchiveName> - Replaces SDO in archive <ArchiveName>.\n" +
                    "   add package <PackageName>     - Adds archive to package <PackageName>,\n" +
                    "                                   Makes error if package already exists and contains SDO class.\n" +
                    "   replace package <PackageName> - Replaces SDO in package <PackageName>.\n" +
                    "   ancestor <SemanticType>       - Ancestor for SDO semantic type.\n" +
                    "   interface {true | false}      - Interface field for SDO semantic type.\n" +
                    "   description '<Description>'   - Description for SDO semantic type.\n" +
                    "   no source                     - Indicates not to generate SDO source code.\n" +
                    "   no type                       - Indicates not to register type.\n" +                   
                    "   no doc                        - Indicates not to generate HTML documentation.\n" +
                    "   no validate                   - Indicates not to validate package-dependent entities (semantic types and prototypes).\n" +
                    "   no global                     - Indicates to create a node-local package. Local packages are not replicated to other nodes of Sysplex.\n" +
                    "                                   This parameter is applicable only with the 'add package' parameter.\n" +
                    "   with wait                     - Executes this operation in synchronous mode (waits until completion).";
            
            return modifierDescription;
        }
        
        public static AbstractCreateSdoOperation.CreateSdoAfterBodyParameters parseAfterBodyModifiers(AbstractDSLOperation operation, DSLStatement statement, boolean create) throws Exception {
        	// Everything the statement omits gets a default here, so callers never see null for
        	// ancestor or description.
        	AbstractCreateSdoOperation.CreateSdoAfterBodyParameters asabp = new AbstractCreateSdoOperation.CreateSdoAfterBodyParameters(create);

            if (create) {
            	// Archive and package names are normalised by SdoUtils before use, so the lookups
            	// in doInvoke compare normalised names.
            	asabp.namespace = statement.getParameter("namespace").getValue();
            	asabp.archiveName = SdoUtils.makeArchiveName(statement.getParameter("ArchiveName").getValue());
            	asabp.packageName = SdoUtils.makeSimplePackageName(statement.getParameter("PackageName").getValue());
            	// The comparison ignores case, and any token other than ADD counts as REPLACE.
            	asabp.addArchive = statement.getModifier("addreplacearchive").getToken().equalsIgnoreCase("ADD");
            	asabp.addPackage = statement.getModifier("addreplacepackage").getToken().equalsIgnoreCase("ADD");
            	
                // "no global" is valid only together with ADD PACKAGE; with REPLACE PACKAGE it
                // fails as a syntax error.
                if (statement.existsModifier("NO GLOBAL")) {
                	if (!asabp.addPackage)
                		throw new ParsingException(operation.getSyntaxErrorMessage("Parameter 'no global'" +
                			 " is only applicable with parameter 'add package'."));
                	
                	asabp.noGlobal = true;
                }
            }
            
            asabp.ancestorPresent = statement.existsParameter("AncestorSemanticType");
            // Ancestor defaults to "object" and description to an empty string, and isInterface is
            // true only when the modifier is present with token TRUE.
            asabp.ancestor = statement.existsParameter("AncestorSemanticType") ? statement.getParameter("AncestorSemanticType").getValue() :
                    "object";
            
            asabp.descriptionPresent = statement.existsParameter("description");
            asabp.description = statement.existsParameter("description") ? statement.getParameter("description").getValue() :
                "";
            
            asabp.isInterfacePresent = statement.existsModifier("ISINTERFACE");
            asabp.isInterface = statement.existsModifier("ISINTERFACE") && 
            	statement.getModifier("ISINTERFACE").getToken().equalsIgnoreCase("TRUE");
            
            // These three flags depend only on whether the modifier appears, not on any value.
            asabp.noSource = statement.existsModifier("nosource");
            asabp.noType = statement.existsModifier("notype");
            asabp.noDoc = statement.existsModifier("nodoc");
            asabp.noValidate = AbstractSdoOperation.isNoValidate(statement);

            return asabp;
        }
	}
}
