package com.alvitra.tools.slang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvitra.sdo.operation.SLResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J4: another program drives WrappedSLANGTool through SLANGToolWrapper; each request's output is
 * cut out of the stream at the operation markers.
 */
public class SLANGToolWrapperTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsLocalCommandsAndFramesTheirOutput() throws Exception
	{
		SLANGToolWrapper wrapper = new SLANGToolWrapper();
		wrapper.setJavaHome(System.getProperty("java.home"));
		wrapper.setClasspath(System.getProperty("java.class.path"));
		wrapper.start();
		try
		{
			SLResponse response = wrapper.slangRequest("echo 'hello'");
			assertTrue(response.isOK());
			assertEquals("hello", response.getText().trim());

			String ddx = folder.getRoot().getPath();
			assertTrue(wrapper.slangRequest("generate ddx node W1 at '" + ddx + "' set properties (serialKey='Z')").isOK());
			// the wrapped tool answers the key prompt with nothing
			response = wrapper.slangRequest("describe ddx at '" + ddx + "'");
			assertFalse(response.isOK());
			assertEquals("ERROR: Serial key confirmation failed.", response.getText().trim());
			assertTrue(wrapper.slangRequest("describe ddx at '" + ddx + "' key 'Z'").getText().matches("(?s)\\s*Property\\s+Value\\s.*Node\\s+W1\\s.*"));

			response = wrapper.slangRequest("set reply timeout");
			assertFalse(response.isOK());
			assertTrue(response.getText(), response.getText().trim().startsWith("ERROR: Invalid operation syntax:"));

			assertTrue(wrapper.setReplyTimeout(12).isOK());
			assertEquals("12", wrapper.getReplyTimeout().getText().trim());

			// needs the client context and the tool's own session, as in the console
			assertTrue(wrapper.slangRequest("set session discovery properties (multicastEnabled='false')").isOK());
			assertTrue(wrapper.slangRequest("help make ddx").getText().matches("(?s)\\s*Description:\\s.*make ddx \\{at \\| @\\} '<Location>'.*"));
		}
		finally
		{
			wrapper.stop();
		}
		assertFalse(wrapper.isRunning());
	}
}
