/*
 * Checks what the sound line outputs: a note shaped by a square wave and a flat envelope, Stop
 * resetting the playhead and muting, the Wave out file holding exactly one pass of a two-entry
 * song, and sound files in a folder loaded into Audio, played, stopped and unloaded. Samples come
 * from record, which captures the line's mixed output.
 */
package game;

import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import audio.Audio;
import audio.StupidClip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JCheckBox;

import org.junit.Test;

public class PlaybackTest extends WindowTest
{
	/** A note over the whole pattern at pitch 72, so its clip plays at its own speed. */
	void wholeNote() throws Exception
	{
		NoteEditor notes = top.panel.songPanel.noteEditor;
		mouse(notes, MOUSE_PRESSED, x(0), y(72), LEFT, LEFT_DOWN);
		mouse(notes, MOUSE_DRAGGED, x(31), y(72), LEFT, LEFT_DOWN);
		mouse(notes, MOUSE_RELEASED, x(31), y(72), LEFT, 0);
	}

	@Test
	public void playSoundsTheNotesShapedByTheEnvelopeAndStopMutes() throws Exception
	{
		open();
		stop();
		wholeNote();
		InstrumentEditor instrument = top.panel.editor[0];
		onEdt(() -> button(instrument, "Square").doClick());
		ArrayEditor envelope = instrument.envelopeEditor;
		int w = envelope.getWidth(), h = envelope.getHeight();
		mouse(envelope, MOUSE_PRESSED, 0, h / 2, LEFT, LEFT_DOWN);
		mouse(envelope, MOUSE_DRAGGED, w - 1, h / 2, LEFT, LEFT_DOWN);

		click(button(frame, "Play"));
		NoteEditor notes = top.panel.songPanel.noteEditor;
		// Returns the playhead position once playback has started and moved, as the baseline for
		// checking that it keeps moving.
		double start = waitFor(() -> notes.started && notes.progress > 0 ? notes.progress : null);
		short[] heard = record(200);
		assertTrue("the playhead moves", notes.progress > start);
		// the square wave's two levels, 96 either side of 128, scaled by the pitch and the envelope
		double gain = (1 - 0.75 * 72 / 128) * (1 - (h / 2 * 255 / h) / 255.0);
		int changes = 0;
		for (int i = 0; i < heard.length; i++)
		{
			// The sign of each heard sample picks which level to expect, so every sample must
			// match one level exactly; with that gain, 96*256 becomes 7131.
			assertEquals((int) (gain * (heard[i] < 0 ? -96 : 96) * 256), heard[i]);
			if (i > 0 && heard[i] != heard[i - 1])
				changes++;
		}
		// 100 samples at 44100 a second, played at 22050: the level turns every 25 samples
		assertEquals(heard.length / 25.0, changes, 2);

		stop();
		// Stop returns the playhead to 0.
		assertEquals(0.0, notes.progress, 0);
		assertTrue(silent(record(100)));
	}

	@Test
	public void waveOutWritesOnePassOfTheSong() throws Exception
	{
		open();
		wholeNote();
		SongPanel song = top.panel.songPanel;
		onEdt(() -> {
			// Tempo 2048 is the field's maximum and gives the shortest pattern, 960000/2048 = 468
			// ms.
			top.panel.tempoField.setValue(2048);
			find(song, JCheckBox.class, c -> true).doClick();
		});
		addToSong();
		addToSong();
		File out = new File("song.wav");
		out.delete();
		stop();

		choose(button(frame, "Wave out"), out);
		int milliseconds = 2 * (60 * 1000 * 16 / 2048);
		// Two entries make 936 ms; at 22050 frames a second that is 936*22050/1000 = 20638 frames,
		// or 41276 bytes of 16-bit mono.
		int bytes = milliseconds * Main.sampleRate / 1000 * 2;
		// 44 is the size of a plain WAV header ahead of the sample data.
		waitFor(() -> out.length() == 44 + bytes);
		AudioInputStream wav = AudioSystem.getAudioInputStream(out);
		AudioFormat format = wav.getFormat();
		assertEquals(new AudioFormat(Main.sampleRate, 16, 1, true, false).toString(), format.toString());
		byte[] data = wav.readAllBytes();
		assertEquals(bytes, data.length);
		// A nonzero BigInteger means some byte is nonzero, so the file isn't silence.
		assertTrue(new java.math.BigInteger(1, data).signum() != 0);
	}

	@Test
	public void soundFilesOfAFolderAreLoadedPlayedAndUnloaded() throws Exception
	{
		open();
		stop();
		File dir = Files.createTempDirectory("sounds").toFile();
		byte[] tone = new byte[4000];
		// Only high bytes are set: ten samples at +40 and ten at -40 in turn, a square wave of 20
		// samples, or 400 Hz at 8000 frames a second.
		for (int i = 0; i < tone.length; i += 2)
			tone[i + 1] = (byte) (i % 40 < 20 ? 40 : -40);
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), format, tone.length / 2),
				AudioFileFormat.Type.WAVE, new File(dir, "tone.wav"));
		Files.copy(getClass().getResourceAsStream("short.ogg"), new File(dir, "short.ogg").toPath());

		Audio.loadDir(dir.getPath());
		// Nine clips after loading and seven after unloadDir: the folder's two files join the
		// clips already loaded.
		assertEquals(9, Audio.getAll().length);
		for (String name : new String[] { "tone", "short" })
		{
			// Clips are looked up by file name without its extension.
			StupidClip clip = Audio.get(name);
			assertNotNull(name, clip);
			clip.play();
			short[] heard = record(100);
			assertFalse(name + " is heard", silent(heard));
			clip.stop();
			assertTrue(silent(record(50)));
		}
		Audio.unloadDir(dir.getPath());
		assertNull(Audio.get("tone"));
		assertEquals(7, Audio.getAll().length);
	}
}
