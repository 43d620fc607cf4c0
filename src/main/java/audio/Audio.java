/*
 * Keeps one process-wide audio setup: a shared AudioLine for output, a map of StupidClip sounds
 * keyed by file name without extension, and a listener list. The constructor must run first, since
 * it creates the line, map and list that the static methods use. dispose stops the clips and nulls
 * all of them again. Recording points the line at an in-memory byte stream; stopRecording detaches
 * it and writes the bytes as a 16-bit PCM WAV file.
 */
package audio;

import game.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sound.sampled.LineUnavailableException;

public class Audio {	
	public static Audio instance;
	public static AudioLine line;

	
	private static HashMap<String, StupidClip> soundsJ;
	private static ArrayList<JavaSoundListener> listeners;
	
	//For recording
	public static ByteArrayOutputStream outStream;

    public Audio() {
		// Only one instance may exist at a time; dispose clears instance, so a new Audio can be
		// built afterwards.
		if(instance != null){
			throw new RuntimeException("Duplicate Audio.");
		}
		instance = this;
		
		listeners = new ArrayList<JavaSoundListener>();
		
		try {
			System.out.println("Initializing JavaSound");
			// The line uses the configured sample rate and buffer size; on failure the user is
			// shown an error and the exception is rethrown unchecked.
			line = new AudioLine(Main.sampleRate, Main.audioBuffer);
		} catch (LineUnavailableException e) {
			Main.error("Could not create java sound output!\nTry changing sampleRate in the settings file.\nRecommended values are 44100 or 22050.", "JavaSound error");
			throw new RuntimeException("Could not create Java Sound output!");
		}
		
		
		soundsJ = new HashMap<String, StupidClip>();
	}

	public synchronized static void add(String name, StupidClip clip){
		soundsJ.put(name, clip);
	}
	
	public synchronized static StupidClip get(String name){
		return soundsJ.get(name);
	}
	
	public synchronized static StupidClip[] getAll(){
		ArrayList<StupidClip> list = new ArrayList<StupidClip>();
		 Iterator<Map.Entry<String, StupidClip>> it = soundsJ.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, StupidClip> pairs = it.next();
		        list.add(pairs.getValue());
		    }
		    StupidClip[] arr = new StupidClip[list.size()];
		    list.toArray(arr);
		return arr;
	}
	
	public synchronized static void loadDir(String dirName){
		File dir = new File(dirName);
		System.out.print("Load sound dir: " + dirName + " ... ");
	    if (dir.isDirectory()) {
	        String[] filenames = dir.list();
	        for (String file : filenames)
	        {
	        	// The extension test ignores case, so FOO.WAV also loads; other files in the
	        	// directory are skipped.
	        	if (file.toLowerCase().endsWith(".ogg") || file.toLowerCase().endsWith(".wav"))
	        	{
	        		load(dirName, file);
	        	}
	        }
	    }
	    System.out.println("... done.");
	}
	
	public synchronized static void unloadDir(String dirName){
		File dir = new File(dirName);
		System.out.print("Unloading sound dir: " + dirName + " ... ");
	    if (dir.isDirectory()) {
	        String[] filenames = dir.list();
	        for (String file : filenames)
	        {
	        	if (file.toLowerCase().endsWith(".ogg") || file.toLowerCase().endsWith(".wav"))
	        	{
	        		unload(file);
	        	}
	        }
	    }
	    System.out.println("... done.");
	}
	
	private static void unload(String name){
		int pos = name.length()-1;
		while(name.charAt(pos) != '.' && pos > 0){
			pos--;
		}
		// A name with no dot, or with its only dot at index 0 such as .wav, yields no key and is
		// ignored.
		if(pos == 0) return;

		String key = name.substring(0, pos);
		delete(key);
	}
	
	/**
	 * Stops the clip before removing its entry; an unknown name changes nothing.
	 */
	public synchronized static void delete(String name){
		StupidClip s = soundsJ.get(name);
		if(s != null){
			s.stop(); //Just in case
		}
		soundsJ.remove(name);
	}
	
	/**
	 * Scans back from the end to the last dot: for boom.ogg, pos is 4, key is boom and format is
	 * ogg.
	 */
	public synchronized static void load(String dirName, String name){
		int pos = name.length()-1;
		while(name.charAt(pos) != '.' && pos > 0){
			pos--;
		}
		if(pos == 0) return;

		String key = name.substring(0,pos);
		String format = name.substring(pos+1, name.length());
		System.out.print(name + " ");
		try {
			// Any extension other than ogg, ignoring case, is read as WAV; loading an existing key
			// replaces the old clip.
			if(format.toLowerCase().equals("ogg")){
				soundsJ.put(key, StupidClip.loadOgg(dirName + "/" + name, line));
			}
			else{
				soundsJ.put(key, StupidClip.loadWav(dirName + "/" + name, line));
			}
		} catch (Exception e) {
			System.out.println("Missing or corrupt audio");
			e.printStackTrace();
		}
	}
	
	public static void addJavaSoundListener(JavaSoundListener l){
		listeners.add(l);
	}
	public static void removeJavaSoundListener(JavaSoundListener l){
		listeners.remove(l);
	}
		
	public static AudioLine getLine(){
		return line;
	}	
	
	public static void dispose(){
		for(StupidClip c : getAll()){
			c.stop();
		}
		// Clears the line's running flag before the references are dropped; afterwards the static
		// methods need a new Audio first.
		line.isRunning = false;
		listeners = null;
		line = null;
		soundsJ = null;
		instance = null;
	}	
	
	/**
	 * Each call replaces the buffer, so bytes from an unfinished earlier recording are discarded.
	 */
	public static void startRecording(){
		outStream = new ByteArrayOutputStream();
		
		line.writeToStream(outStream);
	}
	
	/**
	 * Only hands the length and target file to the line through its fields; nothing is written
	 * here.
	 */
	public static void scheduleStopRecording(int millisecondLength, File wavOutput){
		line.stopRecording = true;
		line.stopRecordingLength = millisecondLength;
		line.stopRecordingFile = wavOutput;
	}
	
	/**
	 * Passing -1 keeps the whole recording; any other value fixes the data size, e.g. 1000 ms at
	 * 44100 Hz stereo gives 44100 * 2 * 2 = 176400 bytes. A longer recording is cut to that size.
	 * A null output discards the recording.
	 */
	public static void stopRecording(int milliseconds, File output){
		if(outStream != null){
			// Detaches the line first so no more bytes arrive while the file is written.
			line.writeToStream(null);
			try{
				if(output != null){
					DataOutputStream outFile = new DataOutputStream(new FileOutputStream(output));
					
					int bytes;
					if(milliseconds == -1)
						bytes = outStream.size();	
					else{
						// 16-bit samples, whole frames: pad the recording with silence up to the
						// requested length
						bytes = (int) ((long) milliseconds * Main.sampleRate / 1000) * line.channels * 16 / 8;
						
						
						if(outStream.size() < bytes){
							byte[] b = new byte[bytes - outStream.size()];
							outStream.write(b);
						}
					}
					byte [] data = outStream.toByteArray();
					System.out.println(bytes);

					outFile.writeBytes("RIFF");                                 // 00 - RIFF
					// RIFF size counts everything after these first 8 bytes: the 36 remaining
					// header bytes plus the data.
					outFile.write(littleInt(36 + bytes), 0, 4);                     // 04 - how big is the rest of this file?
					outFile.writeBytes("WAVE");                                 // 08 - WAVE
					outFile.writeBytes("fmt ");                                 // 12 - fmt 
					outFile.write(littleInt(16), 0, 4);                             // 16 - size of this chunk
					outFile.write(littleShort(1), 0, 2);                            // 20 - what is the audio format? 1 for PCM = Pulse Code Modulation
					outFile.write(littleShort(line.channels), 0, 2);                               // 22 - mono or stereo? 1 or 2?  (or 5 or ???)
					outFile.write(littleInt(Main.sampleRate), 0, 4);                        // 24 - samples per second (numbers per second)
					outFile.write(littleInt(Main.sampleRate * line.channels * 16 / 8), 0, 4);  // 28 - bytes per second
					outFile.write(littleShort(line.channels * 16 / 8), 0, 2);                      // 32 - # of bytes in one sample, for all channels
					outFile.write(littleShort(16), 0, 2);                           // 34 - how many bits in a sample(number)?  usually 16 or 24
					outFile.writeBytes("data");                                 // 36 - data
					outFile.write(littleInt(bytes), 0, 4);     				// 40 - how big is this data chunk
					outFile.write(data, 0, bytes); 								// 44 - the actual data itself - just a long string of numbers

					outFile.flush();
					outFile.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			// Clearing the buffer makes a second stopRecording call do nothing.
			outStream = null;
		}
	}
    /**
     * Little-endian order, as WAV requires, e.g. 16 becomes 16, 0, 0, 0; the top byte uses an
     * unsigned shift.
     */
    private static byte[] littleInt(int value)
    {
    	return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF), (byte) ((value >> 16) & 0xFF), (byte) (value >>> 24) };  
    }

    private static byte[] littleShort(int value)
    {
    	return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };  
    }

	/**
	 * Forwards the elapsed time to each registered listener in the order they were added.
	 */
	public static void update(long delta){
		for(JavaSoundListener l : listeners){
			l.update(delta);
		}
	}

	
}
