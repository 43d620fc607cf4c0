/*
 * Drives song playback for the editor: the audio update callback advances the song panel, while
 * the low-priority thread loop only repaints the note editor about every 16 ms. A stop request is
 * just a flag that the next update call carries out.
 */
package game;

import audio.Audio;
import audio.JavaSoundListener;
import audio.StupidClip;

public class CFGThread extends Thread implements JavaSoundListener
{
	Main.Top applet;
	boolean isRunning=true;
	boolean isPlaying=true;
	boolean stoppy=false;

	public CFGThread(Main.Top applet)
	{
		setPriority(MIN_PRIORITY);

		this.applet=applet;
	}

	@Override
	public void run()
	{
		while(isRunning)
		{
			if(isPlaying)applet.panel.songPanel.noteEditor.repaint();
			try{sleep(16);}catch(InterruptedException e){}
		}
		
		Audio.removeJavaSoundListener(this);
	}

	@Override
	public void update(long nanoTime)
	{
		if(isPlaying)
		{
			boolean restarted=applet.panel.songPanel.update(true,nanoTime);
			
			if(restarted)
			{
				if(Audio.outStream!=null)stopPlayback();
				Audio.scheduleStopRecording(applet.panel.songPanel.getMillisecondLength(),applet.getWavOutput());
				applet.setEnabled(true);
			}
		}
		
		// This is the deferred stop: the reset and one non-playing update happen here, on the
		// callback, rather than in stopPlayback.
		if(stoppy)
		{
			applet.panel.songPanel.reset(false);
			applet.panel.songPanel.update(false,nanoTime);
			isPlaying=false;
			stoppy=false;
		}
	}

	@Override
	public void soundAction(StupidClip c,int framePosition){}

	public void play()
	{
		applet.panel.songPanel.reset(false);
		isPlaying=true;
		stoppy=false;
	}

	public void stopPlayback()
	{
		stoppy=true;
	}
}
