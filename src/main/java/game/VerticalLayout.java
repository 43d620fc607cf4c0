/*
 * Stacks a container's children top to bottom inside its insets, reading them afresh on each call,
 * so the add and remove callbacks keep nothing. The preferred size, also used as the minimum, is
 * the widest preferred width by the sum of preferred heights, plus insets; layout stretches each
 * child to the container's inner width.
 */
package game;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays components out one under another, each as wide as the container and at its preferred
 * height.
 */
public class VerticalLayout implements LayoutManager
{
	@Override
	public void addLayoutComponent(String name,Component comp){}

	@Override
	public void removeLayoutComponent(Component comp){}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		Insets insets=parent.getInsets();
		Dimension size=new Dimension(insets.left+insets.right,insets.top+insets.bottom);
		int width=0;
		for(Component c:parent.getComponents())
		{
			Dimension d=c.getPreferredSize();
			width=Math.max(width,d.width);
			size.height+=d.height;
		}
		size.width+=width;
		return size;
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent)
	{
		Insets insets=parent.getInsets();
		int y=insets.top;
		for(Component c:parent.getComponents())
		{
			int height=c.getPreferredSize().height;
			// A child taller than the space left still gets its full preferred height and runs
			// past the bottom edge; nothing is shrunk.
			c.setBounds(insets.left,y,parent.getWidth()-insets.left-insets.right,height);
			y+=height;
		}
	}
}
