/*
 * Holds descriptive data for a configuration artifact: type, name, description, a major and minor
 * version and a vendor label, each with a default value. readResolve, the hook Java serialization
 * looks for, logs the artifact as type.name and returns the same instance.
 */
package com.alvitra.runtime.mf.admin.obj;

import com.alvitra.Trace;

public class ConfigurationArtifactObject
{
	private String artifactType = "";
	private String artifactName = "";
	private String artifactDesc = "";
	private int minorVersion = 1;
	private int majorVersion = 0;
	private String vendorString = "Default ";

	private Object readResolve()
	{
		Trace.logInfo (this, "Resolved Artifact '" + artifactType + "." + artifactName + "' instance..");
		return this;
	}

	public String getArtifactDescription()
	{
		return (artifactDesc);
	}

	public void setArtifactDescription (String desc)
	{
		artifactDesc = desc;
	}

	public String getArtifactName()
	{
		return (artifactName);
	}

	public void setArtifactName (String name)
	{
		artifactName = name;
	}

	public String getArtifactType()
	{
		return (artifactType);
	}

	/**
	 * Protected, so only subclasses and this package can set the type.
	 */
	protected void setArtifactType (String type)
	{
		artifactType = type;
	}

	public int getMajorVersion()
	{
		return (majorVersion);
	}

	public int getMinorVersion()
	{
		return (minorVersion);
	}

	public String getVendorString()
	{
		// With the defaults this yields "Default  Artifact version 0.1", with two spaces because
		// vendorString ends in one.
		return (vendorString + " Artifact version " + majorVersion + "." + minorVersion);
	}
}
