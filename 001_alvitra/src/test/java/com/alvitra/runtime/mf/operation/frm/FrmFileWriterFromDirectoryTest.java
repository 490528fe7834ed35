/*
 * Builds a small module folder before each test, holding a build manifest, one package and one
 * object under .tfcache, and packs it into FRM archives. The tests check three cases: a module
 * with a generated FRM manifest, where the manifest is packed first and describe frm shows its
 * contents; a module without one, where describing the manifest gives an error; and an encrypted
 * archive, which extracts only with its password. SLANG commands run in a child JVM through
 * slang(), which returns everything that JVM printed.
 */
package com.alvitra.runtime.mf.operation.frm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J18 offline: a module folder packed by FrmFileWriterFromDirectory, read back by SLANG's
 * describe frm and by FrmFileReader.
 */
public class FrmFileWriterFromDirectoryTest
{
	/**
	 * TemporaryFolder gives each test a fresh root and deletes it afterwards, so archives and
	 * extracted files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File module;

	@Before
	public void createModule() throws IOException
	{
		module = folder.newFolder("module");
		// write() creates the missing parent folders, such as .tfcache/pkg, before writing.
		write(new File(module, FrmFile.BUILD_MANIFEST), "Build: 1\n");
		write(new File(module, ".tfcache/pkg/P1.pkg"), "<pkg/>");
		write(new File(module, ".tfcache/objects/ns1/O1.xdo"), "<o/>");
	}

	@Test
	public void packsModuleManifestFirst() throws Exception
	{
		// The manifest has to be generated into the module before packing so the writer can
		// include it; its ns2 exclusion is checked again later in the describe output.
		slang("generate frm manifest manifest at '" + module + "' (exclude object * 'ns2')");
		File frm = new File(folder.getRoot(), "module.frm");
		FrmFileWriterFromDirectory.main(new String[] {module.getPath(), frm.getPath()});

		try (FrmFileReader reader = new FrmFileReader(frm.getPath()))
		{
			// The FRM manifest must be the first entry, and its bytes must match the file
			// generated in the module.
			assertEquals(FrmFile.MANIFEST, reader.getNextEntryPath());
			assertArrayEquals(Files.readAllBytes(new File(module, FrmFile.MANIFEST).toPath()), reader.getNextFile());
			assertEquals(FrmFile.BUILD_MANIFEST, reader.getNextEntryPath());
		}

		String out = slang("describe frm '" + frm + "'\ndescribe frm '" + frm + "' entries\ndescribe frm '" + frm + "' manifest");
		// Four entries: the generated FRM manifest, the build manifest, P1.pkg and O1.xdo.
		assertTrue(out, out.matches("(?s).*Entries Count\\s+4\\s.*Contains FRM Manifest\\s+true\\s+Contains Build Manifest\\s+true.*"));
		assertTrue(out, out.matches("(?s).*\\.tfcache/pkg/P1\\.pkg\\s+PACKAGE.*") && out.matches("(?s).*\\.tfcache/objects/ns1/O1\\.xdo\\s+OBJECT.*"));
		assertTrue(out, out.matches("(?s).*<FrmManifest>.*<name>\\*</name>\\s*<namespace>ns2</namespace>.*"));
	}

	@Test
	public void moduleWithoutManifestHasNoManifestToDescribe() throws Exception
	{
		File frm = new File(folder.getRoot(), "bare.frm");
		// No generate step runs here, so the module has no FRM manifest to pack.
		FrmFileWriterFromDirectory.main(new String[] {module.getPath(), frm.getPath()});

		String out = slang("describe frm '" + frm + "' manifest");
		assertTrue(out, out.contains("ERROR: Manifest not found in FRM file."));
	}

	@Test
	public void encryptedFrmOpensOnlyWithItsPassword() throws Exception
	{
		File frm = new File(folder.getRoot(), "secret.frm");
		// The true flag together with a password gives the encrypted archive that the refusals
		// below rely on.
		try (FrmFileWriter writer = new FrmFileWriter(frm.getPath(), Files.newOutputStream(frm.toPath()), true, "s3cret"))
		{
			writer.processRootDir(module, new FrmManifest());
			writer.processTfCache(module, new FrmManifest(), null);
		}

		File target = folder.newFolder("restored");
		FrmFile.extract(frm, target, true, "s3cret", null);
		assertEquals("<o/>", new String(Files.readAllBytes(new File(target, ".tfcache/objects/ns1/O1.xdo").toPath())));
		assertEquals("Build: 1\n", new String(Files.readAllBytes(new File(target, FrmFile.BUILD_MANIFEST).toPath())));

		// Both a missing password and a wrong one must fail, each with its own message.
		assertRefused(frm, null, "ZIP is encrypted. Password must be specified.");
		assertRefused(frm, "wrong", "Wrong password.");
	}

	private void assertRefused(File frm, String password, String message) throws IOException
	{
		try
		{
			// fail() throws an AssertionError, not an IOException, so an extraction that succeeds
			// escapes the catch and fails the test.
			FrmFile.extract(frm, folder.newFolder(), true, password, null);
			fail("extracted with password " + password);
		}
		catch (IOException expected)
		{
			assertEquals(message, expected.getMessage());
		}
	}

	/** Runs SLANG's local commands in its own JVM, as a user does; returns its output. */
	private String slang(String commands) throws Exception
	{
		List<String> command = new ArrayList<>();
		// Starts the same Java installation that runs the test.
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			// Copies the --add-opens options of this JVM so the child gets the same module access.
			if (argument.startsWith("--add-opens"))
			{
				command.add(argument);
			}
		}
		// user.home points into the temporary folder, so any files the tool writes under the home
		// folder stay inside it; multicast discovery is switched off.
		command.addAll(Arrays.asList("-Duser.home=" + folder.getRoot(), "-Dalvitra.discovery.multicast.enabled=false",
				"-cp", System.getProperty("java.class.path"), "com.alvitra.tools.slang.SLANGTool", "-noversion", "-commands", commands));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Standard error is merged into standard output, and the whole stream is read before
		// waiting.
		String out = new String(process.getInputStream().readAllBytes());
		// waitFor returns false if the process is still running after 60 seconds, which fails the
		// test.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	private static void write(File file, String content) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
	}
}
