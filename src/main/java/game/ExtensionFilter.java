/*
 * A file chooser filter that shows every directory and any file whose name ends with one of the
 * given strings, compared case-sensitively. The description is the name, or the extension itself
 * when no name is given.
 */
package game;

import java.io.File;
import java.io.Serializable;

import javax.swing.filechooser.FileFilter;

public class ExtensionFilter extends FileFilter implements Serializable
{
	private static final long serialVersionUID=-3616345155445669120L;

	String[] extension;
	String name;

	public ExtensionFilter(String name,String extension)
	{
		this.name=name;

		this.extension=new String[1];

		this.extension[0]=extension;
	}

	public ExtensionFilter(String extension)
	{
		this.name=extension;

		this.extension=new String[1];

		this.extension[0]=extension;
	}

	public ExtensionFilter(String name,String[] extension)
	{
		this.name=name;

		this.extension=extension;
	}

	public ExtensionFilter(String[] extension)
	{
		// Needs a non-empty array, since element 0 is read here and in toString.
		this.name=extension[0];

		this.extension=extension;
	}

	@Override
	public boolean accept(File f)
	{
		if(f.isDirectory())
		{
			return true;
		}

		boolean result=false;

		for(int i=0;i<extension.length;i++)
		{
			if(f.getName().endsWith(extension[i]))
			{
				result=true;
			}
		}

		return result;
	}

	@Override
	public String getDescription()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return extension[0];
	}
}
