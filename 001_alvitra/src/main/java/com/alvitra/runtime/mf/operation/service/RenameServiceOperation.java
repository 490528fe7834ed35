/*
 * Defines the RENAME SERVICE command, which takes a service type and name plus a TO clause with
 * the new name. invoke first checks that the old configuration exists and the new one does not. It
 * then tears the service down in the order stop, unload, unregister, and moves its configuration
 * object by removing it under the old name and saving it under the new one. Finally it restores
 * only the states that were active before, in reverse order: register, load, start. Three booleans
 * and the saved descriptor carry what the teardown found over to the rebuild.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class RenameServiceOperation extends AbstractServiceOperation
{
	/**
	 * Used both as the syntax name in createDSLSyntax and as the statement name in Definition,
	 * which links the parsed syntax to this statement type.
	 */
	public static String NAME = "rename service";

	public RenameServiceOperation()
	{
		super();
		createDSLSyntax(NAME);

		// The parameter is built with ServiceState.ALL, whereas the restart and resume commands
		// pass RUNNING and SUSPENDED.
		syntax.setAction("RENAME SERVICE")
			  .addActionParameter(new AbstractServiceOperation.ServiceTypeNameParameter(ServiceState.ALL));

		syntax.addModifier((AbstractModifier) new Modifier("TO")
										.addParameter(new IdentifierParameter("new name"))
										.setSyntaxHint(SyntaxHint.SPACE));

		syntax.setDescription("Renames existing service.\n" +
							"\n" +
							"NOTE: References to old service in dataspace script will remain the same.");
	}


	/**
      *
      * Converts DSL clauses to SL statement.
      *
	 * @throws ParsingException
      */
    @Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		// "ServiceType" and "ServiceName" are the keys read from ServiceTypeNameParameter, and
		// "new name" must match the IdentifierParameter name given in the constructor.
		return new Definition(
							dslStatement.getParameter("ServiceType").getValue(),
							dslStatement.getParameter("ServiceName").getValue(),
							dslStatement.getParameter("new name").getValue()
							);
	}

        @SuppressWarnings("unused")
	@Override
	public SLResponse invoke(SLStatement statement, MFSession context, long pid)
															throws Exception
	{
		Definition stm = (Definition) statement;
		// Names take the form type.name, so type Mail with names a and b gives Mail.a and Mail.b.
		// The service manager is called with these joined names, while the configuration factory
		// takes the name and type separately.
		String serviceFullName = stm.serviceType + "." + stm.serviceName;
		String serviceFullNameNew = stm.serviceType + "." + stm.newServiceName;
		
		// Both existence checks run before anything is stopped or removed, so a failed check
		// leaves the service as it was.
		if(!ServiceConfigurationFactory.existsConfigurationObject(stm.serviceName, stm.serviceType))
		{
			throw new Exception("Service " + serviceFullName + " does not exist.");
		}

		if(ServiceConfigurationFactory.existsConfigurationObject(stm.newServiceName, stm.serviceType))
		{
			throw new Exception("Service " + serviceFullNameNew + " already exists.");
		}

		boolean serviceStarted = false;
		boolean serviceLoaded = false;
		boolean serviceRegistered = false;
		ServiceDescriptor serviceDescriptor = null;
		
		ServiceManager serviceManager = callable.getServiceManager();

		// Each flag records whether that state held, so the rebuild restores exactly those states
		// and no others.
		if(serviceManager.isServiceRunning(serviceFullName))
		{
			serviceStarted = true;
			SLOperationLogger.log(this, "\nStopping service " + serviceFullName + "...");
			serviceManager.stopService(serviceFullName);
		}
		if(serviceManager.isServiceLoaded(serviceFullName))
		{
			serviceLoaded = true;
			SLOperationLogger.log(this, "\nUnloading service " + serviceFullName + "...");
			serviceManager.unloadServiceContext(serviceFullName);
		}
		if(serviceManager.isServiceRegistered(serviceFullName))
		{
			serviceRegistered = true;
			SLOperationLogger.log(this, "\nUnregistering service " + serviceFullName + "...");
		
			// The descriptor is read before unregisterService so its settings can be copied onto
			// the registration under the new name.
			serviceDescriptor = serviceManager.getService(serviceFullName);
			serviceManager.unregisterService(serviceFullName);
		}

		// remove SCO
		ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(callable, stm.serviceName, stm.serviceType, true);
		SLOperationLogger.log(this, "\nRemoving SCO for service " + serviceFullName + "...\n");
		ServiceConfigurationFactory.removeConfigurationObject(stm.serviceName, stm.serviceType);
		
		// save new SCO
		SLOperationLogger.log(this, "Saving SCO for service " + serviceFullNameNew + "...\n");
		// Only the name changes; every other setting stays on the same object.
		sco.setServiceName(stm.newServiceName);
		ServiceConfigurationFactory.saveConfigurationObject(sco);

		if(serviceRegistered)
		{
			SLOperationLogger.log(this, "Registering service " + serviceFullNameNew + "...\n");
			
			// serviceDescriptor is non-null here, because serviceRegistered is set only in the
			// branch that assigns it. Autostart, credentials, log broadcast, log level and
			// dependencies are copied across.
			ServiceDescriptor serviceDescriptorNew = new ServiceDescriptor(serviceFullNameNew);
			serviceDescriptorNew.setAutostart(serviceDescriptor.isAutostart());
			serviceDescriptorNew.setCredentials(serviceDescriptor.getCredentials());
			serviceDescriptorNew.setLogBroadcast(serviceDescriptor.getLogBroadcast());
			serviceDescriptorNew.setLogLevel(serviceDescriptor.getLogLevel());
			serviceDescriptorNew.setDependencies(serviceDescriptor.getDependencies());

			serviceManager.registerService(serviceDescriptorNew);
		}

		if(serviceLoaded)
		{
			SLOperationLogger.log(this, "Loading service " + serviceFullNameNew + "...\n");
			serviceManager.loadServiceContext(serviceFullNameNew);
		}
		if(serviceStarted)
		{
			SLOperationLogger.log(this, "Starting service " + serviceFullNameNew + "...\n");
			serviceManager.startService(serviceFullNameNew);
		}

		return new SLResponse();
	}

	/**
	 * Holds the three raw strings from convertDslToSl until invoke reads them.
	 */
	static class Definition extends AbstractSLStatement
	{
		String serviceType;
		String serviceName;
		
		String newServiceName;
				
		Definition(  String serviceType,
					String serviceName,
		
					String newServiceName)
		{
			super(NAME);
			this.serviceType = serviceType;
			this.serviceName = serviceName;
			
			this.newServiceName = newServiceName;
		}
	}
}
