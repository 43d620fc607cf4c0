/*
 * Starts the program through RuntimeFixer and Main with settings files written by the test. A
 * missing file is created with the current values, given values are read before the window opens,
 * and a value that isn't a number, or a rate no sound line opens at, ends the start with a
 * message. The After method restores the defaults so later tests start from them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import audio.Audio;

import java.nio.file.Files;

import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Test;

public class StartTest extends WindowTest
{
	@After
	public void defaults()
	{
		RuntimeFixer.SETTINGS.delete();
		Main.sampleRate = 22050;
		Main.audioBuffer = 8;
	}

	@Test
	public void startReadsTheSettingsAndOpensTheEditor() throws Exception
	{
		RuntimeFixer.SETTINGS.delete();
		assertTrue(RuntimeFixer.validateProcess());
		// The file written holds the values Main had, 22050 and 8.
		assertEquals("sampleRate=22050\naudioBuffer=8\n", Files.readString(RuntimeFixer.SETTINGS.toPath()));

		Files.writeString(RuntimeFixer.SETTINGS.toPath(), "sampleRate=44100\naudioBuffer=10\n");
		open();
		assertEquals(44100, Main.sampleRate);
		assertEquals(10, Main.audioBuffer);
		for (String name : new String[] { "New", "Save Text", "Load Text", "Save", "Load", "Wave out", "Play", "Stop",
				"Sine", "Triangle", "Ramp", "Square", "Noise", "Clear", "Copy current", "Copy all", "Paste", "Play Song" })
			button(frame, name);
		JTabbedPane tabs = top.panel.editors;
		assertEquals(7, tabs.getTabCount());
		assertEquals("Wave 6", tabs.getTitleAt(6));
		assertTrue(top.panel.songPanel.noteEditor.image.getWidth() > 0);
	}

	@Test
	public void aBadSettingOrNoSoundLineIsToldAndEndsTheStart() throws Exception
	{
		startEndsWith("sampleRate=fast\n", "is not a whole number");
		// A setting that can't be read stops the start before any Audio instance is made.
		assertNull(Audio.instance);
		// 0 passes as a whole number, so this start goes on until opening the sound line fails.
		startEndsWith("sampleRate=0\n", "Could not create java sound output!");
		Audio.instance = null;
	}

	/** Starts the program with these settings; it tells the message and ends. */
	static void startEndsWith(String settings, String message) throws Exception
	{
		Files.writeString(RuntimeFixer.SETTINGS.toPath(), settings);
		Thread start = new Thread(() -> Main.main(new String[0]));
		start.start();
		answer(message, "OK");
		// Joining with a timeout makes a start that doesn't end fail the assertion instead of
		// hanging the run.
		start.join(5000);
		assertFalse(start.isAlive());
	}
}
