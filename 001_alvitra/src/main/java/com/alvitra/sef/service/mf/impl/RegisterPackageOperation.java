package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * Operation that adds an existing repository package to the Service Package Manifest, either
 * appended or at a given sequence position.
 */
public class RegisterPackageOperation
	extends AbstractPackageOperation
{
	public static final String NAME = "register package";
	
	
	/**
	 * Register package opeartion.
	 * Creates DSL register package operation.
	 */
	public RegisterPackageOperation()
	{
		createDSLSyntax(NAME);
				
		// The parameter and modifier classes come from the runtime package hierarchy's
		// AbstractPackageOperation, so they are named in full to avoid clashing with the local
		// base class of the same simple name.
		syntax.setAction("REGISTER PACKAGE").addActionParameter(new com.alvitra.runtime.mf.operation.pkg.AbstractPackageOperation.PackageTypeNameParameter());
		
		syntax.addModifier(new com.alvitra.runtime.mf.operation.pkg.AbstractPackageOperation.PackageAutoloadModifier());
		syntax.addModifier(new com.alvitra.runtime.mf.operation.pkg.AbstractPackageOperation.PackageSequenceModifier());
		
		syntax.setDescription("Registers the specified package in the Service Package Manifest.\n" + getSupportedTypes());
		syntax.setExamples("register package service.TestPackage \n" +
		                   "register package service.TestPackage autoload true\n" +
		                   "register package service.TestPackage autoload true sequence 1");
		                   
		syntax.addCompletionCommand("list packages");
	}
	

	/**
	 * Converts DSL statement to internal sl definition
	 * @param dslStatement DSL statement.
	 * @return internal definition.
	 * @throws ParsingException In case of parsing error.
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		// No extra parser is passed; the base manifest parser fills in type, name and the optional
		// autoload and sequence modifiers.
		return parseManifestSyntax(dslStatement, null);
	}
	

	/**
	 * Fills list of completions.
	 * @param comp DSL statement has been used for completion.
	 * @param session MFSession has been used for completion.
	 * @param completions List of completions to be filled.
	 */
	@Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
	{
		fillAllPackages(completions);		
	}
    
	
	/**
	 * Invokes operation by SL statement.
	 * @param request SL statement.
	 * @param session Privileged session.
	 * @param timeout Operation timeout.
	 * @return Operation result.
	 * @throws Exception
	 */
	@Override
	public SLResponse invoke(SLStatement request, MFSession session, long timeout) throws Exception
	{		
		// The cast holds because createManifestDefinition always builds this class's Definition
		// for statements parsed here.
		Definition definition = (Definition)request;
		
		// The package must already exist in the repository; the lookup resolves the textual type
		// through getType before fetching by name.
		com.alvitra.repository.pkg.Package pkg = RuntimeContext.getInstance().getRepositoryAccessor().getPackage(getType(definition.getPackageType()), definition.getPackageName());
		
		// The third argument is passed as false for every registration made through this command.
		PackageDescriptor packageDescriptor = PackageDescriptor.create(pkg, definition.isAutoload(), false);
		
		// A sequence of -1 means no position was given, so the package is appended to the end of
		// the manifest instead of inserted.
		if (definition.getSequence() != -1)
			callable.getPackageManifestManager().addPackageAt(definition.getSequence(), packageDescriptor);
		else
			callable.getPackageManifestManager().addPackage(packageDescriptor);
		
		return new SLResponse();
	}


	/**
	 * Creates manifest definition object.
	 * @param packageType Package type parsed from DSL statement.
	 * @param packageName Package name parsed from DSL statement.
	 * @return new manifes definition object.
	 */
	@Override
	protected ManifestDefinition createManifestDefinition(String packageType, String packageName)
	{
		return new Definition(packageType, packageName);
	}
	
	
	/**
	 * RegisterPackageOperation definition class.
	 */
	public static class Definition
		extends ManifestDefinition
	{
		/**
		 * Creates statement definition object.
		 * @param packageType Package type.
		 * @param packageName Package name.
		 */
		public Definition(String packageType, String packageName)
		{
			super(NAME, packageType, packageName);
		}


		/**
		 * Creates statement definition object.
		 * @param packageType Package type.
		 * @param packageName Package name.
		 * @param autoloadFlag Autoload flag.
		 * @param sequenceNumber Sequence number.
		 */
		public Definition(String packageType, String packageName, boolean autoloadFlag, int sequenceNumber)
		{
			super(NAME, packageType, packageName, autoloadFlag, sequenceNumber);
		}
		

		/**
		 * An absent autoload modifier leaves the field null, and a registered package then
		 * defaults to autoload enabled.
		 */
		@Override
		public boolean isAutoload()
		{
			return (autoload == null) ? true : autoload;
		}
	}
}
