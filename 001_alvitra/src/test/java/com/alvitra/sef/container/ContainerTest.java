package com.alvitra.sef.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.runtime.deploy.StDeployGenerator;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J2: the node's life cycle as its users run it (tnode -init, -start, shutdown), and the rules it
 * rests on: the lock of the startup folder and the licence expiry of the DDX.
 */
public class ContainerTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static NodeFixture node;

	@BeforeClass
	public static void initNode() throws Exception
	{
		node = new NodeFixture(folder.getRoot(), "N1").init();
	}

	@After
	public void killNode()
	{
		node.kill();
	}

	@AfterClass
	public static void noNodeLeft()
	{
		node.kill();
	}

	/**
	 * Start, a table made in a dataspace, the shutdown command, a start in console mode with the
	 * admin HTTP acceptor, the rows read back and shutdown typed on standard input: each stop
	 * exits 0 and frees the lock.
	 */
	@Test
	public void dataOutlivesARestart() throws Exception
	{
		File lock = new File(node.startupDir, ".tfcache/lock");

		long pid = node.start().pid();
		node.waitUntilUp();
		assertTrue(new String(Files.readAllBytes(lock.toPath())).contains("<pid>" + pid + "</pid>"));
		String out = node.slang("create dataspace D1 type tspace\n" + "use tspace.D1\n"
				+ "create table T1 (ID int primary key, NAME varchar(40))\n" + "insert into T1 values (1, 'one')\n"
				+ "insert into T1 values (2, 'two')");
		assertFalse(out, out.contains("ERROR"));
		assertEquals(node.output(), 0, node.stop());
		assertFalse(lock.exists());

		int admin = NodeFixture.freePort();
		node.start("-c", "-admin", String.valueOf(admin));
		node.waitUntilUp();
		assertTrue(node.output().contains("HTTP Acceptor 'Admin' started"));
		assertTrue(((HttpURLConnection) new URL("http://localhost:" + admin + "/").openConnection()).getResponseCode() > 0);
		out = node.slang("use tspace.D1\n" + "select * from T1 order by ID");
		assertTrue(out, out.matches("(?s).*ID\\s+NAME\\s+-+\\s+-+\\s+1\\s+one\\s+2\\s+two\\s.*"));
		assertEquals(node.output(), 0, node.stop());
		assertTrue(node.output().contains("Command 'shutdown' received."));
		assertFalse(lock.exists());
	}

	/** A second node on the startup folder of a running one is refused and leaves it running. */
	@Test
	public void secondNodeOnTheSameFolderIsRefused() throws Exception
	{
		node.start("-c");
		node.waitUntilUp();

		String out = node.run(Container.class.getName(), "-start", "-ddx", node.ddx.getPath());
		assertTrue(out, out.contains("Lock file is locked by another application."));
		assertTrue(node.slang("show version").contains("Service Event Fabric Runtime"));
		assertEquals(node.output(), 0, node.stop());
	}

	/** A DDX whose licence has expired stops the node at once with exit code -999. */
	@Test
	public void expiredLicenceStopsTheNode() throws Exception
	{
		File expired = folder.newFolder("expired");
		CtxDeploymentDescriptor descriptor = DeployUtils.getDeploymentDescriptor(node.ddx);
		descriptor.setLicenseTs(System.currentTimeMillis() - 60_000);
		StDeployGenerator.generate(expired, descriptor);

		File out = new File(folder.getRoot(), "expired.out");
		Process process = node.java(out, Container.class.getName(), "-start", "-ddx", expired.getPath());
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		String text = new String(Files.readAllBytes(out.toPath()));
		assertEquals(text, -999 & 0xff, process.exitValue());
		assertTrue(text, text.contains("Deployment Descriptor License has Expired."));
	}
}
