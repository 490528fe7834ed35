/*
 * Parses and runs DROP SERVICE TYPE, which removes a service type's prototype configuration and
 * can also remove its repository package and archives. convertDslToSl turns the optional ARCHIVES
 * set into either an allArchives flag or an explicit list of archive names. invoke refuses to act
 * unless the prototype exists and no instances of the type remain. It then removes the package if
 * there is one, handles each listed archive on its own, and removes the prototype configuration
 * last. Each action, and each archive that is skipped, is reported through addFeedback.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.FeedbackOperationInvoker;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;

public class DropServiceTypeOperation extends
		AbstractServiceTypeOperation {
	/** Operation name. */
	public static final String NAME = "drop service type";

	/**
	 * Constructor.
	 */
	public DropServiceTypeOperation() {
		createDSLSyntax(NAME);
		
		syntax
			.setAction("DROP SERVICE TYPE")
			.addActionParameter(new IdentifierParameter("ServiceType"));
		
		// ARCHIVES is optional. When it is absent, getSet still returns a value whose isPresent()
		// is false, so convertDslToSl leaves both archive fields unset.
		syntax.addModifier((AbstractModifier) new Modifier("ARCHIVES")
			.addParameter(new SetParameter("ArchivesSet", new IdentifierParameter("Archive")))
			.setRequired(false));
		 
		syntax.setDescription("Drops a service prototype, service type package and archives.");
		// The three usage lines match the three outcomes of convertDslToSl: no modifier,
		// archives(all), or a list of named archives.
		syntax.setSyntaxDescription("drop service type <TypeName>                     - drops service prototype and package without archives.\n" +
		                            "drop service type <TypeName> archives(all)       - drops service prototype and package with archives.\n" +
		                            "drop service type <TypeName> archives(< archive>) - drops service prototype, package with archives and specified archives.\n");
		syntax.setExamples("drop service type ExampleType");
		syntax.addCompletionCommand("list services");
	}	

	
	@Override
	protected void doFillCompletionsList(
			DSLStatementSyntax.DSLStatementCompletion comp,
			MFSession session, List<String> completions) {
		// Completion offers the existing prototype names, since only a type with a prototype can
		// be dropped.
		getServicesPrototypes(completions);
	}
	
	/**
	 * Definition holder class.
	 */
	public static class Definition extends AbstractSLStatement {
		String serviceType;
		/**
		 * The archives list is null when no names were given or when the all keyword was used;
		 * allArchives is true only in the second case.
		 */
		List<String> archives;
		boolean allArchives;
						
		Definition(String serviceType, List<String> archives, boolean allArchives) {
			super(NAME);
			
			this.serviceType = serviceType;
			this.archives = archives;
			this.allArchives = allArchives;
		}				
	}
	
	@Override
	public SLStatement convertDslToSl(final DSLStatement st)
			throws ParsingException {
		List<String> archivesList = null;
		boolean all = false;
		
		StatementSetValue archives = st.getSet("ArchivesSet");
		
		if (archives.isPresent()) {
			archivesList = new ArrayList<String>();

			for(int i = 0; i < archives.size(); i++) {
				StatementValueList arch = archives.getElement(i);
				
				archivesList.add(arch.getParameter("Archive").getValue());
			}
			
			// All is recognised only when it is the sole element. For example, archives(all) gives
			// a null list with all set to true, while archives(all, x.jar) keeps both names as
			// literal archive names.
			if (archivesList.size() == 1 && archivesList.get(0).equalsIgnoreCase("all")) {
				all = true;
				archivesList = null;
			}
		}
		
		return new Definition(st.getParameter("ServiceType").getValue(),
				              archivesList, all);
	}

	@Override
	public SLResponse invoke(final SLStatement st, final MFSession mfSession,
			long id) throws Exception {
		return new FeedbackOperationInvoker() {
			@Override
			protected SLResponse onInvoke(SLStatement st, MFSession mfSession) throws Exception {
				Definition def = (Definition)st;
				
				// Checking the prototype first gives a clearer error than the instance check when
				// the type is unknown.
				if(!ServiceConfigurationFactory.existsServicePrototype(def.serviceType)) {
					throw new Exception("Service prototype does not exist.");
				}				
				
				// Instances must be dropped first; the instance drop operation never removes the
				// prototype, so the two cannot conflict.
				if (ServiceConfigurationFactory.existsServiceInstances(def.serviceType)) {
					throw new Exception("Cannot drop service type while exist service instances.");
				}
								
				// The package name is built only for feedback text, as the enum value followed by
				// a dot and the type name.
				String packageName = PackageType.service + "." + def.serviceType;
				
				if(((RuntimeContext) callable).getRepositoryAccessor().existsPackage(PackageType.service, def.serviceType)) {
					// The package is fetched before removal so that its JAR list is still
					// available for the feedback after removePackage runs.
					com.alvitra.repository.pkg.Package pack = ((RuntimeContext) callable).getRepositoryAccessor().getPackage(PackageType.service, def.serviceType);
					
					((RuntimeContext) callable).getRepositoryAccessor().removePackage(PackageType.service, def.serviceType, def.allArchives);
										
					addFeedback("Package '" + packageName + "' removed.");
					
					// The JARs are reported only when allArchives is true, which is the flag
					// passed to removePackage.
					if(def.allArchives) {
						for (String a : pack.listJARs()) {						
							addFeedback("Archive '" + a + "' removed.");	
						}						
					}
				} 
				
				// Named archives are processed after the package removal, so any of them that
				// belonged only to the dropped package may no longer be attached to a package at
				// this point.
				if(def.archives != null) {
					for(String a : def.archives) {
						if(((RuntimeContext) callable).getRepositoryAccessor().existsArchive(a)) {
														
							com.alvitra.repository.pkg.Package pack = ((RuntimeContext) callable).getRepositoryAccessor().getPackageByArchive(a);														
														
							// An archive still attached to a package is kept and reported, not
							// removed; only archives with no owning package are deleted.
							if (pack != null) {
								addFeedback("Archive '" + a + "' contained in package '" + pack.getFullName() + "' and cannot be removed.");
							} else {
								((RuntimeContext) callable).getRepositoryAccessor().removeArchive(a);
								
								addFeedback("Archive '" + a + "' removed.");
							}
							
						} else {
							addFeedback("Archive '" + a + "' does not exist.");
						}
					}
				}
				
				// The prototype is stored as a configuration object with the instance name
				// prototype, and removing it last means an exception from a repository call leaves
				// the type in place.
				ServiceConfigurationFactory.removeConfigurationObject("prototype", def.serviceType);
				
				addFeedback("Service type dropped.");
				
				return new SLResponse();
			}
		}.invoke(st, mfSession);		
	}
}
