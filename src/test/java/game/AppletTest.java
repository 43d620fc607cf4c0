/*
 * Runs the program inside AppletHost with a SongServer on a local port. It checks that Load Text,
 * Save, Load and Wave out are disabled there, and that after Save Text standard output shows the
 * song's bytes in hex under the heading for _blank.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HexFormat;

import org.junit.Test;

import stubs.AppletHost;
import stubs.SongServer;

public class AppletTest extends WindowTest
{
	@Test
	public void saveTextPostsTheSongAndTheBrowserShowsIt() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket gives a port that was free a moment ago for the
		// server to take.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		SongServer.main(new String[] { "" + port });
		System.setProperty("songServer", "http://127.0.0.1:" + port + "/");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output goes to a buffer for the run and is restored in finally, so a failure
		// doesn't leave it captured.
		System.setOut(new PrintStream(printed, true));
		try
		{
			open(() -> AppletHost.main(new String[0]));
			for (String name : new String[] { "Load Text", "Save", "Load", "Wave out" })
				assertFalse(name, button(frame, name).isEnabled());
			note(2, 60);
			note(6, 90);
			click(button(frame, "Save Text"));
			answer("Your song has been exported", "OK");
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Document for _blank:\n" + HexFormat.of().formatHex(save()) + "\n"));
	}
}
