/*
 * Lets the mouse draw a byte array as a curve in a Swing panel: x picks an element and y sets its
 * value from 0 at the top to 255 at the bottom. A press writes one element, and each drag fills a
 * linear segment from the stored last point. Painting reads the same array the caller passed in,
 * so edits reach the caller's array directly.
 */
package game;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class ArrayEditor extends JPanel
{
	private static final long serialVersionUID=1451876420434781193L;

	private static final Color DKRED=new Color(127,0,0);
	private static final Color DKGREEN=new Color(0,127,0);

	/**
	 * Start of the next drag segment. It is left in place while shift is held, so each drag
	 * redraws a straight line from one anchor.
	 */
	private int lastX;
	private int lastY;

	byte[] array;
	boolean renderHLines;

	public ArrayEditor(byte[] array,final Main.Top applet,final String name,boolean renderHLines)
	{
		this.setToolTipText("Edit the "+name+" with the left mouse button. Hold shift to draw a straight line.");
		this.setFocusable(true);

		this.array=array;
		this.renderHLines=renderHLines;

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if(isEnabled())
				{
					applet.edit(ArrayEditor.this,false);
					lastX=e.getX();
					lastY=e.getY();
					
					write(e.getX(),e.getY());

					repaint();
				}
			}
		});

		addMouseMotionListener(new MouseAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				if(isEnabled())
				{
					write(lastX,lastY,e.getX(),e.getY());

					repaint();

					if(!e.isShiftDown())
					{
						lastX=e.getX();
						lastY=e.getY();
					}
				}
			}
		});
	}

	protected void write(int lastX,int lastY,int x,int y)
	{
		// Pixels map to elements proportionally and are clamped: width 200 and length 100 put x=50
		// on element 25.
		int sElement=Math.max(0,Math.min(lastX*array.length/getWidth(),array.length-1));
		int eElement=Math.max(0,Math.min(x*array.length/getWidth(),array.length-1));
		int span=eElement-sElement;

		if(span==0)
		{
			write(x,y);
		}
		else
		{
			int sValue=Math.max(0,Math.min(lastY*255/getHeight(),255));
			int eValue=Math.max(0,Math.min(y*255/getHeight(),255));

			int src=Math.min(sElement,eElement);

			if(span>0)
			{
				// Blends from sValue at sElement to eValue at eElement; for sElement 2, eElement
				// 6, sValue 0 and eValue 200, element 4 gets (0*2+200*2)/4=100.
				for(int i=span;i>=0;--i)
				{
					array[src+i] = (byte)((sValue*(span-i)+eValue*i)/span);
				}
			}
			else
			{
				// On a right-to-left drag, src is eElement, so writing starts there with eValue.
				for(int i=0;i<-span;++i)
				{
					array[src+i] = (byte)((eValue*(-span-i)+sValue*i)/-span);
				}
			}
		}
	}

	protected void write(int x,int y)
	{
		int element=x*array.length/getWidth();

		if(element<0)element=0;
		else if(element>=array.length)element=array.length-1;

		int value=y*255/getHeight();

		if(value<0)value=0;
		if(value>=255)value=255;

		array[element]=(byte)value;
	}

	@Override
	public void paintComponent(Graphics g)
	{
		if(isEnabled())g.setColor(Color.BLACK);
		else g.setColor(Color.DARK_GRAY);

		g.fillRect(0, 0, getWidth(), getHeight());

		int y;

		if(renderHLines)
		{
			g.setColor(DKRED);

			y=getHeight()*(array[0]&0xFF)/255;
			g.drawLine(0, y, getWidth(), y);

			g.setColor(DKGREEN);

			y=getHeight()*(array[array.length-1]&0xFF)/255;
			g.drawLine(0, y, getWidth(), y);

			g.setColor(Color.GRAY);

			y=getHeight()/2;
			g.drawLine(0, y, getWidth(), y);
		}

		g.setColor(Color.GRAY);

		y=0;
		g.drawLine(0, y, getWidth(), y);

		g.setColor(Color.WHITE);

		for(int i=0;i<array.length-1;i++)
		{
			// Stored bytes are read unsigned with &0xFF, and element i sits at
			// x=i*width/(length-1), so the first and last elements touch both edges.
			g.drawLine(i*getWidth()/(array.length-1),getHeight()*(array[i]&0xFF)/255,(i+1)*getWidth()/(array.length-1),getHeight()*(array[i+1]&0xFF)/255);
		}
	}
}
