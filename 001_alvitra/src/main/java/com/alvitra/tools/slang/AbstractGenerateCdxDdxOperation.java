/*
 * Shared base for the two generate operations that write a new deployment descriptor to a file.
 * Parsing yields a SetPropertiesDefinition with a required location, an optional property list and
 * a mandatory node name stored as the "node" property. At run time a descriptor with built-in
 * defaults is created, the user's properties are applied over it, and the subclass's doSave writes
 * it to the location.
 */
package com.alvitra.tools.slang;

import com.alvitra.runtime.Context;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.container.Container;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.File;

/**
 * Base class for GenerateCdx and GenerateDdx operations.
 */
@SuppressWarnings("JavaDoc")
abstract class AbstractGenerateCdxDdxOperation extends AbstractDdxOperation
{
	@Override
	protected void createDSLSyntax(String name)
	{
		super.createDSLSyntax(name);

		// Location is required and SET PROPERTIES is optional; the updater adds a mandatory NODE
		// modifier ahead of the location.
		createDSLSyntaxForSetOperations(name, this.syntax, new AbstractSyntaxUpdater()
		{
			@Override
			public void addNodeModifier()
			{
				syntax.addModifier((AbstractModifier)new Modifier("NODE").addParameter(new IdentifierParameter("NodeName")).setSyntaxHintSpace());
			}
		}, true, false);
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		SetPropertiesDefinition semantic = createSetPropertiesDefinition(getName(), statement);
		// The node name is stored under the key "node", so setProperties later sets it as the
		// context name; a property entry with exactly that key is replaced.
		semantic.properties.put(NODE, statement.getParameter("NodeName").getValue());
		return semantic;
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		SetPropertiesDefinition definition = (SetPropertiesDefinition)statement;
		// Defaults are set first so that any property the user gives overrides them.
		CtxDeploymentDescriptor descriptor = createDefaultDescriptor();
		setProperties(descriptor, definition.properties);
		// The location string is used as a file path for the subclass to write to.
		doSave(new File(definition.location), descriptor);
		return new SLResponse();
	}

	/**
	 * Builds a descriptor with every default the generate operations rely on; setDefaultSTRoot
	 * supplies the install root.
	 */
	private static CtxDeploymentDescriptor createDefaultDescriptor()
	{
		CtxDeploymentDescriptor result = new CtxDeploymentDescriptor();
		result.setSecurityPrincipal("Admin");
		result.setSecurityCredentials("Admin");
		result.setVendorString("AlviTra Technologies, LLC");
		result.setReferral("Domain1");

		CtxDeploymentDescriptor.setDefaultSTRoot(result);

		result.setContextType(Context.CTX_TF_CONTAINER);
		result.setContainerClass(Container.class.getName());
		result.setAuthenticationModule("Default");
		result.setDiscoveryProtocol("Default");
		result.setPresence(true);
		result.setCoherenceAutoBind(true);

		result.setProviderURL("tlp://local");   // Provider URL
		result.setIOTimeout("3000");            // Cache I/O timeout
		result.setContextTimeout("2000");       // Repository transaction timeout
		result.setRuntimeCacheForceLock(true);  // Runtime cache force lock
		result.setBatchSize("1");               // Batch size
		result.setConnectionRetry("3");         // Connection retry
		result.setConnectionTimeout("5000");    // Connection timeout

		return result;
	}

	/**
	 * Writes the finished descriptor to the file; each subclass chooses the output format.
	 */
	abstract void doSave(File file, CtxDeploymentDescriptor descriptor) throws Exception;
}
