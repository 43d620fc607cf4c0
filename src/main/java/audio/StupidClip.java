package audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A sound on an AudioLine. It plays its data array itself, not a copy, so a change to the array
 * is heard. 8-bit data is unsigned (128 is silence), 16-bit data signed little-endian.
 */
public class StupidClip
{
	String name;
	byte[] data;
	int rate, bits, channels;
	AudioLine line;
	private volatile boolean looping=false;
	private volatile double gain=1.0;
	private volatile double frequency=1.0;
	private double position;

	public StupidClip(String name,byte[] data,int rate,int bits,int channels,AudioLine line)
	{
		this.name=name;
		this.data=data;
		this.rate=rate;
		this.bits=bits;
		this.channels=channels;
		this.line=line;
	}

	public void play()
	{
		position=0;
		line.playing.addIfAbsent(this);
	}

	public void stop()
	{
		line.playing.remove(this);
	}

	public void setLooping(boolean looping)
	{
		this.looping=looping;
	}

	/**
	 * Linear: 0 is silent, 1 plays the data as it is.
	 */
	public void setGain(double gain)
	{
		this.gain=gain;
	}

	/**
	 * A speed factor: 1 plays the data at its own rate, 2 an octave higher.
	 */
	public void setFrequency(double frequency)
	{
		this.frequency=frequency;
	}

	/**
	 * Adds this clip's next mix.length frames, at the line's rate, to mix. A clip that does not
	 * loop stops at its end.
	 */
	void mix(int[] mix,int lineRate)
	{
		int frameSize=bits/8*channels;
		int frames=data.length/frameSize;
		double step=frequency*rate/lineRate;
		for(int i=0;i<mix.length;i++)
		{
			if(position>=frames)
			{
				if(!looping)
				{
					stop();
					return;
				}
				position%=frames;
			}
			int index=(int)position*frameSize;
			int sum=0;
			for(int c=0;c<channels;c++,index+=bits/8)
			{
				sum+=bits==8?((data[index]&0xff)-128)<<8:(data[index+1]<<8)|(data[index]&0xff);
			}
			mix[i]+=(int)(gain*sum/channels);
			position+=step;
		}
	}

	public static StupidClip loadWav(String path,AudioLine line) throws IOException,UnsupportedAudioFileException
	{
		return load(path,AudioSystem.getAudioInputStream(new File(path)),line);
	}

	public static StupidClip loadOgg(String path,AudioLine line) throws IOException,UnsupportedAudioFileException
	{
		// The Vorbis decoder stops where its input ends within the first 6 KB, before it decodes
		// the pages it already holds, which leaves a short file silent. Zeros after the file's end,
		// which the Ogg reader skips, let it decode the file whole.
		byte[] file=Files.readAllBytes(new File(path).toPath());
		return load(path,AudioSystem.getAudioInputStream(new ByteArrayInputStream(Arrays.copyOf(file,file.length+8192))),line);
	}

	/**
	 * Decodes the stream to 16-bit signed little-endian PCM at its own rate and channel count.
	 */
	private static StupidClip load(String path,AudioInputStream in,AudioLine line) throws IOException
	{
		AudioFormat source=in.getFormat();
		AudioFormat format=new AudioFormat(source.getSampleRate(),16,source.getChannels(),true,false);
		byte[] data=AudioSystem.getAudioInputStream(format,in).readAllBytes();
		in.close();
		return new StupidClip(new File(path).getName(),data,(int)format.getSampleRate(),16,format.getChannels(),line);
	}
}
