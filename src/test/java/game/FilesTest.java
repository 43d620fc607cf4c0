/*
 * Round-trips a composed song through its saved form: to a file picked in the file chooser, from a
 * stream that yields one byte per read, and as hex text in a dialog. Each test composes the same
 * song, keeps the bytes Top.save writes, clears with New, loads, and compares the bytes saved
 * again. Input that can't be read must bring up an error message.
 */
package game;

import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.nio.file.Files;
import java.util.HexFormat;

import javax.swing.JTextArea;

import org.junit.Test;

public class FilesTest extends WindowTest
{
	/** Notes in two patterns, a song whose first entry is past 255, a tempo, a wave and an envelope. */
	void compose() throws Exception
	{
		note(3, 70);
		// Pattern 300 needs more than one byte, so the song's first entry tests how wide numbers
		// are stored.
		select(300);
		note(5, 20);
		addToSong();
		addToSong();
		select(2);
		InstrumentEditor instrument = top.panel.editor[3];
		ArrayEditor envelope = instrument.envelopeEditor;
		onEdt(() -> {
			top.panel.tempoField.setValue(100);
			button(instrument, "Square").doClick();
		});
		mouse(envelope, MOUSE_PRESSED, 0, 0, LEFT, LEFT_DOWN);
		mouse(envelope, MOUSE_DRAGGED, envelope.getWidth() - 1, envelope.getHeight() - 1, LEFT, LEFT_DOWN);
		assertEquals("[300, 2]", entries());
	}

	void clear() throws Exception
	{
		click(button(frame, "New"));
		answer("Do you want to clear the song?", "Yes");
		// New puts the tempo back to 240, which shows the clear took effect before anything is
		// loaded.
		assertEquals(240, top.panel.tempoField.getValue());
	}

	@Test
	public void aSavedFileLoadsBackAsItWas() throws Exception
	{
		open();
		compose();
		byte[] saved = save();
		File file = new File("song.yay");
		file.delete();
		choose(button(frame, "Save"), file);
		// The file may still be written after choose returns, so the test waits until it has the
		// full length before reading it.
		waitFor(() -> file.length() == saved.length);
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));

		clear();
		choose(button(frame, "Load"), file);
		waitFor(() -> top.panel.tempoField.getValue() == 100);
		assertArrayEquals(saved, save());
		assertEquals("[300, 2]", entries());

		File other = new File("notes.yay");
		Files.writeString(other.toPath(), "not a song");
		choose(button(frame, "Load"), other);
		answer("Could not read the input.", "OK");
	}

	@Test
	public void aSongThatArrivesInSmallPiecesLoadsWhole() throws Exception
	{
		open();
		compose();
		byte[] saved = save();
		clear();
		top.load(new FilterInputStream(new ByteArrayInputStream(saved))
		{
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException
			{
				// Each read hands back at most one byte, so a loader that expects one read to fill
				// its buffer would come up short.
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertArrayEquals(saved, save());
	}

	@Test
	public void theSongAsHexTextAndBack() throws Exception
	{
		open();
		compose();
		byte[] saved = save();
		click(button(frame, "Save Text"));
		JTextArea shown = dialog(JTextArea.class, a -> true);
		assertEquals(HexFormat.of().formatHex(saved), shown.getText());
		press(shown, "OK");

		clear();
		// The valid hex is loaded first and the bad text second, so the final comparison also
		// shows that a failed parse leaves the loaded song as it was.
		for (String text : new String[] { shown.getText(), "this is not hex" })
		{
			click(button(frame, "Load Text"));
			JTextArea typed = dialog(JTextArea.class, a -> a.getText().isEmpty());
			onEdt(() -> typed.setText(text));
			press(typed, "OK");
		}
		answer("The string could not be parsed.", "OK");
		assertArrayEquals(saved, save());
	}
}
