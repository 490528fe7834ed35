/*
 * Holds the product's version and build numbers as constants and formats them into release
 * strings. getVersion, getVersionString and getVendorString all end in formatVersionWithBuild,
 * which joins major.minor with a three-digit major build and, only when the minor build is above
 * zero, a dot and a two-digit minor build. With no arguments, main rewrites a MINOR_BUILD line in
 * a Version.java source file. With one argument, it writes a build.number properties file from the
 * constants, using that argument as the build label.
 */
package com.alvitra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Version
{
	public static final String COPYRIGHT = "Copyright (c) 2015-2025 Northwind Labs";
	
	public static final int     MAJOR_VERSION = 3;
	public static final int     MINOR_VERSION = 8;
	
	/**
	 * The build numbers are private and are read through getMajorBuild and getMinorBuild.
	 */
	private static final int    MAJOR_BUILD = 47;
	private static final int    MINOR_BUILD = 0;
	
	private static final boolean TRIAL = false;
	
	public static int getMajorVersion()
	{
		return MAJOR_VERSION;
	}
	
	public static int getMinorVersion()
	{
		return MINOR_VERSION;
	}
	
	public static int getMajorBuild()
	{
		return MAJOR_BUILD;
	}
	
	public static int getMinorBuild()
	{
		return MINOR_BUILD;
	}
	
	/**
	 * Return the full build identification of the release. 
	 * 
	 * @return the full build identification of the release. 
	 */
	public static String getVersion()
	{
		return getVersion(Version.MAJOR_BUILD, Version.MINOR_BUILD);
	}
	
	protected static String getVersion(int major, int minor)
	{
		return formatVersionWithBuild(Version.MAJOR_VERSION, Version.MINOR_VERSION, major, minor);
	}
	
	public static String formatVersionWithBuild(int majorVersion, int minorVersion, int majorBuild, int minorBuild)
	{
		return formatVersion(majorVersion, minorVersion) + "." + formatBuild(majorBuild, minorBuild);
	}
	
	@SuppressWarnings("unused")
	private static String formatVersion()
	{
		return Version.MAJOR_VERSION + "." + Version.MINOR_VERSION;
	}
	
	private static String formatVersion(int major, int minor)
	{
		return major + "." + minor;
	}
	
	public static String formatBuild(int major, int minor)
	{
		return formatMajorBuild(major) + formatMinorBuild(minor);
	}
	
	public static String formatMajorBuild(int major)
	{
		// Pads to at least three digits, so 47 gives "047" and 1234 stays "1234".
		return String.format("%1$03d", major);
	}
	
	private static String formatMinorBuild(int minor)
	{
		return formatMinorBuild(minor, true);
	}
	
	private static String formatMinorBuild(int minor, boolean first)
	{
		// A minor build of zero or less yields an empty string; otherwise it is padded to two
		// digits, with a leading dot when first is true, so 3 gives ".03" or "03".
		return ((minor > 0) ? ((first) ? "." : "") + String.format("%1$02d", minor) : "");
	}

	/**
	 * Return a string with the version identification. 
	 * 
	 * @return a string with the version identification. 
	 */
	public static String getVersionString()
	{
		return getVersionString("Service Application Engine");
	}
	
	protected static String getVersionString(String service)
	{
		return service + ": Release " + getVersion();
	}
	
	protected static String getVersionString(String service, int major, int minor)
	{
		return service + ": Release " + getVersion(major, minor);
	}

	/**
	 * Return a string with the vendor id in it. 
	 * 
	 * @return a string with the vendor id in it. 
	 */
	public static String getVendorString()
	{
		return getVersionString() + " " + Version.COPYRIGHT;
	}
	
	protected static String getVendorString(String service, int major, int minor)
	{
		return getVersionString(service, major, minor) + " " + Version.COPYRIGHT;
	}
	
	/**
	 * @param	minor	offset added to the version based serial
	 * @return  the serial id
	 */
	public static int getSerialId(int minor)
	{
		// Packs the version into one int: version 3.8 with offset 12 gives 300000 + 8000 + 12 =
		// 308012; an offset of 1000 or more spills into the minor-version digits.
		return (Version.MAJOR_VERSION * 100000) + (Version.MINOR_VERSION * 1000) + minor;
	}
	
	/**
	 * @return	true or false
	 */
	public static boolean isTrial()
	{
		return TRIAL;
	}
	
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0) { // set the minor build number in the source file
			final File fileOld = new File("src/com/alvitra/Version.java");
			final File fileNew = new File("src/com/alvitra/Version.java.new");
		
			try (BufferedReader reader = new BufferedReader(new FileReader("src/com/alvitra/Version.java"));
					FileWriter writer = new FileWriter("src/com/alvitra/Version.java.new");)
			{
				boolean done = false;
				String line;
			
				while (reader.ready()) {
					line = reader.readLine();
					// Only the first line containing the marker is replaced; later lines are
					// copied unchanged, and every line is written back ending in "\n" whatever its
					// original line ending was.
					if (!done) {
						if (line.contains("    private static final int     MINOR_BUILD = ")) {
							// The minor build is set to 1 no matter what value the line held.
							line = "    private static final int     MINOR_BUILD = " + (1) + ";";
							done = true;
						}
					}
					writer.write(line);
					writer.write("\n");
				}
			}
		
			// The new file takes the old name by delete and then rename, and the final exists
			// check confirms the rename left a file in place.
			if (!fileOld.delete()) {
				throw new Exception("Deleting '" + fileOld.getPath() + "' failed.");
			}
		
			if (!fileNew.renameTo(fileOld)) {
				throw new Exception("Renaming '" + fileNew.getPath() + "' to '" + fileOld.getPath() + "' failed.");
			}	
		
			if (!fileOld.exists()) {
				throw new Exception("File '" + fileOld.getPath() + "' does not exist.");
			}
		}
		else { // Prepare build number file
			// args[0] is only the label for the app.version keys; the numeric build fields come
			// from the constants.
			Version.writeBuildNumberFile(args[0], Version.MAJOR_VERSION, Version.MINOR_VERSION, Version.MAJOR_BUILD, Version.MINOR_BUILD);
		}
	}
	
	public static void writeBuildNumberFile(String majorBuildNumber, int version, int subversion, int majorBuildSequenceNumber, int minorBuildSequenceNumber) throws IOException
	{
		FileWriter writer = new FileWriter("build.number");
		
		writer.write("majorBuild=" + majorBuildSequenceNumber + "\n");
		writer.write("majorBuildString=" + formatMajorBuild(majorBuildSequenceNumber) + "\n");
		writer.write("minorBuild=" + minorBuildSequenceNumber + "\n");
		// This value has no leading dot, so 2 gives "02" and 0 gives an empty value.
		writer.write("minorBuildString=" + formatMinorBuild(minorBuildSequenceNumber, false) + "\n");
		writer.write("buildNumber=" + formatBuild(majorBuildSequenceNumber, minorBuildSequenceNumber) + "\n");
		// With minor build 0 this passes -1, which formatMinorBuild drops, so the value is the
		// major build alone, e.g. "047".
		writer.write("buildNumberPrevious=" + formatBuild(majorBuildSequenceNumber, minorBuildSequenceNumber-1) + "\n");
		writer.write("runtimeVersion=" + formatVersionWithBuild(version, subversion, majorBuildSequenceNumber, minorBuildSequenceNumber) + "\n");
		writer.write("app.version.build=" + majorBuildNumber + "\n");
		// The dotted minor build is appended only when it is above zero, so label "1234" with
		// minor build 2 gives "1234.02".
		writer.write("app.version.build.full=" + majorBuildNumber + formatMinorBuild(minorBuildSequenceNumber) + "\n");
		writer.write("app.version=" + formatVersion(version, subversion) + "." + majorBuildNumber + formatMinorBuild(minorBuildSequenceNumber) + "\n");
		writer.write("releaseTimestamp=" + (new Date()).getTime() + "\n");
		// Any positive minor build marks the build as nightly, and zero or less marks it as final.
		// This last entry has no trailing newline.
		writer.write("buildType=" + (minorBuildSequenceNumber > 0 ? "nightly" : "final"));
		
		writer.close();
	}
	
}
