package com.alvitra.runtime.deploy;

import com.alvitra.omf.xml.XSerializerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes deployment descriptors: the XML file rtcontext.cdx and the archive stdeploy.jar that
 * holds it.
 */
public class StDeployGenerator
{
	/**
	 * Builds stdeploy.jar in the given directory out of the rtcontext.cdx found there.
	 */
	public static void generate(File cdxDir) throws Exception
	{
		byte[] cdx = Files.readAllBytes(new File(cdxDir, DeployUtils.CDX_NAME).toPath());
		generate(new File(cdxDir, DeployUtils.DDX_JAR_NAME), cdx);
	}

	/**
	 * Writes the descriptor as stdeploy.jar into the given ddx directory, which is created if
	 * missing.
	 */
	public static void generate(File ddxDir, CtxDeploymentDescriptor descriptor) throws Exception
	{
		ddxDir.mkdirs();
		generate(new File(ddxDir, DeployUtils.DDX_JAR_NAME), serialize(descriptor));
	}

	/**
	 * Writes the archive with the given descriptor XML as its only entry besides the manifest; an
	 * existing archive is replaced.
	 */
	public static void generate(File ddxJar, byte[] cdx) throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

		try (JarOutputStream output = new JarOutputStream(new FileOutputStream(ddxJar), manifest))
		{
			output.putNextEntry(new JarEntry(DeployUtils.CDX_NAME));
			output.write(cdx);
			output.closeEntry();
		}
	}

	/**
	 * Writes the descriptor as rtcontext.cdx into the given directory, which is created if missing.
	 */
	public static void generateCdx(File cdxDir, CtxDeploymentDescriptor descriptor) throws Exception
	{
		cdxDir.mkdirs();
		Files.write(new File(cdxDir, DeployUtils.CDX_NAME).toPath(), serialize(descriptor));
	}

	private static byte[] serialize(CtxDeploymentDescriptor descriptor) throws Exception
	{
		return XSerializerFactory.getInstance().getDefaultSerializer().serialize(descriptor).getBytes();
	}
}
