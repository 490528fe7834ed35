/*
 * Runs a script through SLANG's -file option in a child JVM and checks the reply to each line, the
 * file that output was redirected to, and that the run ends at the first failing command.
 */
package com.alvitra.tools.slang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J3 offline: a -file run of SLANG's local commands, console settings, search tags and output redirection.
 */
public class SLANGToolTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileRunAppliesSettingsAndStopsAtTheFirstFailure() throws Exception
	{
		File redirect = new File(folder.getRoot(), "out.txt");
		File script = folder.newFile("script.txt");
		Files.write(script.toPath(), ("set reply timeout 45\nget reply timeout\n// a comment\nset noheader true\nlist search tags\n" +
				"# ddx\necho 'saved' >> " + redirect + "\nhelp generate ddx\nbogus\necho 'after'\n").getBytes());

		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			if (argument.startsWith("--add-opens"))
			{
				command.add(argument);
			}
		}
		command.addAll(Arrays.asList("-Duser.home=" + folder.getRoot(), "-Dalvitra.discovery.multicast.enabled=false",
				"-cp", System.getProperty("java.class.path"), SLANGTool.class.getName(), "-noversion", "-file", script.getPath()));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String[] out = new String(process.getInputStream().readAllBytes()).split("slang> ");
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));

		assertEquals("45", out[2].substring("get reply timeout".length()).trim());
		assertEquals("list search tags\n\nddx\ndiscovery\nfrm\nsession", out[5].trim());
		// The # line lists the commands filed under the ddx search tag.
		assertTrue(out[6], out[6].matches("(?s)# ddx\\s+alter ddx\\s+describe ddx\\s+generate cdx\\s+generate ddx\\s*"));
		// With >>, echo's text goes to the file instead of the console.
		assertEquals("saved", new String(Files.readAllBytes(redirect.toPath())).trim());
		assertTrue(out[8], out[8].contains("serialKey            - Serial key of this deployment descriptor."));
		assertEquals("bogus\n\nSyntax Error: Unsupported language request.", out[9].trim());
		// Ten pieces are the text before the first prompt plus nine lines, so echo 'after' never
		// ran.
		assertEquals(10, out.length);
	}
}
