package com.alvitra.runtime.deploy;

import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;

import java.io.File;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads deployment descriptors from their archives (stdeploy.jar).
 */
public class DeployUtils
{
	/**
	 * Name of the deployment descriptor archive in a ddx directory.
	 */
	public static final String DDX_JAR_NAME = "stdeploy.jar";

	/**
	 * Name of the descriptor file, both as the archive entry and as the cdx file on disk.
	 */
	public static final String CDX_NAME = "rtcontext.cdx";

	/**
	 * Reads the descriptor of the stdeploy.jar found in the given ddx directory.
	 */
	public static CtxDeploymentDescriptor getDeploymentDescriptor(File ddxDir) throws Exception
	{
		return getDeploymentDescriptor(new File(ddxDir, DDX_JAR_NAME).getPath());
	}

	/**
	 * Reads the descriptor of the given archive with the default XML serializer.
	 */
	public static CtxDeploymentDescriptor getDeploymentDescriptor(String jarFileName) throws Exception
	{
		return getDeploymentDescriptor(jarFileName, XSerializerFactory.getInstance().getDefaultSerializer());
	}

	public static CtxDeploymentDescriptor getDeploymentDescriptor(String jarFileName, XSerializer serializer) throws Exception
	{
		try (JarFile jarFile = new JarFile(jarFileName))
		{
			JarEntry entry = jarFile.getJarEntry(CDX_NAME);
			if (entry == null)
				throw new RuntimeContextException("Deployment descriptor '" + CDX_NAME + "' not found in '" + jarFileName + "'.");

			try (InputStream input = jarFile.getInputStream(entry))
			{
				return (CtxDeploymentDescriptor) serializer.deserialize(input.readAllBytes());
			}
		}
	}

	/**
	 * Directory of the archive the given runtime was started from.
	 */
	public static File getDdxLocation(RuntimeContext context)
	{
		return new File(context.getDeploymentDescriptorFilename()).getAbsoluteFile().getParentFile();
	}
}
