/*
 * Shared base for the register operator commands, which subclasses drive by calling importArchive,
 * getServiceSco and registerService in that order. convertDslToSl turns a parsed statement into a
 * Definition holding the optional FROM location. importArchive requires exactly one source for the
 * service configuration resource: either it is already on the system class loader chain, or a jar
 * location was given, which is read and added to the repository as an extension archive.
 * getServiceSco deserializes that resource from the class loader chain, and registerService
 * registers an autostart service and starts it.
 */
package com.alvitra.runtime.mf.operation.service.redsquare;

import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.ServiceManagerException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.value.StatementParameterValue;

import java.io.DataInputStream;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;

/**
 * Represents a common parent class for all RedSquare operations. 
 */
public abstract class AbstractRedSquareOperation extends AbstractOperation<RuntimeContext>
{
	private static final String ARCHIVE_EXTENSION = "jar";

	@Override
	public SLStatement convertDslToSl( DSLStatement dslStatement ) throws ParsingException
	{
		String location = null;
		// The FROM modifier fills "Location"; when it is absent, location stays null, and
		// importArchive reads that as relying on the class path.
		StatementParameterValue locationModifierParam = dslStatement.getParameter( "Location" );
		if ( locationModifierParam.isPresent() )
		{
			location = locationModifierParam.getValue();
		}
		return new Definition( getName(), location );
	}

	/**
	 * True only when the resource resolves through the system class loader chain held by the
	 * inherited callable context.
	 */
	private boolean isScoExistsInClassPath( String scoResourcePath )
	{
		ClassLoader scl = callable.getSystemClassLoaderChain();
		URL scoUrl = scl.getResource( scoResourcePath );
		return scoUrl != null;
	}

	protected void importArchive( MFSession session, Definition definition, String scoResourcePath ) throws Exception
	{
		boolean scoExistsInClassPath = isScoExistsInClassPath( scoResourcePath );
		boolean scoExistsOutsideClassPath = definition.getLocation() != null;

		// Four cases: neither source fails here, both fail below, class path only imports nothing,
		// and location only imports the jar. For example, "register operator agent from 'x.jar'"
		// when the resource is not yet on the class path takes the import branch.
		if ( ( ! scoExistsOutsideClassPath ) &&
			 ( ! scoExistsInClassPath ) )
		{
			throw new Exception( "RedSquare archive not found. Please import RedSquare jar file or specify 'from' location." );
		}

		if ( scoExistsOutsideClassPath &&
			 scoExistsInClassPath )
		{
			throw new Exception( "RedSquare archive is already imported." );
		}

		if ( scoExistsOutsideClassPath )
		{
			String location = definition.getLocation();
			SLFileUtilsFactory factory = new SLFileUtilsFactory();
			SLFileUtils fileUtils = (SLFileUtils) factory.create( session, definition.getLocation() );
			// The existence check runs only when the file utility supports it, so for other
			// location kinds the existence check is skipped.
			if ( ( fileUtils.supportsExistsOperation() ) && 
				 ( ! fileUtils.exists()) ) 
			{
				throw new Exception("Archive '" + definition.getLocation() + "' does not exist.");
			}

			// Existence is checked before the extension, so a missing "a.zip" reports "does not
			// exist" rather than "not a 'jar' file".
			if ( ! FilenameUtils.isExtension( location, ARCHIVE_EXTENSION ) )
			{
				throw new Exception( "Specified archive is not a 'jar' file." );
			}

			// Drops the directory part, so 'C:\AlviTra\Temp\stredsquare.jar' is stored under the
			// name 'stredsquare.jar'.
			String archiveName = FilenameUtils.getName( location );
			byte[] archiveData = fileUtils.getFileContent( location );

			RepositoryAccessor ra = callable.getRepositoryAccessor();
			ra.addExtensionArchive( archiveName, archiveData );
		}
	}

	protected ServiceConfigurationObject getServiceSco( String scoResourcePath ) throws SerializerException 
	{
		ClassLoader sysClassLoaderChain = callable.getSystemClassLoaderChain();
		// Reads the resource through the same class loader chain that isScoExistsInClassPath
		// checks.
		DataInputStream data_input_stream =  new DataInputStream( sysClassLoaderChain.getResourceAsStream( scoResourcePath ) );
		return (ServiceConfigurationObject)callable.getXSerializer().deserialize( data_input_stream );
	}

	protected void registerService( String serviceType, String serviceName ) throws ServiceManagerException
	{
		ServiceDescriptor serviceDescriptor = new ServiceDescriptor( serviceType, serviceName );
		// Marks the service to start automatically, and it is also started at once below using the
		// descriptor's full name.
		serviceDescriptor.setAutostart( true );

		ServiceManager serviceManager = callable.getServiceManager();
		serviceManager.registerService( serviceDescriptor );
		serviceManager.startService( serviceDescriptor.getFullName() );
	}

	/**
	 * Parsed form of a register statement, keeping only the operation name and the optional
	 * archive location (null when FROM is omitted).
	 */
	static class Definition extends AbstractSLStatement
	{
		private final String location;

		Definition( String operationName, String location )
		{
			super( operationName );
			this.location = location;
		}

		public String getLocation()
		{
			return location;
		}
	}
	
}
