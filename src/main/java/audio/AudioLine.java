package audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The sound line. Its own thread mixes every playing clip into steps of buffer milliseconds of
 * 16-bit signed little-endian PCM and writes them to a SourceDataLine, and to the recording
 * stream while there is one.
 */
public class AudioLine extends Thread
{
	public final int channels=1;
	public volatile boolean isRunning=true;
	public volatile boolean stopRecording=false;
	public volatile int stopRecordingLength;
	public volatile File stopRecordingFile;

	final int sampleRate;
	final CopyOnWriteArrayList<StupidClip> playing=new CopyOnWriteArrayList<StupidClip>();
	private final SourceDataLine line;
	private final int stepFrames;
	private volatile ByteArrayOutputStream stream;

	public AudioLine(int sampleRate,int buffer) throws LineUnavailableException
	{
		this.sampleRate=sampleRate;
		stepFrames=Math.max(1,sampleRate*buffer/1000);
		AudioFormat format=new AudioFormat(sampleRate,16,channels,true,false);
		try
		{
			line=AudioSystem.getSourceDataLine(format);
			line.open(format,4*stepFrames*format.getFrameSize());
		}
		catch(IllegalArgumentException e)
		{
			// No line takes this format, or the rate is not one at all.
			throw (LineUnavailableException)new LineUnavailableException(e.getMessage()).initCause(e);
		}
		line.start();
		setDaemon(true);
		start();
	}

	public void writeToStream(ByteArrayOutputStream out)
	{
		stream=out;
	}

	@Override
	public void run()
	{
		int[] mix=new int[stepFrames*channels];
		byte[] bytes=new byte[mix.length*2];
		long lineNanos=(long)line.getBufferSize()/line.getFormat().getFrameSize()*1000000000L/sampleRate;
		long start=System.nanoTime();
		long frames=0;
		try
		{
			while(isRunning)
			{
				if(stopRecording)
				{
					stopRecording=false;
					Audio.stopRecording(stopRecordingLength,stopRecordingFile);
				}
				long time=frames*1000000000L/sampleRate;
				Audio.update(time);
				Arrays.fill(mix,0);
				for(StupidClip clip:playing)clip.mix(mix,sampleRate);
				for(int i=0;i<mix.length;i++)
				{
					int sample=Math.max(-32768,Math.min(32767,mix[i]));
					bytes[2*i]=(byte)sample;
					bytes[2*i+1]=(byte)(sample>>8);
				}
				line.write(bytes,0,bytes.length);
				ByteArrayOutputStream out=stream;
				if(out!=null)out.write(bytes,0,bytes.length);
				frames+=stepFrames;
				// A line that takes data faster than it plays (ALSA's null device does) is held
				// to real time: never more than the line's buffer ahead of the clock.
				long ahead=time-lineNanos-(System.nanoTime()-start);
				if(ahead>0)sleep(ahead/1000000,(int)(ahead%1000000));
			}
		}
		catch(InterruptedException e)
		{
		}
		finally
		{
			line.close();
		}
	}
}
