/*
 * Tracks window focus and turns Ctrl shortcuts into song-panel button clicks and applet undo or
 * redo. Focus-owner changes update the static applicationHasFocus and modalFocus flags.
 * dispatchKeyEvent acts on a shortcut only when the application has focus and no modal dialog owns
 * it.
 */
package game;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyEventDispatcher;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.Timer;

public class KeyboardHandler implements KeyEventDispatcher,PropertyChangeListener
{
	private static Timer focusLostTimer;

	public static Component currentComponent;

	public static boolean applicationHasFocus;
	public static boolean modalFocus;
	
	CFGPanel cfgPanel;

	KeyboardHandler(CFGPanel cfgPanel)
	{
		this.cfgPanel=cfgPanel;
		// A null focus owner starts this one-shot 33 ms timer, and any new owner stops it, so
		// focus passing between components within that time does not count as a loss.
		focusLostTimer=new Timer(0,new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(applicationHasFocus)applicationFocusLost();
			}
		});

		focusLostTimer.setRepeats(false);
		focusLostTimer.setInitialDelay(33);
	}

	protected static void applicationFocusGained()
	{
		applicationHasFocus=true;
	}

	protected static void applicationFocusLost()
	{
		applicationHasFocus=false;
	}

	private Window findWindow(Component c)
	{
		if(c==null)
		{
			// A component with no window ancestor falls back to the shared root frame, which is
			// not a Dialog, so modalFocus stays false.
			return JOptionPane.getRootFrame();
		}
		else if(c instanceof Window)
		{
			return (Window)c;
		}
		else
		{
			return findWindow(c.getParent());
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		if(e.getID()==KeyEvent.KEY_PRESSED)
		{
			/*Copy*/
			if(e.isControlDown()&&applicationHasFocus&&!modalFocus&&e.getKeyCode()==KeyEvent.VK_C)
			{
				if(cfgPanel.songPanel.noteEditor.hasMouseFocus())
				{
					// Plain Ctrl+C clicks copyAll and Ctrl+Shift+C clicks copyThis, both only
					// while the note editor has mouse focus.
					if(!e.isShiftDown()){cfgPanel.songPanel.copyAll.doClick();}
					else{cfgPanel.songPanel.copyThis.doClick();}
				}
			}
			
			/*Paste*/
			if(e.isControlDown()&&applicationHasFocus&&!modalFocus&&e.getKeyCode()==KeyEvent.VK_V)
			{
				if(cfgPanel.songPanel.noteEditor.hasMouseFocus()){cfgPanel.songPanel.paste.doClick();}
			}
			
			/*Undo*/
			if(e.isControlDown()&&applicationHasFocus&&!modalFocus&&e.getKeyCode()==KeyEvent.VK_Z)
			{
				// Ctrl+Alt+Z is a second redo key alongside Ctrl+Y.
				if(e.isAltDown()){cfgPanel.applet.redo();}
				else{cfgPanel.applet.undo();}
			}
			
			/*Redo*/
			if(e.isControlDown()&&applicationHasFocus&&!modalFocus&&e.getKeyCode()==KeyEvent.VK_Y)
			{				
				cfgPanel.applet.redo();
			}
		}

		// Returning false lets every key event, shortcuts included, continue to its normal target.
		return false;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		if(focusLostTimer!=null&&e.getPropertyName().equals("focusOwner"))
		{
			modalFocus=false;

			if(e.getNewValue()==null)
			{
				focusLostTimer.start();
			}
			else
			{
				focusLostTimer.stop();

				Object o=e.getNewValue();

				if(o instanceof Component)
				{
					currentComponent=(Component)o;
					Window w=findWindow(currentComponent);

					if(w instanceof Dialog&&((Dialog)w).isModal())
					{
						modalFocus=true;
					}
				}

				if(!applicationHasFocus)applicationFocusGained();
			}
		}
	}
}
