package com.alvitra.sef.container;

import com.alvitra.tools.slang.SLANGTool;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A node run the way its users run it, for tests: the DDX is made with SLANG's generate ddx, and
 * tnode (Container) runs as a separate JVM with -init and then -start, in a folder of the test,
 * with its TLP, HTTP and XMPP acceptors on free ports.
 * <pre>
 *   NodeFixture node = new NodeFixture(folder.getRoot(), "N1").init();
 *   node.start("-c");
 *   node.waitUntilUp();
 *   String out = node.slang("show version");
 *   int exitCode = node.stop();
 * </pre>
 */
public class NodeFixture
{
	public static final String USER = "Admin";
	public static final String PASSWORD = "Admin";

	public final String name;
	/** The DDX folder (stdeploy.jar). */
	public final File ddx;
	/** The startup folder of the node (.tfcache, .dscache, the traces). */
	public final File startupDir;
	public final int tlpPort = freePort();
	public final int httpPort = freePort();
	public final int xmppPort = freePort();

	private final File root;
	private Process process;
	private File output;
	private boolean console;

	public NodeFixture(File root, String name)
	{
		this.root = root;
		this.name = name;
		this.ddx = new File(root, name + ".ddx");
		this.startupDir = new File(root, name);
	}

	/**
	 * Makes the DDX with SLANG (generate ddx), runs tnode -init and puts the node's acceptors on
	 * the fixture's ports.
	 */
	public NodeFixture init() throws Exception
	{
		File stroot = new File(root, "stroot");
		stroot.mkdirs();
		startupDir.mkdirs();
		String out = run(SLANGTool.class.getName(), "-noversion", "-commands", "generate ddx node " + name + " at '" + ddx
				+ "' set properties (stroot='" + stroot + "', startupDir='" + startupDir + "')");
		if (!new File(ddx, "stdeploy.jar").exists())
			throw new IllegalStateException("generate ddx failed:\n" + out);
		Process init = java(new File(root, name + ".init.out"), Container.class.getName(), "-init", "-ddx", ddx.getPath());
		if (!init.waitFor(120, TimeUnit.SECONDS) || init.exitValue() != 0)
			throw new IllegalStateException("tnode -init failed:\n" + read(new File(root, name + ".init.out")));
		setPort("tlp/TLPAcceptor.Default.xdo", tlpPort);
		setPort("http/HTTPAcceptor.Default.xdo", httpPort);
		setPort("xmpp/XMPPAcceptor.Default.xdo", xmppPort);
		return this;
	}

	/** Starts tnode -start -ddx with the given options, such as -c or -admin <port>. */
	public Process start(String... options) throws IOException
	{
		List<String> args = new ArrayList<>(Arrays.asList("-start", "-ddx", ddx.getPath()));
		args.addAll(Arrays.asList(options));
		console = args.contains("-c") || args.contains("-console");
		output = new File(root, name + ".out");
		process = java(output, Container.class.getName(), args.toArray(new String[0]));
		return process;
	}

	/** Waits until the node says "Container started."; fails when it exits first. */
	public void waitUntilUp() throws Exception
	{
		long end = System.currentTimeMillis() + 120_000;
		while (!output().contains("Container started."))
		{
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("Node " + name + " did not come up:\n" + output());
			Thread.sleep(200);
		}
	}

	/**
	 * Stops the node in order: types shutdown on its standard input when it runs with -c, else
	 * sends the shutdown command over TLP. Returns its exit code.
	 */
	public int stop() throws Exception
	{
		if (console)
		{
			OutputStream in = process.getOutputStream();
			in.write("shutdown\n".getBytes(StandardCharsets.UTF_8));
			in.flush();
		}
		else
		{
			slang("shutdown");
		}
		return waitForExit();
	}

	/** Waits for the node to exit by itself and returns its exit code. */
	public int waitForExit() throws Exception
	{
		if (!process.waitFor(120, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			throw new IllegalStateException("Node " + name + " did not exit:\n" + output());
		}
		return process.exitValue();
	}

	/** Runs SLANG commands (one a line) on the node as user Admin and returns what SLANG printed. */
	public String slang(String commands) throws Exception
	{
		return run(SLANGTool.class.getName(), "-noversion", "-url", tlpUrl(), "-u", USER, "-p", PASSWORD, "-commands", commands);
	}

	public String tlpUrl()
	{
		return "tlp://localhost:" + tlpPort;
	}

	/** What the running (or last) node printed. */
	public String output() throws IOException
	{
		return output == null ? "" : read(output);
	}

	/** Kills the node if it still runs; for the end of a test that failed. */
	public void kill()
	{
		if (process != null && process.isAlive())
			process.destroyForcibly();
	}

	/** Runs a main class in a JVM of this test's class path to its end and returns its output. */
	public String run(String mainClass, String... args) throws Exception
	{
		File out = File.createTempFile("run", ".out", root);
		Process run = java(out, mainClass, args);
		if (!run.waitFor(120, TimeUnit.SECONDS))
		{
			run.destroyForcibly();
			throw new IllegalStateException(mainClass + " did not end:\n" + read(out));
		}
		return read(out);
	}

	/** Starts a main class in a JVM of this test's class path and --add-opens, output to a file. */
	public Process java(File out, String mainClass, String... args) throws IOException
	{
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			if (argument.startsWith("--add-opens"))
				command.add(argument);
		}
		command.addAll(Arrays.asList("-Duser.home=" + root, "-Dalvitra.discovery.multicast.enabled=false",
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(root).redirectErrorStream(true).redirectOutput(out).start();
	}

	public static int freePort()
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Puts an acceptor of the node's repository on a port of this host. */
	private void setPort(String acceptor, int port) throws IOException
	{
		Path xdo = startupDir.toPath().resolve(".tfcache/objects/sys/network/acceptors/" + acceptor);
		String text = read(xdo.toFile());
		Files.write(xdo, text.replaceFirst("<url>[^<]*</url>", "<url>localhost:" + port + "</url>").getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
