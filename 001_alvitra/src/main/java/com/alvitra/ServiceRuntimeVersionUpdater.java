/*
 * Copies four version numbers from a runtime Version source file into the local RuntimeVersion
 * source file. main reads both files as text and calls replace once for each of MAJOR_VERSION,
 * MINOR_VERSION, MAJOR_BUILD and MINOR_BUILD. The result goes to a .new file, which then replaces
 * the original by delete and rename.
 */
package com.alvitra;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceRuntimeVersionUpdater
{
	public static void main(String[] args) throws Exception
	{
		File runtimeFile = new File("../struntime/src/com/alvitra/Version.java");
		File currentFile = new File("src/main/java/com/alvitra/RuntimeVersion.java");
		File currentFileNew = new File("src/main/java/com/alvitra/RuntimeVersion.java.new");
		
		String runtimeContent = new String(Files.readAllBytes(runtimeFile.toPath()));
		String currentContent = new String(Files.readAllBytes(currentFile.toPath()));
		
		currentContent = replace(runtimeContent, currentContent, "MAJOR_VERSION");
		currentContent = replace(runtimeContent, currentContent, "MINOR_VERSION");
		currentContent = replace(runtimeContent, currentContent, "MAJOR_BUILD");
		currentContent = replace(runtimeContent, currentContent, "MINOR_BUILD");
		
		// Removes a leftover .new file from an earlier run; the result of the delete is ignored.
		currentFileNew.delete();
		Files.write(currentFileNew.toPath(), currentContent.getBytes());
		
		// The old file is deleted first because File.renameTo may fail on some platforms when the
		// destination already exists.
		if (!currentFile.delete()) {
			throw new Exception("Deleting '" + currentFile.getPath() + "' failed.");
		}
		
		if (!currentFileNew.renameTo(currentFile)) {
			throw new Exception("Renaming '" + currentFileNew.getPath() + "' to '" + currentFile.getPath() + "' failed.");
		}
		
		if (!currentFile.exists()) {
			throw new Exception("File '" + currentFile.getPath() + "' does not exist.");
		}
	}
	
	private static String replace(String source, String target, String name) throws Exception
	{
		// \d* also accepts an empty digit run, so "NAME = ;" matches and copies an empty value.
		Pattern pattern = Pattern.compile(name + "\\s*=\\s*(\\d*);");
		Matcher matcherSource = pattern.matcher(source);
		
		if (!matcherSource.find()) {
			throw new Exception("Pattern " + pattern.toString() + " not found in source file.");
		}
		
		String version = matcherSource.group(1);
		
		Matcher matcherTarget = pattern.matcher(target);
		
		if (!matcherTarget.find()) {
			throw new Exception("Pattern " + pattern.toString() + " not found in target file.");
		}
		
		// Only the digit group of the first match changes, so "MINOR_BUILD = 0;" with source value
		// 12 becomes "MINOR_BUILD = 12;" and the spacing around it is kept.
		return new StringBuilder(target).replace(matcherTarget.start(1), matcherTarget.end(1), version).toString();
	}
}
