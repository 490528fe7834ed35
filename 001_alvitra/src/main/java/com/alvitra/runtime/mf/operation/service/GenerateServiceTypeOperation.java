/*
 * Implements the "generate service type" command. It registers a repository service package for a
 * service type that has a "prototype" configuration, and it can also generate a Java stub class
 * from that prototype, compile it into a jar stored in the repository, and write the source, jar
 * and package descriptor under a user directory. The constructor builds the grammar,
 * convertDslToSl packs the parsed options into a Definition, and invoke runs four steps in order:
 * validation, stub generation, build, then package registration. All of this runs inside a
 * feedback invoker that gathers user messages. generateServiceSource picks the superclass or
 * interfaces from the prototype's daemon and interruptable flags, and the add* helpers then fill
 * in stub method bodies.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.Trace;
import com.alvitra.lib.loader.MemoryJarFile;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.runtime.mf.operation.edl.SdoUtils;
import com.alvitra.runtime.mf.operation.edl.generator.JavassistSdoCompiler;
import com.alvitra.runtime.mf.operation.edl.generator.SdoClass;
import com.alvitra.runtime.mf.operation.edl.generator.SdoConstructor;
import com.alvitra.runtime.mf.operation.edl.generator.SdoField;
import com.alvitra.runtime.mf.operation.edl.generator.SdoMethod;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.ErrorCodes;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.AbstractCancellableService;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.CancellableService;
import com.alvitra.service.osf.DaemonService;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.FeedbackOperationInvoker;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;

import java.io.File;
import java.util.List;

/**
 * Each user-facing failure is raised as a plain Exception whose message is the text shown to the
 * user; progress is reported through the invoker's feedback instead of return values.
 */
public class GenerateServiceTypeOperation extends AbstractServiceOperation {
	public static final String NAME = "generate service type";
	/**
	 * Placed first in every generated stub method body. The trailing newline puts the next
	 * appended statement on its own line.
	 */
	static final String GENERATED_COMMENT = "// TODO Auto-generated method stub\n"; 
	
	/**
	 * Grammar: a required ServiceType identifier, ARCHIVE with a name, and then SOURCE AT/@ path,
	 * BUILD and NATIVE [ABSTRACT]. The modifiers built with a false argument are the ones the
	 * syntax description lists as optional.
	 */
	public GenerateServiceTypeOperation() {
		createDSLSyntax(NAME);
		
		this.syntax.setAction("GENERATE SERVICE TYPE")
			.addActionParameter(new IdentifierParameter("ServiceType"));
		this.syntax.addModifier(
			(AbstractModifier) new Modifier("ARCHIVE")
				.addParameter(new IdentifierParameter("ArchiveName"))
				.setSyntaxHintSpace());
		// Accepts both "source at dir" and "source @ dir", because the ChoiceModifier allows
		// either keyword before the path parameter.
		this.syntax.addModifier(
			((CompoundModifier) new CompoundModifier(false)
				.setSyntaxHintSpace())
				.addModifier(new Modifier("SOURCE"))
				.addModifier(new ChoiceModifier()
								.addPossibleValue("AT")
								.addPossibleValue("@"))
				.addParameter(new SLFilePathParameter("SourceDir")));
		this.syntax.addModifier(
			(AbstractModifier) new Modifier("BUILD", false)
				.setSyntaxHintSpace());
		// ABSTRACT is nested inside the NATIVE compound, so the grammar only offers it after
		// NATIVE. convertDslToSl still reads the two as separate modifiers.
		this.syntax.addModifier(
			((CompoundModifier) new CompoundModifier("CompoundNative", false)
				.setSyntaxHintSpace())
				.addModifier(
					new Modifier("NATIVE"))
				.addModifier(
					new Modifier("ABSTRACT", false)));
		this.syntax.setDescription(
			"Creates package service.<ServiceType> and adds archive with archive <ArchiveName> to created package.\n" +
			"If <SourceDir> directory specified service source file and package file will be stored at <SourceDir>/src and <SourceDir>/pkg.\n" +
			"If BUILD option specified service stub will be built and placed at in .tfcache/lib and at <SourceDir>/lib.\n" +
			"Service stub class implements Service, DaemonService or CancellableService interfaces.\n" +
			"If BUILD option specified service stub will be built and placed at in .tfcache/lib and at <SourceDir>/lib.");
		this.syntax.setSyntaxDescription(
			"Mandatory parameters:\n\n" +
			"  <ServiceType>         - Service type.\n" +
			"  archive <ArchiveName> - Archive name where service class will be located.\n\n" +
			"Optional parameters:\n\n" +
			"  source at <SourceDir> - Creates service source stub, at <SourceDir>/src/<service class name>.java.\n" +
			"  build                 - Builds service stub jar archive and places it at .tfcache/lib and at <SourceDir>/lib.\n" +
            "  native                - Adds definition and initialization of runtime and service contexts to generated service class.\n" +
			"  native abstract       - Generated service class extends abstract class (not interfaces).");
		this.syntax.setExamples("generate service type ExampleType archive Example source at 'c:\\' build");
		this.syntax.addCompletionCommand("list services");
	}
	
	/**
	 * Offers as completions the service types that have a service named "prototype", matched in
	 * any case, which is the same condition invoke checks. Any repository error is logged, and the
	 * list keeps whatever was added before the failure.
	 */
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		RepositoryAccessor repositoryAccessor = callable.getRepositoryAccessor();
		
		try {
			for(String stype : repositoryAccessor.listServiceTypes()) {
				for(String sname : repositoryAccessor.listServicesByType(stype)) {
					if (sname.equalsIgnoreCase("prototype"))
						completions.add(stype);
				}
			}
		} catch(Exception ex) {
			Trace.logException(this, ex, true);
		}
	}
	
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// The archive name is normalised through SdoUtils.makeArchiveName. SourceDir becomes null
		// when the modifier is absent, and that null later switches off every file write in
		// createFile.
		GenerateServiceTypeOperation.Definition definition =
			new Definition(
				statement.getParameter("ServiceType").getValue(),
				SdoUtils.makeArchiveName(statement.getParameter("ArchiveName").getValue()),
				statement.getParameter("SourceDir").isPresent() ? statement.getParameter("SourceDir").getValue() : null,
				statement.getModifier("BUILD").isPresent());
		// The native flags are set after construction because the Definition constructor takes
		// only the four core values.
		definition.isNative = statement.getModifier("NATIVE").isPresent();
		definition.isNativeAbstract = statement.getModifier("ABSTRACT").isPresent();
		return definition;
	}
	
	/**
	 * The body runs inside an anonymous FeedbackOperationInvoker, so addFeedback calls inside it
	 * and the helpers' feedbackInvoker argument both refer to that invoker.
	 */
	public SLResponse invoke(final SLStatement statement, MFSession session, long timeout) throws Exception {
		return new FeedbackOperationInvoker() {
			protected SLResponse onInvoke(SLStatement statement, MFSession session) throws Exception {
				GenerateServiceTypeOperation.Definition definition =
					(GenerateServiceTypeOperation.Definition) statement;			
				
				// Fails early when no prototype configuration exists. generateServiceSource later
				// loads that same prototype to shape the stub.
				if (!ServiceConfigurationFactory.existsConfigurationObject("prototype", definition.serviceType))
					throw new Exception("Service prototype does not exist.");
				
				// Without BUILD nothing will create the archive, so it must already be in the
				// repository. With BUILD the opposite rule applies at the build step, where an
				// existing archive is rejected.
				if (!definition.build)
					if (!((RuntimeContext)callable).getRepositoryAccessor().existsArchive(definition.archiveName))
						throw new Exception(
							"Creation of service package '" + 
								Package.getFullName(PackageType.service, definition.serviceType) + 
							"' failed. Cause: Service archive '" + definition.archiveName + 
							"' does not exist.");
				
				// A loaded service package cannot get an archive it does not contain yet.
				
				if (((RuntimeContext)callable).getRepositoryAccessor().existsPackage(PackageType.service, definition.serviceType)) {
					// Only a loaded package that lacks the archive is rejected. A loaded package
					// that already holds it passes and later only gets a feedback message.
					if (!((RuntimeContext)callable).getRepositoryAccessor().getPackage(PackageType.service, definition.serviceType).containsJAR(definition.archiveName))
						if (((RuntimeContext)callable).getPackageManifestManager().isPackageLoaded(Package.getFullName(PackageType.service, definition.serviceType)))
							throw new Exception(
								"Package " + Package.getFullName(PackageType.service, definition.serviceType) + " " +
								"is loaded and cannot be changed.");			
				}
				
				// The stub is generated once and the same SdoClass is used both for the source
				// file and for compilation.
				if (definition.sourceDir != null || definition.build) {
					SdoClass serviceSource = generateServiceSource(
						definition.serviceType, definition.isNative, definition.isNativeAbstract);

					if (definition.sourceDir != null) {
						// Ensures the root source directory exists before the src subtree is
						// written beneath it.
						checkDirExistsOrCreate(session, definition.sourceDir, this);
						createSourceFile(session, definition, serviceSource, this);
					}
					
					if (definition.build) {
						// This check runs after the source file has already been written. A
						// rejected build therefore still leaves the .java file under sourceDir.
						if (((RuntimeContext)callable).getRepositoryAccessor().existsArchive(definition.archiveName))
							throw new Exception("Archive '" + definition.archiveName + "' already exists in .tfcache/lib and cannot be replaced. " +
								"Remove archive or specify another name.");
						
						// The compiler is given the runtime's system class loader chain,
						// presumably so that the service framework types named in the generated
						// source can be resolved during compilation.
						JavassistSdoCompiler compiler = 
							new JavassistSdoCompiler(
								((RuntimeContext)callable).getSystemClassLoaderChain());						
						// removeClass is called on the stub before compile, so the compile step
						// works from this freshly generated SdoClass.
						compiler.removeClass(serviceSource);
						byte[] bytes = compiler.compile(serviceSource);
						
						// The jar holds two entries: the compiled class bytes and the stub's
						// source text, each at a path derived by SdoUtils from the fully qualified
						// class name.
						MemoryJarFile jarFile = new MemoryJarFile();
						jarFile.addEntry(
							SdoUtils.getClassPathInJar(serviceSource.getFullClassName()), bytes);
						jarFile.addEntry(
								SdoUtils.getSrcPathInJar(serviceSource.getFullClassName()), serviceSource.toString().getBytes());
						
						// The jar is stored in the repository first. createArchiveFile then copies
						// the same bytes to sourceDir/lib, and only when a source directory was
						// given.
						byte[] jarBytes = jarFile.getJarBytes();
						((RuntimeContext)callable).getRepositoryAccessor().addArchive(definition.archiveName, jarBytes);
						
						addFeedback("Archive '" + definition.archiveName + "' with service stub and source code created in .tfcache/lib.");
						
						// A write failure here is raised after the archive is already in the
						// repository, so the repository change stays in place.
						createArchiveFile(session, definition, jarBytes, this);
					}
				}
				
				// Package registration runs in every case, whether or not source or build was
				// requested.
				Package pkg;
								
				if (((RuntimeContext)callable).getRepositoryAccessor().existsPackage(PackageType.service, definition.serviceType)) {
					pkg = ((RuntimeContext)callable).getRepositoryAccessor().getPackage(PackageType.service, definition.serviceType);
					// An existing package gains the archive only when it is missing, and
					// updatePackage persists the change. A package that already lists the archive
					// is left unchanged.
					if (!pkg.containsJAR(definition.archiveName)) {
						pkg.addJAR(definition.archiveName);
						((RuntimeContext)callable).getRepositoryAccessor().updatePackage(pkg);
						addFeedback("Archive '" + definition.archiveName + "' added to package '" + pkg.getFullName() + "'.");						
					} else {
						addFeedback("Package '" + pkg.getFullName() +"' already exists and contains archive '" + definition.archiveName + "'.");
					}
				} else {
					// A new package is created with the archive as its content and added to the
					// repository.
					pkg = Package.create(PackageType.service, definition.serviceType, definition.archiveName);
					((RuntimeContext)callable).getRepositoryAccessor().addPackage(pkg);
					addFeedback("Package '" + pkg.getFullName() +"' with archive '" + definition.archiveName  + "' created.");
				}
				
				// Writes the serialized descriptor of the package as it now stands to
				// sourceDir/pkg. This is a no-op without a source directory.
				createPackgeFile(session, definition, pkg, this);
				
				return new SLResponse();
			}
		}.invoke(statement, session);
	}
	
	/**
	 * Target path is sourceDir/src/<package as directories>/<ClassName>.java. For example,
	 * com.acme.FooService becomes sourceDir/src/com/acme/FooService.java, with the package part
	 * using the platform separator and the other joins using "/".
	 */
	private void createSourceFile(MFSession session, GenerateServiceTypeOperation.Definition definition, SdoClass serviceSource, FeedbackOperationInvoker feedbackInvoker) throws Exception {
		createFile(session, definition, 
			serviceSource.toString().getBytes(), 
			serviceSource.getClassName() + ".java", 
            "src" + File.separatorChar +
            serviceSource.getPackageName().replace('.', File.separatorChar), feedbackInvoker);
	}
	
	/**
	 * ".jar" is appended only when missing, so "Example" becomes Example.jar and "Example.jar"
	 * stays as it is.
	 */
	private void createArchiveFile(MFSession session, GenerateServiceTypeOperation.Definition definition, byte[] jarBytes, FeedbackOperationInvoker feedbackInvoker) throws Exception {
		createFile(session, definition, jarBytes,
			definition.archiveName.endsWith(".jar") ? definition.archiveName : definition.archiveName + ".jar",
			"lib", feedbackInvoker);
	}	

	/**
	 * The file name comes from the package's artifact name, and the content is the package
	 * serialized by the runtime's XSerializer.
	 */
	private void createPackgeFile(MFSession session, GenerateServiceTypeOperation.Definition definition, Package pkg, FeedbackOperationInvoker feedbackInvoker) throws Exception {
		createFile(session, definition, callable.getXSerializer().serialize(pkg).getBytes(),			
			pkg.getArtifactName(),
			"pkg", feedbackInvoker);
	}	
	
	/**
	 * Shared writer for the source, jar and package files. It returns at once when no source
	 * directory was given, otherwise it ensures sourceDir/dirName exists and writes the bytes
	 * through the session's file utilities. Any write error is rethrown with the target file name
	 * in the message.
	 */
	private void createFile(MFSession session, GenerateServiceTypeOperation.Definition definition, byte[] contentBytes, String filename, String dirName, FeedbackOperationInvoker feedbackInvoker) throws Exception {
		if (definition.sourceDir == null)
			return;
		
		String fullDirName = definition.sourceDir + "/" + dirName;
		checkDirExistsOrCreate(session, fullDirName, feedbackInvoker);
		filename = fullDirName + "/" + filename;
		try {						        
            SLFileUtils slFileUtils = (SLFileUtils) new SLFileUtilsFactory().create(session, filename);
            slFileUtils.createFile(contentBytes, false);
		} catch(Exception exception) {
			throw new Exception("Failed to create file '" + filename + "'. Cause: " + exception.toString());
		}
		if (feedbackInvoker != null)
			feedbackInvoker.addFeedback("File '" + filename + "' created.");
	}
		
	/**
	 * Returns silently when the file utilities cannot test for or create directories, so a later
	 * write may still fail if the directory is absent. A path that exists but is not a directory
	 * is rejected instead of being created.
	 */
	private void checkDirExistsOrCreate(MFSession session, String directoryName, FeedbackOperationInvoker feedbackInvoker) throws Exception {
		SLFileUtils slFileUtils = (SLFileUtils) new SLFileUtilsFactory().create(session, directoryName);

		// All we need are operations for creating the directory and for testing its
		// existence. 

		if(!slFileUtils.supportsIsDirectoryOperation() ||
			 !slFileUtils.supportsCreateDirectoryOperation()) return;
		
		// An existing directory needs no action and produces no feedback.
		if (slFileUtils.isDirectory()) return;
		if (slFileUtils.exists())
			throw new Exception("Specified '" + directoryName + "' is not a directory.");
		else
			try {
				slFileUtils.createDirectory();
				
				if (feedbackInvoker != null)
					feedbackInvoker.addFeedback("Directory '" + directoryName + "' created.");
			} catch(Exception exception) {
				// The cause's text is kept in the message so the user sees why creation failed.
				throw new Exception("Failed to create directory '" + directoryName + "' failed. Cause: " + exception.toString());
			}
	}
	
	/**
	 * Loads the prototype configuration and splits its service class name at the last dot. For
	 * example, "com.acme.FooService" gives package "com.acme" and class "FooService", while a name
	 * without a dot gives an empty package.
	 */
	private SdoClass generateServiceSource(String serviceType, boolean isNative, boolean isNativeAbstract) throws Exception {
		ServiceConfigurationObject sco = 
			ServiceConfigurationFactory.loadConfigurationObject(callable, "prototype", serviceType, true);			
		
		SdoClass sdo;
		
		String packageName = "";
		String className   = sco.getServiceClassName();
		
		if (className.lastIndexOf('.') != -1) {
			packageName = className.substring(0, className.lastIndexOf('.'));
			className   = className.substring(className.lastIndexOf('.') + 1);
		}
		
		sdo = new SdoClass(packageName, className);
		
		// A daemon with ABSTRACT extends AbstractDaemonService and gets a protected
		// doRepeatableServiceLogic stub. Otherwise it implements DaemonService with a public run()
		// that throws ServiceFrameworkException.
		if (sco.isDaemonService()) {
			if (isNativeAbstract) {
				sdo.setSuperclass(AbstractDaemonService.class.getName());
				
				SdoMethod run = new SdoMethod("void", "doRepeatableServiceLogic");
				run.setModifier("protected");
				run.appendToBody(GENERATED_COMMENT);
				sdo.addMethod(run);
			} else {
                sdo.addInterface(DaemonService.class.getName());

                SdoMethod run = new SdoMethod("void", "run");
                run.setModifier("public");
                run.appendToBody(GENERATED_COMMENT);
                run.addThrowsException(ServiceFrameworkException.class.getName());
                sdo.addMethod(run);
            }
		} 
		
		// AbstractCancellableService is used as superclass only when the class is not a daemon,
		// because a daemon in abstract mode already has AbstractDaemonService as its superclass.
		// For example, daemon + interruptable + abstract gives "extends AbstractDaemonService
		// implements CancellableService". A cancel() stub is added in every interruptable case.
		if(sco.isInterruptableService()) {
			if (isNativeAbstract && !sco.isDaemonService())
				sdo.setSuperclass(AbstractCancellableService.class.getName());
			else
				sdo.addInterface(CancellableService.class.getName());
				
			SdoMethod cancel = new SdoMethod("void", "cancel");
				cancel.addThrowsException(ServiceFrameworkException.class.getName());
				cancel.appendToBody(GENERATED_COMMENT);
			sdo.addMethod(cancel);	
		}
		
		// A plain service has neither flag and gets AbstractService or the Service interface, so
		// every generated class gets exactly one base type or interface set from these three
		// branches.
		if (!sco.isDaemonService() && !sco.isInterruptableService()) {
			if (isNativeAbstract)
				sdo.setSuperclass(AbstractService.class.getName());
			else
				sdo.addInterface(Service.class.getName());
		}		
		
		sdo.addConstructor(
			new SdoConstructor(sdo));
		
		// Abstract mode gets only the doInit hook. Otherwise the full public lifecycle set is
		// added, and isNative decides whether init also wires the context fields. Abstract mode
		// ignores isNative.
		if (isNativeAbstract)
			addAbstractServiceMethods(sdo);
		else
			addServiceMethods(sdo, isNative); 
		
		// These methods are added after the lifecycle methods and before the event handlers,
		// whatever the mode.
		addVersionAndBuildServiceMethods(sdo);		
		addHandlerMethods(sdo, sco);
		
		return sdo;
	}
	
	/**
	 * Generated versions are fixed: major 1, minor 0, build 1.0, and getVersion returns "Version
	 * 1.".
	 */
	private void addVersionAndBuildServiceMethods(SdoClass sdo) {
		SdoMethod getMajorVersion = new SdoMethod("int", "getMajorVersion");
		getMajorVersion.appendToBody(GENERATED_COMMENT);
		getMajorVersion.appendToBody("return 1;");
		sdo.addMethod(getMajorVersion);
		
		SdoMethod getMinorVersion = new SdoMethod("int", "getMinorVersion");
		getMinorVersion.appendToBody(GENERATED_COMMENT);
		getMinorVersion.appendToBody("return 0;");
		sdo.addMethod(getMinorVersion);
		
		SdoMethod getMajorBuild = new SdoMethod("int", "getMajorBuild");
		getMajorBuild.appendToBody(GENERATED_COMMENT);
		getMajorBuild.appendToBody("return 1;");
		sdo.addMethod(getMajorBuild);
		
		SdoMethod getMinorBuild = new SdoMethod("int", "getMinorBuild");
		getMinorBuild.appendToBody(GENERATED_COMMENT);
		getMinorBuild.appendToBody("return 0;");
		sdo.addMethod(getMinorBuild);
		
		SdoMethod getVersion = new SdoMethod("String", "getVersion");
		getVersion.appendToBody(GENERATED_COMMENT);
		getVersion.appendToBody("return \"Version 1.\";");
		sdo.addMethod(getVersion);
	}
	
	/**
	 * The abstract base classes get only a protected doInit stub that may throw
	 * ServiceFrameworkException.
	 */
	private void addAbstractServiceMethods(SdoClass sdo) {
        SdoMethod doInit = new SdoMethod("void", "doInit");
        doInit.setModifier("protected");
        doInit.addThrowsException(ServiceFrameworkException.class.getName());
        doInit.appendToBody(GENERATED_COMMENT);
        sdo.addMethod(doInit);
	}
	
	/**
	 * Each lifecycle stub is public and declares ServiceFrameworkException. When withInit is set,
	 * three protected fields start as null and init fills them in order, context then ctx then
	 * sco, because each lookup uses the previous result. Inside that try block a
	 * ServiceFrameworkException is rethrown unchanged, and any other exception is logged and
	 * wrapped with SEF_SERVICE_INITIALIZATION_FAILED. Type names in the generated text come from
	 * Class.getName(), so they are fully qualified.
	 */
	private void addServiceMethods(SdoClass sdo, boolean withInit) {
		SdoMethod init = new SdoMethod("void", "init");
		init.setModifier("public");
		init.addThrowsException(ServiceFrameworkException.class.getName());
		init.appendToBody(GENERATED_COMMENT);
		
		if (withInit) {
			SdoField context = new SdoField(RuntimeContext.class.getName(), "context");
			context.setModifier("protected");
			context.setInitializer("null");
			sdo.addField(context);
		
			SdoField ctx = new SdoField(ServiceContext.class.getName(), "ctx");
			ctx.setModifier("protected");
			ctx.setInitializer("null");
			sdo.addField(ctx);
		
			SdoField sco = new SdoField(ServiceConfigurationObject.class.getName(), "sco");
			sco.setModifier("protected");
			sco.setInitializer("null");
			sdo.addField(sco);		

			init.appendToBody(
				"try\n" +
				"{\n" +
				"  context = " + 
						RuntimeContext.class.getName() + 
						".getInstance();\n" +
				"  ctx     = context.lookupServiceContext(this);\n" +
				"  sco     = ctx.getServiceConfiguration();\n" +
				"}\n" +
				"catch (" + ServiceFrameworkException.class.getName() + " exception)\n" +
				"{\n" +
				"  throw exception;\n" +
				"}\n" +
				"catch (" + Exception.class.getName() + " exception)\n" +
				"{\n" +
				"  " + Trace.class.getName() + ".logException(this, exception, true);\n" +
				"  throw new " + ServiceFrameworkException.class.getName() + "(" +
					ErrorCodes.class.getName() + ".SEF_SERVICE_INITIALIZATION_FAILED, exception);\n" + 
				"}\n");
		}
		// init is added only after its body and the optional fields are complete.
		sdo.addMethod(init);
		
        SdoMethod destroy = new SdoMethod("void", "destroy");
        destroy.setModifier("public");
        destroy.addThrowsException(ServiceFrameworkException.class.getName());
        destroy.appendToBody(GENERATED_COMMENT);
        sdo.addMethod(destroy);
        
        SdoMethod start = new SdoMethod("void", "start");
        start.setModifier("public");
        start.addThrowsException(ServiceFrameworkException.class.getName());
        start.appendToBody(GENERATED_COMMENT);
        sdo.addMethod(start);
        
        SdoMethod stop = new SdoMethod("void", "stop");
        stop.setModifier("public");
        stop.addThrowsException(ServiceFrameworkException.class.getName());
        stop.appendToBody(GENERATED_COMMENT);
        sdo.addMethod(stop);
        
        SdoMethod suspend = new SdoMethod("void", "suspend");
        suspend.setModifier("public");
        suspend.addThrowsException(ServiceFrameworkException.class.getName());
        suspend.appendToBody(GENERATED_COMMENT);
        sdo.addMethod(suspend);
        
        SdoMethod resume = new SdoMethod("void", "resume");
        resume.setModifier("public");
        resume.addThrowsException(ServiceFrameworkException.class.getName());
        resume.appendToBody(GENERATED_COMMENT);
        sdo.addMethod(resume);
	}
	
	/**
	 * For each event handler of the prototype this adds up to two methods named after the handler
	 * method. A typed overload is added when a response type resolves, and an
	 * ImmutableEventDatagram overload is always added.
	 */
	private void addHandlerMethods(SdoClass sdo, ServiceConfigurationObject sco) throws Exception {
		for(EventHandler event : sco.getEventHandlers()) {
			String exceptionText = "\"Method " + event.getMethodName() + " not yet implemented.\"";
			
			String requestType = resolveSemanticType("Request", event.getHandlerName(), event.getRequestSemanticType());
			String responseType = resolveSemanticType("Response", event.getHandlerName(), event.getResponseSemanticType());
			
			// Generate additional method if event handler does respond
			// to event handling result.
			if (responseType != null) {
				// The request argument is left out when the request type is absent or is void. If
				// a response of "java.lang.String" is given, the stub returns the text "Method X
				// not yet implemented."; any other response type makes the stub throw a
				// RuntimeException carrying the same text.
				SdoMethod method = new SdoMethod(responseType, event.getMethodName());
				
				if (requestType != null && !requestType.equals("void"))
					method.addArgument(requestType, "request");
				
				method.appendToBody(GENERATED_COMMENT);
				if (responseType.endsWith(".String"))
					method.appendToBody("return new " + responseType + "(" + exceptionText + ");");
				else
					method.appendToBody("throw new java.lang.RuntimeException(" + exceptionText + ");");
			
				sdo.addMethod(method);				
			}
			
			// This event handler responds to event handling result
			// via returning immutable event datagram.
			SdoMethod method = new SdoMethod(ImmutableEventDatagram.class.getName(), event.getMethodName());
			method.addArgument(ImmutableEventDatagram.class.getName(), "event");
			method.appendToBody(GENERATED_COMMENT);
			method.appendToBody("throw new java.lang.RuntimeException(" + exceptionText + ");");
			
			sdo.addMethod(method);
		}
	}
	
	/**
	 * The request parameter only labels the error message as "Request" or "Response". A null,
	 * empty or "null" (any case) type yields null, which means no typed overload. Otherwise the
	 * resolved name must exist in the semantic type cache or an Exception names the type and the
	 * handler. The sys Void class maps to "void", and any other type maps to its class name.
	 */
	private String resolveSemanticType(String request, String handlerName, String typeName) throws Exception {
		if (typeName == null || typeName.length() == 0 
			|| typeName.equalsIgnoreCase("Null"))
			return null;
		
		typeName = resolveTypeName(typeName);
		
		SemanticType type = callable.getSemanticTypeCache().lookupSemanticType(typeName);
		if (type == null)
			throw new Exception(request + " semantic type " + typeName + " for handler " + 
							handlerName + " does not exist.");
		if (type.getClassName().equals(com.alvitra.sdo.sys.Void.class.getName()))
			return "void";
		return type.getClassName();
	}
	
	/**
	 * Carries the parsed options from convertDslToSl to invoke. The fields are package-private and
	 * are read directly by the operation's inner invoker.
	 */
	public static class Definition extends AbstractSLStatement {
		String  serviceType;
		
		String  archiveName;
		
		/**
		 * Null when SOURCE was not given. This disables all file output, so only repository
		 * changes happen.
		 */
		String  sourceDir;
		
		/**
		 * Selects compiling the stub and storing the jar, and also reverses the archive-existence
		 * rule that invoke checks.
		 */
		boolean build = false;
		
		boolean createSourceFile = true;
		
		boolean isNative = false;
		
		boolean isNativeAbstract = false;
		
		/**
		 * The operation NAME is passed to the base statement. isNative and isNativeAbstract keep
		 * their false defaults until convertDslToSl sets them.
		 */
		public Definition(String serviceType, String archiveName, String sourceDir, boolean build) {
			super(GenerateServiceTypeOperation.NAME);
			
			this.serviceType = serviceType;
			this.archiveName = archiveName;
			this.sourceDir   = sourceDir;
			this.build       = build;
		}
		
		public String getServiceType() {
			return serviceType;
		}

		public String getArchiveName() {
			return archiveName;
		}

		public String getSourceDir() {
			return sourceDir;
		}

		public boolean isBuild() {
			return build;
		}

		public boolean isCreateSourceFile() {
			return createSourceFile;
		}
	}
}
