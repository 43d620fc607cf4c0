/*
 * Edits a song as a fixed bank of patterns plus an ordered list of pattern indices, with a
 * one-column table that mirrors that list next to a note editor for the current pattern. Selecting
 * a row, changing the pattern selector and playback advancing all load a pattern through
 * setPattern. The ignoreEvents flag stops the table-model and selector listeners from reacting to
 * changes the code makes itself. Most list edits first call cfgPanel.applet.edit, then change
 * song, then rebuild the table with updateTable. The copy buttons store a cloned pattern in static
 * fields that every instance shares, and save and load move the patterns and the song as tagged
 * blocks.
 */
package game;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class SongPanel extends JPanel implements PropertyChangeListener, TableModelListener, ActionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Bounds the pattern array, the selector range and the cell editor range, so any valid song
	 * entry is 0 to 999.
	 */
	public static final int maxPatterns = 1000;
	/**
	 * Static clipboard shared by every panel. sourceWave is -1 after "Copy all" and the selected
	 * editor index after "Copy current", and it is passed to copyFrom on paste.
	 */
	static Pattern sourcePattern = null;
	static int sourceWave = -1;
	public int millisecondPatternLength = 4000;
	public NoteEditor noteEditor;
	public byte maxLength = 32;
	protected CFGPanel cfgPanel;
	/**
	 * Set while the code changes the selector or table itself, so propertyChange and tableChanged
	 * ignore the events that follow.
	 */
	private boolean ignoreEvents = false;
	private Pattern[] patterns;
	private NumberEditor patternSelector;
	/**
	 * currentPattern indexes patterns, while positionInSequence indexes song and is kept equal to
	 * the selected table row.
	 */
	int currentPattern = 0;
	int positionInSequence = 0;
	private ArrayList<Integer> song;
	JTable songTable;
	JButton copyThis;
	JButton copyAll;
	JButton paste;
	private JCheckBox checkSong;
	private boolean followSong;
	private JTextField cellEditField;
	public JScrollPane notePane;

	public SongPanel(CFGPanel top)
	{
		cfgPanel = top;
		song = new ArrayList<Integer>();
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 8;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		// Every slot is filled at start-up, so any index the selector allows is backed by a
		// pattern and save always writes all 1000.
		patterns = new Pattern[maxPatterns];
		for (int i = 0; i < maxPatterns; i++)
		{
			patterns[i] = new Pattern(cfgPanel.numWaves, maxLength, maxLength);
		}
		noteEditor = new NoteEditor(cfgPanel.numWaves,patterns[currentPattern], this);
		notePane = new JScrollPane(noteEditor);
		notePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		notePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		add(notePane, c);
		for(int i = 0; i< 100; i++)
		{
			notePane.getVerticalScrollBar().setValue(notePane.getVerticalScrollBar().getMaximum() * 2 / 5);
		}
		c.gridx += c.gridwidth;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
		patternSelector = new NumberEditor(0, maxPatterns-1, 0, "Pattern");
		patternSelector.setToolTipText("Select the current pattern.");
		patternSelector.addValuePropertyChangeListener(this);
		add(patternSelector, c);
		c.weighty = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;
		String tip = "<html>A sequence of patterns to be played. <br>Double click to add a pattern. <br>Right click to delete a pattern."+
				"<br>You can edit the current pattern for a cell above.</html>";
		DefaultTableModel dm = new DefaultTableModel();
		Vector<String> dummyHeader = new Vector<String>();
		dummyHeader.addElement("");
		Vector<Vector<Integer>> tableVector = new Vector<Vector<Integer>>();
		dm.setDataVector(tableVector, dummyHeader);
		// No cell can be edited in place, so a row's value changes through the pattern selector,
		// which propertyChange writes into song at the selected row.
		songTable = new JTable(dm)
		{
			private static final long serialVersionUID = -2227306345242144841L;
			public boolean isCellEditable(int rowIndex, int colIndex)
			{
				return false;
			}
		};
		cellEditField = new IntegerField(0, maxPatterns-1, 0, 3);
		songTable.setDefaultEditor(Object.class, new DefaultCellEditor(cellEditField));
		songTable.setToolTipText(tip);
		songTable.setShowGrid(true);
		songTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		songTable.setDragEnabled(true);
		songTable.setSurrendersFocusOnKeystroke(true);
		songTable.setDropMode(DropMode.INSERT_ROWS);
		songTable.setTransferHandler(new TableRowTransferHandler(songTable));
		// This listener does not check ignoreEvents, so every selection change, including those
		// the code makes, loads that row's pattern, and it also rewinds the note editor when the
		// song is followed.
		songTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				int row = songTable.getSelectedRow();
				if (row != -1)
				{
					positionInSequence = row;
					setPattern(song.get(row));
					if(followSong)
					{
						noteEditor.reset();
					}
				}
			}
		});
		songTable.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// Any button other than the left one deletes. The row comes from y divided by the
				// row height, clamped to the last entry: with 16-pixel rows, y = 40 gives row 2.
				// On an empty song the clamp gives -1 and nothing is removed.
				if (e.getButton() != MouseEvent.BUTTON1)
				{
					int row = e.getY() / songTable.getRowHeight();
					if(row < 0)
					{
						row = 0;
					}
					if(row >= song.size())
					{
						row = song.size()-1;
					}
					if (row != -1)
					{
						((DefaultTableModel) songTable.getModel()).removeRow(row);
						if(songTable.getRowCount()>0)
						{
							// Moves the selection to the row above the deleted one, or keeps row
							// 0, so a row stays selected while any remain.
							if(row>0)
							{
								row --;
							}
							songTable.addRowSelectionInterval(row, row);
						}
					}
				}
			}
			
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && isEnabled())
				{
					// Inserts the current pattern at the clicked row, placing it before the entry
					// that was there.
					addPattern(e.getY() / songTable.getRowHeight(), currentPattern);
				}
			}
		});
		dm.addTableModelListener(this);
		JScrollPane scrollTable = new JScrollPane(songTable);
		scrollTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Double-clicks that reach the scroll pane itself append the current pattern to
				// the end of the song.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && isEnabled())
				{
					addPattern(song.size(), currentPattern);
				}
			}
		});
		scrollTable.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollTable.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// Drops the header of the single unnamed column.
		scrollTable.setColumnHeader(null);
		scrollTable.setMinimumSize(new Dimension(48, 64));
		scrollTable.setToolTipText(tip);
		add(scrollTable, c);
		c.weightx = 0;
		c.weighty = 0;
		c.gridheight = 1;
		c.gridy++;
		checkSong = new JCheckBox();
		checkSong.setText("Play Song");
		checkSong.setToolTipText("Whether to follow the sequence or loop the current pattern.");
		checkSong.setFont(Main.smallFont);
		checkSong.setSelected(followSong);
		checkSong.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				followSong = checkSong.isSelected();
			}
		});
		// Puts the buttons on row 8, below the note pane, which spans rows 0 to 7.
		c.gridy = 8;
		c.weightx = 1;
		c.gridx = 0;
		JButton button = new JButton("Copy current");
		button.setToolTipText("Copy all notes for current instrument on this pattern(Ctrl-Shift-C with mouse in editor).");
		button.setFont(Main.smallFont);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(this);
		copyThis = button;
		add(button, c);
		c.gridx++;
		button = new JButton("Copy all");
		button.setToolTipText("Copy all notes for current instrument on this pattern(Ctrl-C with mouse in editor).");
		button.setFont(Main.smallFont);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(this);
		copyAll = button;
		add(button, c);
		c.gridx++;
		button = new JButton("Paste");
		button.setEnabled(false);
		button.setToolTipText("Paste previously copied notes to the current pattern(Ctrl-V with mouse in editor).");
		button.setFont(Main.smallFont);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(this);
		paste = button;
		add(button, c);
		c.gridx++;
		c.weightx = 0;
		add(checkSong, c);

		updateTable();
	}
	
	/**
	 * Rebuilds the table from song, then clamps and reselects the play position.
	 */
	public void updateTable()
	{
		Vector<Vector<Integer>> tableVector = new Vector<Vector<Integer>>();
		DefaultTableModel dm = (DefaultTableModel) songTable.getModel();
		Vector<String> dummyHeader = new Vector<String>();
		dummyHeader.addElement("");
		for (int i = 0; i < song.size(); i++)
		{
			Vector<Integer> v = new Vector<Integer>();
			v.add(song.get(i));
			tableVector.add(v);
		}
		// setDataVector fires model events, and the flag keeps tableChanged from treating them as
		// user edits.
		ignoreEvents = true;
		dm.setDataVector(tableVector, dummyHeader);
		if(song.size()>0)
		{
			// The song may have shrunk below the old position. With 3 entries and position 3, the
			// loop leaves 2 and that entry's pattern is loaded. An empty song leaves the position
			// and selection alone.
			if(positionInSequence >= song.size())
			{
				positionInSequence--;
				while(positionInSequence >= song.size())
				{
					positionInSequence--;
				}
				setPattern(song.get(positionInSequence));
			}
			// setPattern clears the flag, so it is raised again before the selection is set.
			ignoreEvents = true;
			songTable.getSelectionModel().setSelectionInterval(positionInSequence, positionInSequence);
		}
		ignoreEvents = false;
	}
	
	/**
	 * Returns true only when following the song and the last entry wraps back to the first.
	 * Otherwise it returns the note editor's own wrap result.
	 */
	public boolean update(boolean playing, long nanoTime)
	{
		if (followSong && song.size() != 0)
		{
			boolean wrap = noteEditor.update(playing, nanoTime);
			if (wrap)
			{
				// Example: with 3 entries, a wrap at position 2 moves to 0, reloads the first
				// entry and reports true. A wrap at position 0 moves to 1 and returns false.
				positionInSequence++;
				if(positionInSequence >= song.size())
				{
					positionInSequence = 0;
					ignoreEvents = true;
					songTable.getSelectionModel().setSelectionInterval(positionInSequence, positionInSequence);
					ignoreEvents = false;
					setPattern(song.get(positionInSequence));
					return true;
				}
				else
				{
					ignoreEvents = true;
					// Selecting the new row fires the row listener, which loads that entry into
					// currentPattern. setPattern then applies it again.
					songTable.getSelectionModel().setSelectionInterval(positionInSequence, positionInSequence);
					ignoreEvents = false;
					setPattern(currentPattern);
				}
			}
			return false;
		}
		return noteEditor.update(playing, nanoTime);
	}
	
	public int getMillisecondLength()
	{
		if (followSong && song.size() != 0)
		{
			// The whole sequence is timed, so 5 entries at 4000 ms give 20000 ms.
			return millisecondPatternLength * song.size();
		}
		else
		{
			return millisecondPatternLength;
		}
	}
	
	public void reset(boolean setPattern)
	{
		// Rewinds to the first entry only when following a non-empty song and the caller asks for
		// it. The note editor is always reset.
		if (followSong && song.size()>0 && setPattern)
		{
			positionInSequence = 0;
			ignoreEvents = true;
			songTable.getSelectionModel().setSelectionInterval(positionInSequence, positionInSequence);
			ignoreEvents = false;
			setPattern(song.get(positionInSequence));
		}
		noteEditor.reset();
	}
	
	public void propertyChange(PropertyChangeEvent e)
	{
		// Changes made through setPattern arrive with ignoreEvents set and are skipped. Only user
		// changes replace the song entry at the play position.
		if (!ignoreEvents && e.getSource() == patternSelector)
		{
			int newPattern = (Integer) e.getNewValue();
			setPattern(newPattern);
			if(song.size()>0)
			{
				cfgPanel.applet.edit(patternSelector, false);
				song.remove(positionInSequence);
				song.add(positionInSequence, newPattern);
				updateTable();
			}
		}
	}
	
	/**
	 * index must be 0 to maxPatterns-1. The flag keeps patternSelector.setValue from re-entering
	 * propertyChange.
	 */
	private void setPattern(int index)
	{
		ignoreEvents = true;
		currentPattern = index;
		noteEditor.setPattern(patterns[index]);
		patternSelector.setValue(index);
		ignoreEvents = false;
		noteEditor.repaint();
	}
	
	/**
	 * index is the drop's insertion point, meaning before that row. Moving 0 to 3 removes row 0
	 * and adds it at 2, which is before the former row 3. Moving 3 to 1 raises index to 2, removes
	 * row 3 and adds it at 1.
	 */
	public void rearrange(int rowFrom, int index)
	{
		cfgPanel.applet.edit(songTable, false);
		if(index < rowFrom)
		{
			index++;
		}
		Integer removed = song.remove(rowFrom);
		song.add(index-1, removed);
		updateTable();
	}

	protected void addPattern(int index, int defaultValue)
	{
		cfgPanel.applet.edit(songTable, false);
		// index must be 0 to song.size(). The new row is then selected so the play position moves
		// to it.
		song.add(index, defaultValue);
		updateTable();
		
		songTable.requestFocus();
		songTable.addRowSelectionInterval(index, index);
		songTable.changeSelection(index, 0, false, false);
		songTable.editCellAt(index, 0);
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		if (!ignoreEvents)
		{
			// The cell text is parsed, and an out-of-range value takes the same path as unparsable
			// text. Both leave song unchanged, and the rebuild in finally restores the table to
			// match song.
			if (e.getType() == TableModelEvent.UPDATE || e.getType() == TableModelEvent.INSERT)
			{
				try
				{
					cfgPanel.applet.edit(songTable, false);
					int newValue = Integer.parseInt((String) songTable.getValueAt(e.getFirstRow(), 0));
					if(newValue >= maxPatterns || newValue < 0)
					{
						throw new NumberFormatException();
					}
					song.remove(e.getFirstRow());
					song.add(e.getFirstRow(), newValue);
				}
				catch(NumberFormatException nfe)
				{
					// invalid entries are discarded; the table is rebuilt from the song below
				}
				finally
				{
					updateTable();
				}
			}
			else
			{
				cfgPanel.applet.edit(songTable, false);
				// Reached for deletes. The table row is already gone, so this keeps song matching
				// it and pulls the position back, for example from 2 to 1 when 3 entries become 2.
				song.remove(e.getFirstRow());
				if(positionInSequence >= song.size())
				{
					positionInSequence--;
				}
				ignoreEvents = true;
				songTable.getSelectionModel().setSelectionInterval(positionInSequence, positionInSequence);
				ignoreEvents = false;
			}
		}
	}

	public class TableRowTransferHandler extends TransferHandler
	{
		private static final long serialVersionUID = -8285686196440311956L;
		/**
		 * The local-object flavor carries the dragged row index as an Integer within this JVM.
		 */
		private final DataFlavor localObjectFlavor = new ActivationDataFlavor(Integer.class,
				"application/x-java-jvm-local-objectref", "Integer Row Index");
		private JTable table = null;

		public TableRowTransferHandler(JTable table)
		{
			this.table = table;
		}

		protected Transferable createTransferable(JComponent c)
		{
			assert (c == table);
			return new DataHandler(new Integer(table.getSelectedRow()), localObjectFlavor.getMimeType());
		}

		public boolean canImport(TransferHandler.TransferSupport info)
		{
			// Only drops onto this same table carrying a row index are accepted, so rows can be
			// reordered but not brought in from elsewhere.
			boolean accepted = info.getComponent() == table && info.isDrop()
					&& info.isDataFlavorSupported(localObjectFlavor);
			return accepted;
		}

		public int getSourceActions(JComponent c)
		{
			return COPY_OR_MOVE;
		}

		public boolean importData(TransferHandler.TransferSupport info)
		{
			JTable target = (JTable) info.getComponent();
			JTable.DropLocation dropLocation = (JTable.DropLocation) info.getDropLocation();
			int index = dropLocation.getRow();
			int max = table.getModel().getRowCount();
			// Out-of-range drop rows are treated as a drop after the last row.
			if (index < 0 || index > max)
				index = max;
			try
			{
				Integer rowFrom = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
				// No selection, or a drop on the row's own position, is rejected as a no-op.
				if (rowFrom.intValue() == -1 || rowFrom.intValue() == index)
				{
					return false;
				}
				rearrange(rowFrom, index);
				// Matches where rearrange put the entry: moving row 0 to index 3 leaves it at row
				// 2, so that row is selected.
				if (index > rowFrom)
				{
					index--;
				}
				target.getSelectionModel().addSelectionInterval(index, index);
				return true;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * The move is completed entirely in importData, so nothing is removed when the export
		 * finishes.
		 */
		protected void exportDone(JComponent c, Transferable t, int act)
		{
		}
	}

	public void setEnabled(boolean en)
	{
		super.setEnabled(en);
		noteEditor.setEnabled(en);
		patternSelector.setEnabled(en);
		songTable.setEnabled(en);
		checkSong.setEnabled(en);
		copyThis.setEnabled(en);
		copyAll.setEnabled(en);
		// Paste stays disabled until something has been copied into the shared clipboard.
		paste.setEnabled(en & sourcePattern!=null);
	}

	/**
	 * Layout: "META", the pattern length, "PATR", all maxPatterns patterns in index order, "SONG",
	 * the entry count, then four bytes per entry.
	 */
	public void save(GZIPOutputStream stream) throws IOException 
	{
		stream.write("META".getBytes("UTF-8"));
		stream.write(Main.splitInt(millisecondPatternLength));
		stream.write("PATR".getBytes("UTF-8"));
		for (Pattern p : patterns) 
		{
			// Each pattern writes its own data, in index order, and load reads them back in the
			// same order.
			p.save(stream);
		}
		stream.write("SONG".getBytes("UTF-8"));
		stream.write(Main.splitInt(song.size()));
		for(int i = 0; i < song.size(); i++)
		{
			// Entries run to maxPatterns-1, so each takes 4 bytes, as the entry count does.
			stream.write(Main.splitInt(song.get(i)));
		}
	}

	public void load(GZIPInputStream stream) throws IOException
	{
		byte[] buffer = new byte[4];
		// Tags are read and discarded without being checked. This first read consumes "META".
		Main.reliableRead(stream, buffer);
		Main.reliableRead(stream, buffer);
		millisecondPatternLength = Main.joinInt(buffer);
		Main.reliableRead(stream, buffer);
		// Patterns are loaded into the existing objects, so the array and the pattern held by the
		// note editor stay the same instances.
		for (Pattern p : patterns) 
		{
			p.load(stream);
		}
		Main.reliableRead(stream, buffer);
		Main.reliableRead(stream, buffer);
		int size = Main.joinInt(buffer);
		// Replaces the sequence with the entries read from the stream.
		song = new ArrayList<Integer>();
		for(int i = 0; i < size;i++)
		{
			Main.reliableRead(stream, buffer);
			song.add(Main.joinInt(buffer));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == paste && sourcePattern != null)
		{
			// Pastes the shared clipboard into the current pattern, passing the wave index
			// recorded at copy time.
			patterns[currentPattern].copyFrom(sourcePattern, sourceWave);
			noteEditor.repaint();
		}
		else
		{
			if(e.getSource() == copyThis)
			{
				// The pattern is cloned, so later edits to it do not change what gets pasted.
				sourcePattern = patterns[currentPattern].clone();
				sourceWave = cfgPanel.editors.getSelectedIndex();
				paste.setEnabled(true);
			}
			else if(e.getSource() == copyAll)
			{
				sourcePattern = patterns[currentPattern].clone();
				sourceWave = -1;
				paste.setEnabled(true);
			}
		}
	}
}
