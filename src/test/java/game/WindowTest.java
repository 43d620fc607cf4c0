package game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import audio.Audio;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;

/**
 * Opens the program the way its users do and works it through its components: mouse events go to
 * the components, keys through the robot, and dialogs are answered by pressing their buttons.
 */
public abstract class WindowTest
{
	Main.Top top;
	JFrame frame;

	/** Runs Main.main and finds the window it opened. */
	void open(Runnable start) throws Exception
	{
		start.run();
		frame = (JFrame) waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && find(f, CFGPanel.class, c -> true) != null)
					return f;
			return null;
		});
		top = find(frame, CFGPanel.class, c -> true).applet;
		waitFor(() -> frame.isFocused());
	}

	void open() throws Exception
	{
		open(() -> Main.main(new String[0]));
	}

	@After
	public void close() throws Exception
	{
		if (top == null)
			return;
		onEdt(() -> {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(top.panel.keyHandler);
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(top.panel.keyHandler);
			frame.dispose();
		});
		top.thread.isRunning = false;
		top.thread.join();
		Audio.dispose();
	}

	static void onEdt(Runnable run) throws Exception
	{
		SwingUtilities.invokeAndWait(run);
	}

	static <T> T onEdt(Callable<T> call) throws Exception
	{
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result[0] = call.call();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Polls for up to ten seconds until the call gives something other than null or false. */
	static <T> T waitFor(Callable<T> call) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			T t = onEdt(call);
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("gave up waiting");
	}

	static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test)
	{
		if (type.isInstance(root) && test.test(type.cast(root)))
			return type.cast(root);
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents())
			{
				T t = find(c, type, test);
				if (t != null)
					return t;
			}
		return null;
	}

	static AbstractButton button(Component root, String text)
	{
		AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
		assertNotNull(text, button);
		return button;
	}

	/** Clicks the button later on the event thread, so a modal dialog it opens doesn't block. */
	static void click(AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a shown dialog holding a component of the type that passes the test. */
	static <T extends Component> T dialog(Class<T> type, Predicate<T> test) throws Exception
	{
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && !(w instanceof Frame) && find(w, type, test) != null)
					return find(w, type, test);
			return null;
		});
	}

	/** Waits for the option pane that says message, presses answer and waits for it to go. */
	static void answer(String message, String answer) throws Exception
	{
		press(dialog(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(message)), answer);
	}

	/** Presses the named button of the dialog that holds the component and waits for it to go. */
	static void press(Component inDialog, String name) throws Exception
	{
		Window dialog = SwingUtilities.getWindowAncestor(inDialog);
		onEdt(() -> button(dialog, name).doClick());
		waitFor(() -> !dialog.isShowing());
	}

	/** Picks the file in the file chooser that the button opens. */
	static void choose(AbstractButton button, File file) throws Exception
	{
		click(button);
		JFileChooser chooser = dialog(JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(file.getAbsoluteFile());
			chooser.approveSelection();
		});
	}

	/** The song as Top.save writes it. */
	byte[] save() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		top.save(out);
		return out.toByteArray();
	}

	static void mouse(Component c, int id, int x, int y, int button, int modifiers) throws Exception
	{
		mouse(c, id, x, y, button, modifiers, 1);
	}

	static void mouse(Component c, int id, int x, int y, int button, int modifiers, int clicks) throws Exception
	{
		onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, false, button));
		});
	}

	static Robot robot() throws Exception
	{
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		return robot;
	}

	/**
	 * Presses the keys together, with the mouse over the component, as a user does, and waits
	 * until the program has handled them. (Robot.waitForIdle waits for an empty event queue,
	 * which the playhead's repaints seldom leave.)
	 */
	static void keys(JComponent over, int... keys) throws Exception
	{
		Point at = onEdt(() -> over.getLocationOnScreen());
		Rectangle visible = onEdt(() -> over.getVisibleRect());
		CountDownLatch handled = new CountDownLatch(1);
		AWTEventListener listener = e -> {
			if (e.getID() == KeyEvent.KEY_RELEASED && ((KeyEvent) e).getKeyCode() == keys[0])
				handled.countDown();
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK);
		Robot robot = robot();
		robot.mouseMove(at.x + (int) visible.getCenterX(), at.y + (int) visible.getCenterY());
		for (int key : keys)
			robot.keyPress(key);
		for (int i = keys.length - 1; i >= 0; i--)
			robot.keyRelease(keys[i]);
		boolean done = handled.await(10, TimeUnit.SECONDS);
		Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		assertTrue("the keys reached the program", done);
	}

	/** Clicks Stop and waits until the playhead has gone. */
	void stop() throws Exception
	{
		click(button(frame, "Stop"));
		waitFor(() -> !top.panel.songPanel.noteEditor.started);
	}

	/** Clicks a note into the note editor: left button at the step and pitch, then released. */
	void note(int step, int pitch) throws Exception
	{
		NoteEditor notes = top.panel.songPanel.noteEditor;
		mouse(notes, MouseEvent.MOUSE_PRESSED, x(step), y(pitch), LEFT, LEFT_DOWN);
		mouse(notes, MouseEvent.MOUSE_RELEASED, x(step), y(pitch), LEFT, 0);
	}

	/** Types the pattern's number into the pattern selector. */
	void select(int pattern) throws Exception
	{
		type(find(top.panel.songPanel, IntegerField.class, f -> true), "" + pattern);
	}

	/** Types the text into the field and presses Enter. */
	static void type(IntegerField field, String text) throws Exception
	{
		onEdt(() -> {
			field.setText(text);
			field.postActionEvent();
		});
	}

	/** Double-clicks the song list below its entries, which adds the current pattern. */
	void addToSong() throws Exception
	{
		SongPanel song = top.panel.songPanel;
		mouse(find(song, JScrollPane.class, s -> s.getViewport().getView() == song.songTable), MouseEvent.MOUSE_CLICKED,
				10, 200, LEFT, 0, 2);
	}

	String entries() throws Exception
	{
		JTable table = top.panel.songPanel.songTable;
		return onEdt(() -> {
			Object[] values = new Object[table.getRowCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = table.getValueAt(i, 0);
			return java.util.Arrays.toString(values);
		});
	}

	int x(int step)
	{
		NoteEditor notes = top.panel.songPanel.noteEditor;
		return (2 * step + 1) * notes.getWidth() / (2 * notes.pattern.length);
	}

	static int y(int pitch)
	{
		return NoteEditor.NOTE_HEIGHT * (128 - pitch) - NoteEditor.NOTE_HEIGHT / 2;
	}

	/** What the sound line writes over the next milliseconds, as 16-bit samples. */
	static short[] record(int milliseconds) throws Exception
	{
		Audio.startRecording();
		ByteArrayOutputStream stream = Audio.outStream;
		while (stream.size() < milliseconds * Main.sampleRate / 1000 * 2)
			Thread.sleep(5);
		Audio.stopRecording(-1, null);
		byte[] bytes = stream.toByteArray();
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		return samples;
	}

	static boolean silent(short[] samples)
	{
		for (short sample : samples)
			if (sample != 0)
				return false;
		return true;
	}

	static final int LEFT = MouseEvent.BUTTON1, RIGHT = MouseEvent.BUTTON3;
	static final int LEFT_DOWN = InputEvent.BUTTON1_DOWN_MASK, RIGHT_DOWN = InputEvent.BUTTON3_DOWN_MASK;
}
