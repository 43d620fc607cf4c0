/*
 * Drives the editors with mouse events sent to components and robot key presses, and checks the
 * arrays behind them. The checks cover the instrument wave, drawn or set by preset buttons; notes
 * placed, lengthened and deleted; tempo reaching the pattern length; patterns strung into the song
 * table; copy and paste between patterns; and undo, redo and New. Sound is checked by recording
 * the line's output after Stop, so song playback doesn't mix in.
 */
package game;

import static java.awt.event.KeyEvent.VK_ALT;
import static java.awt.event.KeyEvent.VK_C;
import static java.awt.event.KeyEvent.VK_CONTROL;
import static java.awt.event.KeyEvent.VK_SHIFT;
import static java.awt.event.KeyEvent.VK_V;
import static java.awt.event.KeyEvent.VK_Y;
import static java.awt.event.KeyEvent.VK_Z;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class EditingTest extends WindowTest
{
	@Test
	public void aDrawnWaveIsWhatItsClipPlays() throws Exception
	{
		open();
		// Stopping first keeps song playback out of the recorded samples, so only the preview is
		// heard.
		stop();
		// The first instrument's wave bytes are checked both directly and through the sound its
		// preview makes.
		InstrumentEditor instrument = top.panel.editor[0];
		ArrayEditor wave = instrument.waveEditor;
		int w = wave.getWidth(), h = wave.getHeight();
		mouse(wave, MOUSE_PRESSED, 0, h / 4, LEFT, LEFT_DOWN);
		mouse(wave, MOUSE_DRAGGED, w - 1, h / 4, LEFT, LEFT_DOWN);
		// The byte expected at every index after a flat drag at a quarter of the height is
		// y*255/h; with h = 200 that is 50*255/200 = 63.
		int value = h / 4 * 255 / h;
		for (byte b : instrument.wave)
			assertEquals(value, b & 0xff);

		// the note editor's preview plays the clip at pitch 72, its own speed, and gain 1 - 0.75 * 72 / 128
		NoteEditor notes = top.panel.songPanel.noteEditor;
		mouse(notes, MOUSE_PRESSED, x(0), y(72), LEFT, LEFT_DOWN);
		// Recorded while the button is still down, because the preview is silent once the button
		// is released.
		short[] heard = record(100);
		mouse(notes, MOUSE_RELEASED, x(0), y(72), LEFT, 0);
		// The flat wave makes every sample equal: with value 63, (63-128)<<8 = -16640, times
		// 0.578125 gives -9620.
		for (short sample : heard)
			assertEquals((int) ((1 - 0.75 * 72 / 128) * ((value - 128) << 8)), sample);

		// Shift keeps the line's start where the drag began
		mouse(wave, MOUSE_PRESSED, 0, 0, LEFT, LEFT_DOWN);
		mouse(wave, MOUSE_DRAGGED, w / 2, h - 1, LEFT, LEFT_DOWN | InputEvent.SHIFT_DOWN_MASK);
		mouse(wave, MOUSE_DRAGGED, w - 1, h - 1, LEFT, LEFT_DOWN | InputEvent.SHIFT_DOWN_MASK);
		int n = instrument.wave.length;
		assertEquals(0, instrument.wave[0]);
		// The straight line runs from 0 at the first index to about 254 at the last, so three
		// quarters along it is near 254*3/4 = 190; the delta of 4 allows for pixel rounding.
		assertEquals(254 * 3 / 4, instrument.wave[n * 3 / 4] & 0xff, 4);

		byte[] before = instrument.wave.clone();
		onEdt(() -> button(instrument, "Noise").doClick());
		// Arrays are compared as strings because assertNotEquals on two arrays would only compare
		// references.
		assertNotEquals(Arrays.toString(before), Arrays.toString(instrument.wave));
		// Each preset is pinned at one or two indices rather than compared whole; the square's
		// ends are read as signed bytes, 32 and -32.
		onEdt(() -> button(instrument, "Sine").doClick());
		assertEquals(253, instrument.wave[25] & 0xff);
		onEdt(() -> button(instrument, "Triangle").doClick());
		assertEquals(255, instrument.wave[50] & 0xff);
		onEdt(() -> button(instrument, "Ramp").doClick());
		assertEquals(255, instrument.wave[n - 1] & 0xff);
		onEdt(() -> button(instrument, "Square").doClick());
		assertEquals(32, instrument.wave[0]);
		assertEquals(-32, instrument.wave[n - 1]);
		onEdt(() -> button(instrument, "Clear").doClick());
		byte[] clear = new byte[n];
		Arrays.fill(clear, (byte) 127);
		assertArrayEquals(clear, instrument.wave);
	}

	@Test
	public void notesArePlacedLengthenedAndDeleted() throws Exception
	{
		open();
		stop();
		NoteEditor notes = top.panel.songPanel.noteEditor;
		Pattern pattern = notes.pattern;
		// Row 0 is filled while the first editor tab is selected; column 2 is the step under x(2).
		mouse(notes, MOUSE_PRESSED, x(2), y(72), LEFT, LEFT_DOWN);
		assertEquals(72, pattern.array[0][2]);
		assertFalse("a preview sounds", silent(record(50)));
		mouse(notes, MOUSE_DRAGGED, x(5), y(40), LEFT, LEFT_DOWN);
		mouse(notes, MOUSE_RELEASED, x(5), y(40), LEFT, 0);
		// Dragging to step 5 lengthens the note to cover steps 2 through 5, a length of 4, and
		// keeps its pitch at 72 though the mouse ends at pitch 40.
		assertEquals(72, pattern.array[0][2]);
		assertEquals(4, pattern.lengths[0][2]);
		// Once released, the preview stops.
		assertTrue(silent(record(50)));

		mouse(notes, MOUSE_PRESSED, x(8), y(60), LEFT, LEFT_DOWN);
		// With Shift held, each step the drag crosses gets its own one-step note at the pitch
		// under the mouse, so 60, 61 and 62 land at steps 8, 9 and 10.
		mouse(notes, MOUSE_DRAGGED, x(9), y(61), LEFT, LEFT_DOWN | InputEvent.SHIFT_DOWN_MASK);
		mouse(notes, MOUSE_DRAGGED, x(10), y(62), LEFT, LEFT_DOWN | InputEvent.SHIFT_DOWN_MASK);
		assertArrayEquals(new byte[] { 60, 61, 62 }, Arrays.copyOfRange(pattern.array[0], 8, 11));
		assertArrayEquals(new byte[] { 1, 1, 1 }, Arrays.copyOfRange(pattern.lengths[0], 8, 11));

		// A right press at step 4 deletes the note covering it, the one that starts at step 2, and
		// leaves the note at step 8.
		mouse(notes, MOUSE_PRESSED, x(4), y(10), RIGHT, RIGHT_DOWN);
		assertEquals(-1, pattern.array[0][2]);
		assertEquals(60, pattern.array[0][8]);
	}

	@Test
	public void tempoButtonsAndTypedNumbersSetThePatternLength() throws Exception
	{
		open();
		NumberEditor tempo = top.panel.tempoField;
		assertEquals(240, tempo.getValue());
		onEdt(() -> find(tempo, RepeatButton.class, b -> b.getIcon() == Main.btnUp).doClick());
		// Pattern length in milliseconds is 60*1000*16 over the tempo: one press up makes it 241,
		// and 960000/241 = 3983.
		assertEquals(60 * 1000 * 16 / 241, top.panel.songPanel.millisecondPatternLength);
		// Held down, a button repeats; each change reaches the listeners on the event thread.
		RepeatButton down = find(tempo, RepeatButton.class, b -> b.getIcon() == Main.btnDown);
		boolean[] offEventThread = new boolean[1];
		// The flag turns true if any value change is delivered off the event thread while the
		// button repeats.
		tempo.addValuePropertyChangeListener(e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
		mouse(down, MOUSE_PRESSED, 1, 1, LEFT, LEFT_DOWN);
		// Falling below 236 from 241 needs at least six steps, which shows the held button
		// repeated.
		waitFor(() -> tempo.getValue() < 236);
		mouse(down, MOUSE_RELEASED, 1, 1, LEFT, 0);
		// The flag is read only once the value has stopped adjusting after release.
		waitFor(() -> !tempo.getValueIsAdjusting());
		assertFalse(offEventThread[0]);
		IntegerField field = find(tempo, IntegerField.class, f -> true);
		// 5000 is above the field's maximum and is clamped to 2048; the non-number typed next puts
		// 2048 back, and 960000/2048 = 468 ms.
		type(field, "5000");
		type(field, "fast");
		assertEquals("2048", field.getText());
		assertEquals(60 * 1000 * 16 / 2048, top.panel.songPanel.millisecondPatternLength);
	}

	@Test
	public void patternsAreChosenAndStrungIntoASong() throws Exception
	{
		open();
		SongPanel song = top.panel.songPanel;
		// Typing a number into the pattern field makes that pattern current.
		select(3);
		assertEquals(3, song.currentPattern);
		addToSong();
		select(5);
		addToSong();
		select(7);
		addToSong();
		select(9);
		// a pattern chosen in the selector replaces the selected entry: 3 by 5, 7 by 9
		assertEquals("[5, 7, 9]", entries());
		// Selecting a song row makes its pattern current again.
		onEdt(() -> song.songTable.setRowSelectionInterval(0, 0));
		assertEquals(5, song.currentPattern);

		// drag the first entry to below the third
		int row = song.songTable.getRowHeight();
		java.awt.Point at = onEdt(() -> song.songTable.getLocationOnScreen());
		java.awt.Robot robot = robot();
		robot.mouseMove(at.x + 10, at.y + row / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Moving in 2-pixel steps to just above the bottom of the third row makes a series of drag
		// events instead of one jump.
		for (int y = row / 2; y <= 3 * row - 2; y += 2)
			robot.mouseMove(at.x + 10, at.y + y);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The drop takes effect through the event queue, so the new order is polled for rather
		// than read at once.
		waitFor(() -> entries().equals("[7, 9, 5]"));

		// A right press on the first row removes that entry.
		mouse(song.songTable, MOUSE_PRESSED, 10, row / 2, RIGHT, RIGHT_DOWN);
		assertEquals("[9, 5]", entries());
	}

	@Test
	public void copiedNotesArePastedIntoAnotherPattern() throws Exception
	{
		open();
		SongPanel song = top.panel.songPanel;
		note(0, 50);
		onEdt(() -> {
			// With the second editor tab selected, the next note goes into row 1 of the pattern.
			top.panel.editors.setSelectedIndex(1);
		});
		note(1, 51);
		// Ctrl+Shift+C copies only the current row: pasted into pattern 1, row 0 stays empty while
		// row 1 gets the note.
		keys(song.noteEditor, VK_CONTROL, VK_SHIFT, VK_C);
		select(1);
		onEdt(() -> song.paste.doClick());
		assertEquals(-1, song.noteEditor.pattern.array[0][0]);
		assertEquals(51, song.noteEditor.pattern.array[1][1]);

		select(0);
		// Plain Ctrl+C copies every row, so Ctrl+V into pattern 2 brings both notes.
		keys(song.noteEditor, VK_CONTROL, VK_C);
		select(2);
		keys(song.noteEditor, VK_CONTROL, VK_V);
		assertEquals(50, song.noteEditor.pattern.array[0][0]);
		assertEquals(51, song.noteEditor.pattern.array[1][1]);
	}

	@Test
	public void undoAndRedoKeys() throws Exception
	{
		open();
		Pattern pattern = top.panel.songPanel.noteEditor.pattern;
		note(0, 50);
		note(4, 60);
		// One Ctrl+Z takes back only the last note.
		keys(top.panel.songPanel.noteEditor, VK_CONTROL, VK_Z);
		assertEquals(50, pattern.array[0][0]);
		assertEquals(-1, pattern.array[0][4]);
		keys(top.panel.songPanel.noteEditor, VK_CONTROL, VK_Y);
		assertEquals(60, pattern.array[0][4]);
		keys(top.panel.songPanel.noteEditor, VK_CONTROL, VK_Z);
		// Ctrl+Alt+Z works as redo here: after the second undo it brings the note at step 4 back.
		keys(top.panel.songPanel.noteEditor, VK_CONTROL, VK_ALT, VK_Z);
		assertEquals(60, pattern.array[0][4]);
	}

	@Test
	public void newClearsTheSongAndOneUndoStepsBackOnce() throws Exception
	{
		open();
		CFGPanel old = top.panel;
		note(0, 50);
		note(4, 60);
		click(button(frame, "New"));
		answer("Do you want to clear the song?", "Yes");
		// New builds a fresh panel rather than emptying the old one.
		assertNotEquals(old, top.panel);
		Pattern pattern = top.panel.songPanel.noteEditor.pattern;
		assertEquals(-1, pattern.array[0][0]);
		// A single Ctrl+Z after New restores the note at step 0 but not the one at step 4.
		keys(top.panel.songPanel.noteEditor, VK_CONTROL, VK_Z);
		assertEquals(50, pattern.array[0][0]);
		assertEquals(-1, pattern.array[0][4]);
	}
}
