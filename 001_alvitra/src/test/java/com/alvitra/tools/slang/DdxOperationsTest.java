/*
 * Drives SLANG's local DDX commands in a child JVM, checks their console output and the
 * descriptors they leave on disk, and calls the static checks of AbstractDdxOperation directly.
 * Output is split at each prompt, so index 0 is what came before the first prompt and index i
 * holds the echo and reply of the i-th command line.
 */
package com.alvitra.tools.slang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvitra.runtime.Context;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.sef.FabricException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J1: deployment descriptors made offline with SLANG's local commands, and the rules they rest on.
 */
public class DdxOperationsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void generateDescribeAlterAndMakeDdx() throws Exception
	{
		String root = folder.getRoot().getPath();
		// Ten commands run at once, and -nointonfail lets the run go on past the failing ones, so
		// out[1] to out[10] answer them in order. Statement 3 tries a key that differs in case, 4
		// gives no key, 6 alters without a key and 7 uses an unknown property; out[8] and out[9]
		// are not checked.
		String[] out = slang("generate ddx node N1 at '" + root + "/n1' set properties (startupDir='" + root + "/run', serialKey='K1')\n" +
				"describe ddx at '" + root + "/n1' key 'K1'\n" +
				"describe ddx at '" + root + "/n1' key 'k1'\n" +
				"describe ddx at '" + root + "/n1'\n" +
				"alter ddx at '" + root + "/n1' set properties (user='Bob', clusterEnabled='true') key 'K1'\n" +
				"alter ddx at '" + root + "/n1' set properties (user='Eve')\n" +
				"generate ddx node N2 at '" + root + "/n2' set properties (bogus='1')\n" +
				"generate cdx node C1 at '" + root + "/c1' set properties (domain='D2')\n" +
				"make ddx at '" + root + "/c1/rtcontext.cdx'\n" +
				"describe ddx at '" + root + "/c1'");

		assertTrue(out[1], out[1].contains("\nOK\n"));
		// A serialKey was set, so DDX Security reads true, and the user is Admin because no user
		// property was given.
		assertTrue(out[2], out[2].matches("(?s).*Startup Dir\\s+" + root + "/run\\s.*Node\\s+N1\\s.*User\\s+Admin\\s.*DDX Security\\s+true\\s.*"));
		assertTrue(out[3], out[3].contains("ERROR: Serial key confirmation failed."));
		assertTrue(out[4], out[4].contains("ERROR: Interactive operations not allowed when reading commands from file."));
		assertTrue(out[5], out[5].contains("\nOK\n"));
		assertTrue(out[6], out[6].contains("ERROR: Interactive operations not allowed when reading commands from file."));
		assertTrue(out[7], out[7].contains("ERROR: Unknown property 'bogus'."));
		// The refused property leaves no descriptor behind, so stdeploy.jar must be missing from
		// n2.
		assertFalse(new File(root, "n2/stdeploy.jar").exists());
		// C1 comes from a cdx that make ddx converted; it has no serial key, so its DDX Security
		// is false.
		assertTrue(out[10], out[10].matches("(?s).*Node\\s+C1\\s.*Domain\\s+D2\\s.*DDX Security\\s+false\\s.*"));

		// Read back from disk: Bob comes from statement 5, which gave the key, while statement 6
		// (Eve) failed; the serial key is stored as the license key.
		CtxDeploymentDescriptor altered = DeployUtils.getDeploymentDescriptor(new File(root, "n1"));
		assertEquals("Bob", altered.getSecurityPrincipal());
		assertTrue(altered.isClusterEnabled());
		assertEquals("K1", altered.getLicenseKey());
	}

	/** A descriptor made with no properties holds what RuntimeContext checks before a node boots. */
	@Test
	public void generatedDdxPassesTheRuntimeChecks() throws Exception
	{
		slang("generate ddx node N1 at '" + folder.getRoot() + "'");
		CtxDeploymentDescriptor ddx = DeployUtils.getDeploymentDescriptor(folder.getRoot());

		assertEquals(Context.CTX_TF_CONTAINER, ddx.getContextType());
		assertEquals("N1", ddx.getContextName());
		assertTrue(ddx.isContainerValid());
		// Throws NumberFormatException, and so fails the test, unless the timeout is a decimal
		// number.
		Long.parseLong(ddx.getContextTimeout());
		assertTrue(ddx.isRepositoryAutoBind());
		Class.forName(ddx.getInitialContextFactory());
		// presence needs the dataspace (-1012)
		assertTrue(ddx.isPresence() && ddx.isDataspaceAutoBind());
		assertEquals("Admin", ddx.getSecurityPrincipal());
		assertEquals("Admin", ddx.getSecurityCredentials());
		assertEquals("Domain1", ddx.getReferral());
		assertEquals(0L, ddx.getLicenseTs());
	}

	@Test
	public void propertyNamesIgnoreCaseAndValuesAreChecked() throws Exception
	{
		CtxDeploymentDescriptor ddx = new CtxDeploymentDescriptor();
		// Property names match in any case: STARTUPDIR sets startupDir.
		AbstractDdxOperation.setProperties(ddx, Collections.singletonMap("STARTUPDIR", "/x"));
		assertEquals("/x", ddx.getStartupDir());

		assertRefused(ddx, "presenceEnabled", "yes", "Invalid boolean value 'yes' for property 'presenceEnabled'.");
		// Values are checked too: the expected text is the message of Enum.valueOf, so contextType
		// must name a Context constant exactly, in the same case.
		assertRefused(ddx, "contextType", "NODE", "No enum constant com.alvitra.runtime.Context.NODE");
	}

	/** The node's describe/alter ddx can't prompt: the key must come with the statement. */
	@Test
	public void serialKeyMustMatchExactly() throws Exception
	{
		CtxDeploymentDescriptor ddx = new CtxDeploymentDescriptor();
		// When the descriptor has no license key, any key passes and null comes back.
		assertNull(AbstractDdxOperation.confirmSecurityKey(null, ddx, "any"));

		ddx.setLicenseKey("K1");
		assertNull(AbstractDdxOperation.confirmSecurityKey(null, ddx, "K1"));
		// null and the empty string count as no key at all, while k1 differs from K1 only in case
		// and is refused as a mismatch.
		for (String key : new String[] {null, "", "k1"})
		{
			try
			{
				AbstractDdxOperation.confirmSecurityKey(null, ddx, key);
				fail("key " + key + " accepted");
			}
			catch (FabricException expected)
			{
				assertEquals("k1".equals(key) ? "Serial key confirmation failed." : "Serial key not specified.", expected.getMessage());
			}
		}
	}

	/**
	 * Catches any Exception but not the AssertionError thrown by fail, so a value that is accepted
	 * still fails the test.
	 */
	private static void assertRefused(CtxDeploymentDescriptor ddx, String name, String value, String message)
	{
		try
		{
			AbstractDdxOperation.setProperties(ddx, Collections.singletonMap(name, value));
			fail(name + "=" + value + " accepted");
		}
		catch (Exception expected)
		{
			assertEquals(message, expected.getMessage());
		}
	}

	/** Runs SLANG's local commands in its own JVM, as a user does; returns the output split at each prompt. */
	private String[] slang(String commands) throws Exception
	{
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// Passes this JVM's --add-opens options to the child, which then gets the same module
		// access; user.home is the temporary folder, so anything the tool keeps under the user's
		// home lands there.
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			if (argument.startsWith("--add-opens"))
			{
				command.add(argument);
			}
		}
		command.addAll(Arrays.asList("-Duser.home=" + folder.getRoot(), "-Dalvitra.discovery.multicast.enabled=false",
				"-cp", System.getProperty("java.class.path"), SLANGTool.class.getName(), "-noversion", "-nointonfail", "-commands", commands));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads the whole output before waiting. readAllBytes returns only when the child closes
		// its output, and reading first keeps a full pipe from stalling the child.
		String out = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return out.split("slang> ");
	}
}
