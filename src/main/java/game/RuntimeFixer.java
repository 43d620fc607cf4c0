package game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads the settings file (key=value lines in the working directory) into Main before the window
 * opens. Where there is none, it is written with the current values, so there is one to change.
 */
public class RuntimeFixer
{
	public static final File SETTINGS=new File("settings.txt");

	public static boolean validateProcess()
	{
		try
		{
			if(SETTINGS.exists())
			{
				Properties settings=new Properties();
				FileInputStream in=new FileInputStream(SETTINGS);
				settings.load(in);
				in.close();
				Main.sampleRate=Integer.parseInt(settings.getProperty("sampleRate",""+Main.sampleRate).trim());
				Main.audioBuffer=Integer.parseInt(settings.getProperty("audioBuffer",""+Main.audioBuffer).trim());
			}
			else
			{
				FileWriter out=new FileWriter(SETTINGS);
				out.write("sampleRate="+Main.sampleRate+"\naudioBuffer="+Main.audioBuffer+"\n");
				out.close();
			}
		}
		catch(NumberFormatException e)
		{
			Main.error("A value in "+SETTINGS.getAbsolutePath()+" is not a whole number: "+e.getMessage(),"Settings error");
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return true;
	}
}
