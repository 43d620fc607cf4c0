/*
 * Runs a song editor either as an applet or, through main, as a desktop window, with the inner Top
 * class doing the setup and file work. Top.init builds the audio layer, a worker thread and the
 * main panel, then starts the thread. An edit can store a gzip snapshot of the whole song in a
 * 32-slot ring held on the outer Main; undo and redo walk that ring by reloading snapshots through
 * load. The same save and load pair also backs file saving, hex text export and import, and
 * posting the song to a server in applet mode.
 */
package game;

import audio.Audio;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class Main extends JApplet {
	private static final long serialVersionUID = 1L;
	/**
	 * Number of slots in the undo ring; every index wraps modulo this value.
	 */
	final int MAX_UNDO=32;
	/**
	 * Ring of gzip snapshots written by edit, where a null slot has never been filled. It lives on
	 * Main rather than Top, so restart, which builds a fresh panel through init, keeps the
	 * history.
	 */
	byte[][] undo = new byte[MAX_UNDO][];
	/**
	 * Slot of the newest snapshot, or -1 before the first edit.
	 */
	int latestValidUndoDataIndex = -1;
	/**
	 * Slot that the next undo loads; edit and redo move it forward and undo moves it back, each
	 * wrapping around the ring.
	 */
	int previousDataIndex = -1;
	/**
	 * Slot holding the song captured by the first undo of a run, which bounds redo; -1 after any
	 * new recorded edit, when redo does nothing.
	 */
	int redoDataIndex = -1;
	public static int audioBuffer = 8;
	public static int sampleRate = 22050;
	public static ImageIcon btnUp;
	public static ImageIcon btnDown;
	public static Font smallFont;
	static {
		// Draws two 6x6 arrow icons pixel by pixel, a black triangle on white, plus a small
		// monospaced font, all shared as statics.
		BufferedImage image = new BufferedImage(6,6,BufferedImage.TYPE_INT_RGB);
		int[] data = new int[36];
		for(int j=0;j<6;j++)
			for(int i=0;i<6;i++) {
				// A pixel is black where both tests fail: at j=0 only i=3 is black, and at j=5
				// every i is black, so the triangle widens downward and points up.
				if( (i<<1)<5-j || (6-i)<<1<=5-j )
					data[j*6+i] = 0xffffffff;
				else data[j*6+i] = 0xff000000;
			}
		image.getRaster().setDataElements(0, 0, 6,6, data);
		btnUp = new ImageIcon(image);
		// A new image is needed because btnUp still holds the first one; the data array can be
		// reused since every entry is rewritten.
		image = new BufferedImage(6,6,BufferedImage.TYPE_INT_RGB);
		for(int j=0;j<6;j++)
			for(int i=0;i<6;i++) {
				// Using j in place of 5-j flips the shape: row 0 is all black and row 5 is black
				// only at i=3, so this arrow points down.
				if( (i<<1)<j || (6-i)<<1<=j )
					data[j*6+i] = 0xffffffff;
				else data[j*6+i] = 0xff000000;
			}
		image.getRaster().setDataElements(0, 0, 6,6, data);
		btnDown = new ImageIcon(image);
		smallFont = new Font("Courier New", Font.PLAIN, 9);
	}
	public class Top {
		CFGThread thread;
		CFGPanel panel;
		Container container;
		JFileChooser chooser;
		/**
		 * The private Main constructor sets this to false before init; the chooser and both
		 * filters exist only then, so saveFile, loadFile and getWavOutput rely on it.
		 */
		boolean isApplet = true;
		private ExtensionFilter yayFilter;
		private ExtensionFilter wavFilter;
		/**
		 * Compared by identity, so a run of weak edits from one source records a single snapshot.
		 */
		private Object lastEditor;
		/**
		 * The panel must exist before setEnabled and before the container is sized to CFGPanel.w
		 * by CFGPanel.h, and the thread starts only after the panel is added. A failed
		 * look-and-feel switch is printed and startup continues.
		 */
		public void init(Container root){
			try{
				UIManager.setLookAndFeel(
				UIManager.getSystemLookAndFeelClassName());
			}catch(Exception e){
				e.printStackTrace();
			} 
			new Audio();
			if(!isApplet) {
				chooser = new JFileChooser(System.getProperty("user.dir")); 
				
				yayFilter = new ExtensionFilter("yay File", ".yay");
				chooser.setFileFilter(yayFilter);
				wavFilter = new ExtensionFilter("wav File", ".wav");
			}
			container = root;
			thread = new CFGThread(this);
			panel = new CFGPanel(this);
			root.add(panel);
			root.invalidate();
			root.validate();
			root.setSize(CFGPanel.w, CFGPanel.h);
			root.setVisible(true);
			root.repaint();
			root.setFocusable(true);
			root.requestFocus();
			
			thread.start();
			setEnabled(true);
			Audio.addJavaSoundListener(thread);
		}
		/**
		 * Records a snapshot unless the call is weak and comes from the same source as the
		 * previous call. Recording advances previousDataIndex with wraparound, overwriting the
		 * oldest slot after 32 entries, marks it newest and clears redo. Example from an empty
		 * ring: two edits fill slots 0 and 1, leaving both indexes at 1. If save throws, the
		 * indexes are untouched; lastEditor is updated either way.
		 */
		public void edit(Object source, boolean weak) {
			if(source != lastEditor || !weak) {
				try{
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					save(buffer);
					previousDataIndex++;
					if(previousDataIndex>=MAX_UNDO)
						previousDataIndex-=MAX_UNDO;
					latestValidUndoDataIndex = previousDataIndex;
					redoDataIndex = -1;
					undo[latestValidUndoDataIndex] = buffer.toByteArray();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			lastEditor = source;
		}
		/**
		 * Loads the snapshot at previousDataIndex and steps back one slot. It stops at an empty
		 * slot, or when the walk back reaches redoDataIndex, where the ring wraps onto newer
		 * history. Trace with slots 0 and 1 filled and index 1: edit stores the live song in slot
		 * 2, redoDataIndex becomes 2, slot 1 is loaded and previousDataIndex ends at 0.
		 */
		public void undo() {
			if(previousDataIndex==-1 || undo[previousDataIndex] == null)
				return;
			if(previousDataIndex == redoDataIndex)
				return;
			try{
				// Saved first because the edit call below moves previousDataIndex forward.
				int previous = previousDataIndex;
				byte[] data = undo[previousDataIndex];
				if(previousDataIndex == latestValidUndoDataIndex) {
					// A non-weak edit always records, but it also resets redoDataIndex to -1, so
					// it is set again on the next line.
					edit(this, false);
					redoDataIndex = latestValidUndoDataIndex;
				}
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				load(input);
				previousDataIndex = previous - 1;
				// Turns -1 into 31; that slot stays null until the ring has wrapped, so the next
				// undo then stops.
				if(previousDataIndex<0)
					previousDataIndex += MAX_UNDO;
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * The slot just after previousDataIndex holds the snapshot the last undo restored, so redo
		 * loads the one after that. Continuing the trace with previousDataIndex 0 and
		 * redoDataIndex 2: redo loads slot 2 and sets the index to 1; a second redo computes next
		 * 3, equal to redoDataIndex plus one, and returns.
		 */
		public void redo() {
			int next = previousDataIndex+2; // undo(); redo(); should give the same state
			if(next>=MAX_UNDO)
				next-=MAX_UNDO;
			int invalidIndex = redoDataIndex + 1;
			if(invalidIndex>=MAX_UNDO)
				invalidIndex -= MAX_UNDO;
			if(redoDataIndex==-1 || next==invalidIndex)
				return;
			try{
				byte[] data = undo[next];
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				load(input);
				previousDataIndex++;
				if(previousDataIndex>=MAX_UNDO)
					previousDataIndex-=MAX_UNDO;
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		public void setEnabled(boolean en){
			panel.setEnabled(en);
		}
		/**
		 * Sets the old thread's isRunning flag to false, releases audio, unhooks the old key
		 * handler, removes the old panel and runs init again on the same container. isApplet is
		 * left as it was, so the mode is kept.
		 */
		public void restart(){
			thread.isRunning = false;
			Audio.dispose();
			// The new panel registers its own key handler; the old one would act on this Top too.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(panel.keyHandler);
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(panel.keyHandler);
			container.remove(panel);
			init(container);
		}
		/**
		 * Serializes the song with save and writes each byte as two lowercase hex digits, so the
		 * text is twice the compressed length. Example: byte 10 gives "a", padded to "0a"; byte -1
		 * masked to 255 gives "ff". loadString reverses this encoding.
		 */
		public void saveString() {
			try{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				save(buffer);
				byte[] bytes = buffer.toByteArray();
				StringBuilder sb = new StringBuilder();
				for(int i=0;i<bytes.length;i++) {
					// The mask maps negative bytes to 128..255, so toHexString never returns the
					// eight-digit form of a negative int.
					int value = bytes[i] & 0xff;
					String hex = Integer.toHexString(value);
					if(hex.length()==1){
						hex = "0" + hex;
					}
					assert hex.length() == 2;
					sb.append(hex);
				}
				String output = sb.toString();
				if(isApplet) {
					// post data with URL data=[data]; the system property songServer points it
					// at another song server.
					String server = System.getProperty("songServer", "http://songs.example/Permanent/Yay/");
					try{
						// Construct data
						String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(output, "UTF-8");		
						// Send data
						URL url = new URL(server + "data.jsp");
						URLConnection conn = url.openConnection();
						conn.setDoOutput(true);
						OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
						wr.write(data);
						wr.flush();
						// Get the response
						BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String fileId = rd.readLine();
						String line;
						while ((line = rd.readLine()) != null) {
							// get the last one
							fileId = line;
						}
						wr.close();
						rd.close();
						// Opens the stored song in a new window through the applet context; any
						// network error is printed and skips the message below.
						getAppletContext().showDocument(new URL(server + "data.jsp?file="+fileId),"_blank");
						JOptionPane.showMessageDialog(container, "Your song has been exported as plaintext to a new tab or browser window.");
					}catch(Exception e){
						e.printStackTrace();
					}
				} else {
					// Application mode shows the text in a wrapping area that scrolls only
					// vertically, for copying.
					JPanel panel = new JPanel();
					panel.setLayout(new VerticalLayout());
					panel.add(new JLabel("<html><br/>This is your song. It has been zipped and converted to hex digits.<br/>This facility is provided as a way to transfer a song from the applet version to the downloaded application, <br/>where you can save it or export to a waveform audio file. Click the text area,<br/>Select All(Ctrl-A) and Copy(Ctrl-C), then paste into the Load Text dialogue to load it back into the program.</html>"));
					Dimension dim = new Dimension(640, 480);
					JTextArea area = new JTextArea(output);
					area.setLineWrap(true);
					JScrollPane scrollPane = new JScrollPane(area);
					scrollPane.setPreferredSize(dim);
					scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
					scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
					panel.add(scrollPane);
					area.setFocusCycleRoot(true);
					JOptionPane.showConfirmDialog(container, panel,
							"Encoded Song Data", JOptionPane.DEFAULT_OPTION);
				}
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Needs the chooser, so it works only in application mode. A file the current filter
		 * rejects gets the filter's toString text appended to its canonical path. An existing file
		 * is written only after the user confirms; any IOException shows an error dialog.
		 */
		public void saveFile() {
			try{
				assert container!= null;
				assert chooser!=null;
				int option = chooser.showSaveDialog(container);
				if(option==JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
					File file = chooser.getSelectedFile();
					if(!chooser.getFileFilter().accept(file)) {
						file = new File( file.getCanonicalPath() + chooser.getFileFilter().toString() );
					}
					if(!file.exists() || JOptionPane.showConfirmDialog(container, file.getName()+" already exists. Overwrite?", "Overwrite", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) 
					{
						try (FileOutputStream out = new FileOutputStream(file)) {
							save(out);
						}
					}
				}
			}catch(IOException e) {
				error("Could not save the file.", "Error... :'(");
				e.printStackTrace();
			}
		}
		/**
		 * Writes one gzip stream: the song panel data, the four ASCII bytes WAVE, then each
		 * instrument editor in list order. load reads the sections in this same order, so any
		 * change must be made in both. Closing the gzip stream also closes out.
		 */
		public void save(OutputStream out) throws IOException {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			panel.songPanel.save(gzip);
			gzip.write("WAVE".getBytes("UTF-8"));
			for(InstrumentEditor e:panel.editor) {
				e.save(gzip);
			}
			gzip.finish();
			gzip.close();
		}
		
		/**
		 * Decodes the pasted hex text pair by pair and passes the bytes to load. An odd final
		 * character is dropped. A non-hex character, including a space or line break that shifts
		 * the pairs, makes parseInt throw, and empty text holds no gzip data; both end in the
		 * parse-error dialog. Example: "0aff" becomes bytes 10 and -1.
		 */
		public void loadString() {
			try {
				JPanel panel = new JPanel();
				panel.setLayout(new VerticalLayout());
				panel.add(new JLabel("<html>Here you can paste(Ctrl-V) the string exactly as it was given in the Save Text dialog.<br/>Press OK to attempt to load the song into the program.</html>"));
				Dimension dim = new Dimension(640, 480);
				JTextArea area = new JTextArea("");
				area.setLineWrap(true);
				JScrollPane scrollPane = new JScrollPane(area);
				scrollPane.setPreferredSize(dim);
				scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				panel.add(scrollPane);
				area.setFocusCycleRoot(true);
				int result = JOptionPane.showConfirmDialog(container, panel,
						"Input Data Plz", JOptionPane.OK_CANCEL_OPTION);
				if(result==JOptionPane.OK_OPTION) {
					String text = area.getText();
					char[] array = text.toCharArray();
					byte[] data = new byte[array.length/2];
					for(int i=0;i<array.length-1;i+=2) {
						// The cast keeps the low eight bits, so "ff" parsed as 255 becomes -1,
						// reversing the mask in saveString.
						data[i/2] = (byte)Integer.parseInt(""+array[i]+array[i+1], 16);
					}
					ByteArrayInputStream input = new ByteArrayInputStream(data);
					load(input);
				}
			}catch(Exception e){
				error("The string could not be parsed.", "Error... :'(");
				e.printStackTrace(); // failed to parse
			}
		}
		/**
		 * A missing file is turned into an IOException so it gets the same error dialog as a
		 * failed read.
		 */
		public void loadFile() {
			try {
				int option = chooser.showOpenDialog(container);
				if(option==JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
					File file = chooser.getSelectedFile();
					if(!file.exists())
						throw new IOException("No such file.");
					try (FileInputStream in = new FileInputStream(file)) {
						load(in);
					}
				}
			}catch(IOException e) {
				error("Could not read the input.", "Error... :'(");
				e.printStackTrace();
			}
		}
		/**
		 * Reads the sections in save's order. The four header bytes are read and not checked, and
		 * reliableRead's count is ignored. It then rebuilds the song table and sets tempo to
		 * 960000 divided by millisecondPatternLength in integer math: 4000 gives 240, 2400 gives
		 * 400.
		 */
		public void load(InputStream in) throws IOException {
			byte[] header = new byte[4];
			GZIPInputStream gzip = new GZIPInputStream(in);
			panel.songPanel.load(gzip);
			Main.reliableRead(gzip, header);
			for(InstrumentEditor e : panel.editor) {
				e.load(gzip);
			}
			gzip.close();
			panel.songPanel.updateTable();
			// Firing is off here, so setting the value taken from the loaded song fires none of
			// the field's events.
			panel.tempoField.setFireEvents(false);
			panel.tempoField.setValue(240*4000/(panel.songPanel.millisecondPatternLength));
			panel.tempoField.setFireEvents(true);
			container.invalidate();
			container.validate();
			container.repaint();
		}
		/**
		 * Returns null without a dialog when Audio.outStream is null. Otherwise it shows the save
		 * dialog with the wav filter in place of the yay filter and restores the yay filter on
		 * every exit. It returns the chosen file once any overwrite is confirmed, or null on
		 * cancel, refusal or error.
		 */
		public File getWavOutput() {
			if (Audio.outStream==null){
				return null;
			}
			try{
				chooser.removeChoosableFileFilter(yayFilter);
				chooser.setFileFilter(wavFilter);
				int option = chooser.showSaveDialog(container);
				if(option==JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
					File file = chooser.getSelectedFile();
					if(!chooser.getFileFilter().accept(file)) {
						file = new File( file.getCanonicalPath() + chooser.getFileFilter().toString() );
					}
					if(!file.exists() || JOptionPane.showConfirmDialog(container, file.getName()+" already exists. Overwrite?", "Overwrite", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) 
					{
						chooser.removeChoosableFileFilter(wavFilter);
						chooser.setFileFilter(yayFilter);
						return file;
					}
				}
				chooser.removeChoosableFileFilter(wavFilter);
				chooser.setFileFilter(yayFilter);
				return null;
			}catch(IOException e) {
				error("Could not save the file.", "Error... :'(");
				e.printStackTrace();
				chooser.removeChoosableFileFilter(wavFilter);
				chooser.setFileFilter(yayFilter);
			}
			return null;
		}
		public boolean isRunningAsApplet() {
			return isApplet;
		}
	}
	public Main(){}
	/**
	 * Application-mode constructor: isApplet is set to false before init, so the file chooser is
	 * created.
	 */
	private Main(boolean isApplet){
		Top top = new Top();
		top.isApplet = isApplet;
		top.init(this);
	}
	public void init(){
		new Top().init(this);
	}
	public static void main(String[] args){
		// Returns without opening a window when RuntimeFixer.validateProcess returns false.
		if(!RuntimeFixer.validateProcess())
			return;
		JFrame frame = new JFrame();
	    Main main = new Main(false);
	    frame.add(main);
	    frame.pack();
	    frame.setVisible(true);  
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	/**
	 * With a null parent the modal dialog is not tied to the editor window.
	 */
	public static void error(String message, String caption) {
		JOptionPane.showMessageDialog(null, message, caption, JOptionPane.ERROR_MESSAGE);
	}
	// small library functions
	public static int joinInt(byte[] value){
		// Joins the first four bytes big-endian; value needs at least four entries. Example:
		// {0,0,1,2} gives 258.
		return ((value[0]&0xff)<<24) | ((value[1]&0xff)<<16) | ((value[2]&0xff)<<8) | ((value[3]&0xff)<<0);
	}
	/**
	 * Inverse of joinInt: 258 gives {0,0,1,2} and -1 gives four bytes of -1.
	 */
	public static byte[] splitInt(int value){
		byte value1 = (byte)(value>>>24);
		byte value2 = (byte)((value>>16)&0xff);
		byte value3 = (byte)((value>>8)&0xff);
		byte value4 = (byte)((value>>0)&0xff);
		return new byte[] {value1,value2,value3,value4};
	}
	/**
	 * Loops because one read may return fewer bytes than asked. At end of stream it stops early
	 * and returns a count below array.length.
	 */
	public static int reliableRead(GZIPInputStream gzip, byte[] array) throws IOException {
		int read = 0;
		while(read<array.length) {
			int n = gzip.read(array, read, array.length - read);
			if(n<=0)
				break;
			read+=n;
		}
		return read;
	}
	/**
	 * With no dot, lastIndexOf gives -1 and the whole name is returned lowercased. "Song.YAY"
	 * gives "yay" and "a.tar.gz" gives "gz".
	 */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf(".");
		return fileName.substring(dot+1).toLowerCase();
	}
}
