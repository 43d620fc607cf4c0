/*
 * Piano-roll editor and player for one pattern. Columns are pattern steps, the 128 rows are
 * pitches, and each wave keeps its own notes in the shared Pattern. Mouse presses and drags call
 * write or erase for the wave selected in the config panel, and write previews the pitch on that
 * wave's clip until playback starts. During playback, update is polled with a clock value; it
 * finds the note sounding at the current step for each wave and sets that clip's frequency and
 * enveloped gain. A note is stored only at its start step, with a length, so getNoteIndexForPos
 * finds the note covering a step by scanning back.
 */
package game;

import audio.StupidClip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class NoteEditor extends JPanel
{
	/**
	 * colors[j] is the fill colour of wave j's notes in paintComponent.
	 */
	static final Color colors[] =
	{
		Color.RED,
		Color.YELLOW,
		Color.GREEN,
		Color.CYAN,
		Color.BLUE,
		Color.MAGENTA,
		Color.ORANGE
	};
	/**
	 * names[note % 12] labels each pitch row, so pitch 0 is C and the names repeat every 12 rows.
	 */
	static final String[] names =
	{
		"C",
		"C#",
		"D",
		"D#",
		"E",
		"F",
		"F#",
		"G",
		"G#",
		"A",
		"A#",
		"B"
	};

	private static final long serialVersionUID = 1451876420434781193L;
	static final int NOTE_HEIGHT = 10;
	SongPanel panel;
	int waves;
	int notes = 128;
	public double progress;
	/**
	 * Pitch p plays at frequency 2^(p/12 - 6), so pitch 72 gives 1.0 and pitch 84 gives 2.0.
	 */
	int octaveSubtract = 6;
	int lastButton;
	/**
	 * Anchor of the current stroke; write takes the note's start step and pitch from here, not
	 * from the pointer.
	 */
	int startX, startY;
	public Pattern pattern;
	boolean mouseFocus = false;
	/**
	 * Set by the first update while playing and cleared only by reset; while it is set, write
	 * skips the preview and mouseReleased leaves the clip alone.
	 */
	boolean started = false;

	private long startTime;

	BufferedImage image;

	public NoteEditor(int waves, Pattern pattern, SongPanel panel)
	{
		try
		{
			image = ImageIO.read(getClass().getResourceAsStream("yay.png"));
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		setToolTipText(
				"<html>Edit the current pattern.<br/>Left click to place a note, drag to create a long note.<br/>Hold shift and drag to create short notes.<br/>Use right mouse button to delete notes.</html>");
		setFocusable(true);
		this.panel = panel;
		this.pattern = pattern;
		this.waves = waves;
		setPreferredSize(new Dimension(320, NOTE_HEIGHT * notes));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				mouseFocus = true;
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				mouseFocus = false;
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				if (isEnabled())
				{
					panel.cfgPanel.applet.edit(NoteEditor.this, false);
					lastButton = e.getButton();
					startX = e.getX();
					startY = e.getY();
					// Only the left button writes; any other button erases at the pointer.
					if (lastButton == MouseEvent.BUTTON1)
					{
						write(e.getX(), e.getY(), lastButton);
					}

					else
						erase(e.getX(), e.getY());
					repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				// Silences the preview that write started, unless playback owns the clip.
				if (e.getButton() == MouseEvent.BUTTON1 && !started && isEnabled())
				{
					StupidClip c = panel.cfgPanel.editor[panel.cfgPanel.getSelectedWave()].clip;
					c.setGain(0);
				}
			}
		});
		addMouseMotionListener(new MouseAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (isEnabled())
				{
					if (lastButton == MouseEvent.BUTTON1)
					{
						// With shift held, each drag event re-anchors at the pointer, so on free
						// steps every event lays down a new one-step note instead of stretching
						// one note.
						if (e.isShiftDown())
						{
							startX = e.getX();
							startY = e.getY();
						}
						write(e.getX(), e.getY(), lastButton);
					}
					else
						erase(e.getX(), e.getY());
					repaint();
				}
			}
		});
	}

	protected void erase(int x, int y)
	{
		int instrument = panel.cfgPanel.getSelectedWave();
		// Pixel to step, clamped to [0, length-1]; with width 320 and 16 steps, x 100 gives step
		// 5.
		int pos = Math.max(0, Math.min(x * pattern.length / getWidth(), pattern.length - 1));
		int index = getNoteIndexForPos(instrument, pos);
		if (index != -1)
		{
			// Only the pitch is cleared; the old length stays, but lookups skip steps whose pitch
			// is -1.
			pattern.array[instrument][index] = -1;
		}
	}

	/**
	 * Returns the start step of the note covering pos, or -1. Going back d steps requires a length
	 * of at least d+1. Example: a note at step 3 of length 2 covers steps 3 and 4, so pos 4 finds
	 * it and pos 5 does not.
	 */
	private int getNoteIndexForPos(int instrument, int pos)
	{
		int minimumLength = 1;
		while (pos >= 0)
		{
			if (pattern.array[instrument][pos] != -1)
			{
				if(pattern.lengths[instrument][pos] >= minimumLength)
				return pos;
			}
			pos--;
			minimumLength++;
		}
		return -1;
	}

	/**
	 * Checks from end down to start, so it returns the note covering the highest step in the
	 * range, or -1 if every step there is free.
	 */
	private int getLastNoteIndexBetween(int instrument, int start, int end)
	{
		while (end >= start)
		{
			int noteIndex = getNoteIndexForPos(instrument, end);
			if (noteIndex != -1)
			{
				return noteIndex;
			}
			end--;
		}
		return -1;
	}

	protected void write(int x, int y, int button)
	{
		int instrument = panel.cfgPanel.getSelectedWave();
		int startIndex = Math.max(0, Math.min(startX * pattern.length / getWidth(), pattern.length - 1));
		int noteIndexAtStart = getNoteIndexForPos(instrument, startIndex);
		// Pressing inside a note that began earlier snaps the anchor to that note's start and
		// pitch, so the drag changes that note's length.
		if (noteIndexAtStart != -1 && noteIndexAtStart != startIndex)
		{
			startX = getWidth() * noteIndexAtStart / pattern.length + 1;
			startY = getHeight() - getHeight() * pattern.array[instrument][noteIndexAtStart] / notes;
			startIndex = noteIndexAtStart;
		}
		// Clamped at startIndex, so dragging left of the anchor gives a one-step note, never a
		// negative length.
		int currentIndex = Math.max(startIndex, Math.min(x * pattern.length / getWidth(), pattern.length - 1));

		int noteIndexAtCurrent = getLastNoteIndexBetween(instrument, startIndex, currentIndex);

		// determine if a note has been crossed. If so then reposition the end of
		// the note until a pass can be made.
		while (noteIndexAtCurrent != -1 && noteIndexAtCurrent != startIndex)
		{
			currentIndex -= 1;
			// If no free step is left past the start, nothing is written and the note keeps the
			// length from the previous event.
			if (currentIndex <= startIndex)
				return;
			noteIndexAtCurrent = getLastNoteIndexBetween(instrument, startIndex, currentIndex);
		}

		// Pitch is counted up from the bottom and clamped to [0, 127]; with height 1280 and startY
		// 560 it is 128*720/1280 = 72.
		int value = button == MouseEvent.BUTTON1
				? Math.max(
						0, Math.min(notes * (getHeight() - startY) / getHeight(),
								notes - 1))
				: -1;

		// Inclusive span: anchor step 3 dragged to step 6 stores length 4.
		int len = currentIndex - startIndex + 1;
		if (!started)
		{
			StupidClip c = panel.cfgPanel.editor[panel.cfgPanel.getSelectedWave()].clip;
			c.setFrequency(Math.pow(2, value / 12.0 - octaveSubtract));
			// Gain falls with pitch, from 1 at pitch 0 to about 0.26 at pitch 127, the same scale
			// update uses before the envelope.
			c.setGain(1 - 0.75 * value / notes);
		}
		pattern.array[instrument][startIndex] = (byte) value;
		pattern.lengths[instrument][startIndex] = (byte) len;
	}

	@Override
	public void paintComponent(Graphics g)
	{
		if (isEnabled())
			g.setColor(Color.BLACK);
		else
			g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (isEnabled())
			g.drawImage(image, getWidth() - image.getWidth(), panel.notePane.getViewport().getViewPosition().y, null);
		g.setColor(Color.GRAY);
		for (int i = 0; i < pattern.length; i++)
		{
			int x = i * getWidth() / pattern.length;
			for (int j = 0; j < waves; j++)
			{
				// Pitch p fills the row p+1 rows up from the bottom.
				int y = getHeight() - NOTE_HEIGHT * (pattern.array[j][i] + 1);
				g.setColor(colors[j]);
				// Each later wave's bar is one pixel thinner, so notes of earlier waves show below
				// overlapping ones.
				g.fillRect(x, y, getWidth() * pattern.lengths[j][i] / pattern.length - 3, NOTE_HEIGHT - j);
			}
			if (i % 4 == 0)
				g.setColor(Color.GRAY);
			else
				g.setColor(Color.DARK_GRAY);
			g.drawLine(x, 0, x, getHeight());
		}
		for (int i = 0; i < notes; i++)
		{
			int y = i * getHeight() / notes;
			// Rows are drawn top down, so row i holds pitch 127-i.
			int note = notes - i - 1;
			if (note % 4 == 0)
				g.setColor(Color.GRAY);
			else
				g.setColor(Color.DARK_GRAY);
			g.drawLine(0, y, getWidth(), y);
			g.setColor(Color.LIGHT_GRAY);
			g.drawString(names[note % 12], 0, y + NOTE_HEIGHT);
		}
		if (started)
		{
			g.setColor(Color.WHITE);
			g.drawLine((int) (progress * getWidth()), 0, (int) (progress * getWidth()), getHeight());
		}
	}

	/**
	 * The next update with isPlaying true restarts the loop clock at that call's time.
	 */
	public void reset()
	{
		progress = 0.0;
		started = false;
	}

	/**
	 * Returns true when progress drops from the second half of the loop to the first, which is
	 * when the loop wraps; it returns false while not started.
	 */
	public boolean update(boolean isPlaying, long nanoTime)
	{
		double oldProgress = -1;
		if (!isPlaying)
		{
			for (int i = 0; i < waves; i++)
			{
				StupidClip c = panel.cfgPanel.editor[i].clip;
				c.setGain(0);
			}
		}
		if (!started && isPlaying)
		{
			startTime = nanoTime;
			started = true;
		}
		if (started)
		{
			long ms = (nanoTime - startTime) / 1000000;
			// Example: a 2000 ms pattern of 16 steps at 5300 ms gives offset 1300, step 10 and
			// progress 0.65.
			int index = (int) ((ms % panel.millisecondPatternLength) * pattern.length / panel.millisecondPatternLength);
			oldProgress = progress;
			progress = (double) (ms % panel.millisecondPatternLength) / panel.millisecondPatternLength;
			for (int i = 0; i < waves; i++)
			{
				StupidClip c = panel.cfgPanel.editor[i].clip;
				int noteStartIndex = getNoteIndexForPos(i, index);
				if (noteStartIndex == -1)
				{
					c.setGain(0);
				} else
				{
					int note = pattern.array[i][noteStartIndex];
					int noteLength = pattern.lengths[i][noteStartIndex];
					// Fraction of the note already played: at 10.4 steps, a note at step 9 of
					// length 4 gives 0.35.
					double noteDiff = (progress * pattern.length - noteStartIndex) / noteLength;
					c.setFrequency(Math.pow(2, note / 12.0 - octaveSubtract));
					// A 9-entry envelope at 0.35 gives 2.8, which makes index 2 and envelopeDiff
					// 0.8.
					int envelopeIndex = Math.max(0,
							Math.min((int) (noteDiff * (panel.cfgPanel.editor[i].envelope.length - 1)),
									panel.cfgPanel.editor[i].envelope.length - 1));
					double envelopeDiff = noteDiff * (panel.cfgPanel.editor[i].envelope.length - 1) - envelopeIndex;
					// The envelope is read as unsigned 0-255 and interpolated between neighbouring
					// entries; a value of 255 mutes the note, and 0 leaves the pitch gain.
					c.setGain((1.0 - 0.75 * note / notes)
							* (1
									- ((1 - envelopeDiff) * (panel.cfgPanel.editor[i].envelope[envelopeIndex] & 0xFF)
											/ 255.0
											+ envelopeDiff
													* (panel.cfgPanel.editor[i].envelope[envelopeIndex + 1] & 0xFF)
													/ 255.0)));
				}
			}
		}

		if (oldProgress < 0)
			return false;
		else if (progress < 0.5 && oldProgress >= 0.5)
			return true;
		return false;
	}

	public void setPattern(Pattern pattern)
	{
		this.pattern = pattern;
	}

	public boolean hasMouseFocus()
	{
		return mouseFocus;
	}

}
