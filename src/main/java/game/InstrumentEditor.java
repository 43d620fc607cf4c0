/*
 * Builds one instrument panel: a looping clip on a wave array of rate/440 samples, an ArrayEditor
 * for that wave, another for a 32-byte envelope, and six buttons that refill the wave with preset
 * shapes. The wave editor and the preset buttons write the same array. save and load move the wave
 * and then the envelope as raw bytes in that order, so the two methods must stay in step.
 */
package game;

import audio.Audio;
import audio.StupidClip;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.JPanel;

public class InstrumentEditor extends JPanel implements ActionListener
{
	private static final long serialVersionUID=1451876420434781193L;

	int envelopeLength=32;
	int rate=44100;
	/**
	 * Integer division: 44100/440 is 100, so the wave holds 100 samples.
	 */
	int waveLength=rate/440;
	
	byte[] wave;
	ArrayEditor waveEditor;
	
	byte[] envelope;
	ArrayEditor envelopeEditor;
	
	StupidClip clip;
	
	JButton sineButton, triangleButton, rampButton, squareButton, noiseButton, clearButton;
	
	public InstrumentEditor(int index,Main.Top applet)
	{
		String name="clip"+index;

		wave=new byte[waveLength];
		// The sine is offset to 0..254. Values above 127 wrap to negative bytes but are read
		// unsigned elsewhere; for example j=25 gives 253, stored as -3.
		for(int j=0;j<wave.length;++j)wave[j]=(byte) (127*(1+Math.sin(j*440*2*Math.PI/rate)));
		
		Audio.add(name,clip=new StupidClip(name,wave,rate,8,1,Audio.getLine()));
		clip.setLooping(true);
		clip.setGain(0.0);
		clip.play();
		
		envelope=new byte[envelopeLength];
		// A rising ramp read unsigned: j=16 gives 255*16/31=131, and j=31 gives 255, stored as -1.
		// Element 0 is set to that same -1, so the envelope starts at full level.
		for(int j=1;j<envelope.length;++j)envelope[j]=(byte)(255*j/(envelope.length-1));
		envelope[0]=-1;

		setLayout(new GridBagLayout());

		GridBagConstraints c=new GridBagConstraints();
		c.fill=GridBagConstraints.BOTH;
		
		c.gridx=0;
		c.gridy=0;
		c.gridwidth=1;
		
		c.weightx=1;
		c.weighty=0.3;
		
		// The wave editor spans the six button rows beside it, and the envelope takes the seventh
		// row with more vertical weight.
		c.gridheight=6;
		add(waveEditor=new ArrayEditor(wave,applet,"sound wave",true),c);

		c.gridy+=c.gridheight;
		c.gridheight=1;
		c.weighty=1;
		
		add(envelopeEditor=new ArrayEditor(envelope,applet,"amplitude envelope",false),c);
		
		c.weightx=0;
		c.weighty=0;
		c.gridheight=1;
		c.gridy=0;
		c.gridx++;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.NORTH;
		
		JButton button=new JButton("Sine");
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(this);
		sineButton=button;
		add(button,c);
		
		c.gridy++;
		
		button=new JButton("Triangle");
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(this);
		triangleButton=button;
		add(button,c);
		
		c.gridy++;
		
		button=new JButton("Ramp");
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(this);
		rampButton=button;
		add(button,c);
		
		c.gridy++;
		
		button=new JButton("Square");
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(this);
		squareButton=button;
		add(button,c);
		
		c.gridy++;
		
		button=new JButton("Noise");
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(this);
		noiseButton=button;
		add(button,c);
		
		c.gridy++;
		
		button=new JButton("Clear");
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(this);
		clearButton=button;
		add(button,c);
		
		c.gridy++;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource()==sineButton)
		{
			for(int j=0;j<wave.length;++j)
			{
				wave[j]=(byte) (127*(1+Math.sin(j*440*2*Math.PI/rate)));
			}
		}
		
		if(e.getSource()==triangleButton)
		{
			// Half the length is 50 for 100 samples: the rise reaches 250 at j=49, then the fall
			// starts at 255 and ends at 255-249=6 at j=99.
			for(int j=0;j<wave.length/2;++j)
			{
				wave[j]=(byte) (255*j/(wave.length/2));
			}
			for(int j=wave.length/2;j<wave.length;++j)
			{
				wave[j]=(byte) (255-(255*(j-wave.length/2)/(wave.length/2)));
			}
		}
		
		if(e.getSource()==rampButton)
		{
			for(int j=0;j<wave.length;++j)
			{
				wave[j]=(byte) (255*j/(wave.length-1));
			}
		}
		
		if(e.getSource()==squareButton)
		{
			// Read unsigned, 32 and -32 become 32 and 224.
			for(int j=0;j<wave.length/2;++j)
			{
				wave[j]=32;
			}
			for(int j=wave.length/2;j<wave.length;++j)
			{
				wave[j]=-32;
			}
		}
		
		else if(e.getSource()==noiseButton)
		{
			for(int j=0;j<wave.length;++j)
			{
				// Math.random() is below 1, so each sample is 0 to 254 before the byte cast.
				wave[j]=(byte) (255*Math.random());
			}
		}
		
		else if(e.getSource()==clearButton)
		{
			// 127 is mid-range, which gives a flat line.
			Arrays.fill(wave,(byte) 127);
		}
		
		repaint();
	}
	
	@Override
	public void setEnabled(boolean en)
	{
		waveEditor.setEnabled(en);
		envelopeEditor.setEnabled(en);
		sineButton.setEnabled(en);
		triangleButton.setEnabled(en);
		rampButton.setEnabled(en);
		squareButton.setEnabled(en);
		noiseButton.setEnabled(en);
		clearButton.setEnabled(en);
	}
	
	public void save(GZIPOutputStream out)throws IOException
	{
		out.write(wave);
		out.write(envelope);
	}
	
	public void load(GZIPInputStream in)throws IOException
	{
		// Reads back in the order save wrote, wave first, into arrays of the sizes set in the
		// constructor.
		Main.reliableRead(in,wave);
		Main.reliableRead(in,envelope);
	}
}
