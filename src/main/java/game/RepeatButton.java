package game;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class RepeatButton extends JButton
{
  private boolean adjusting = false;

  public RepeatButton(Icon icon)
  {
    super(icon);
    setFocusPainted(false);
    addMouseListener(new RepeatListener(this));
  }

  private class RepeatThread extends Thread
  {
    volatile boolean kill = false;
    RepeatButton parent;

    public RepeatThread(RepeatButton p)
    {
      parent = p;
    }

    /**
     * Waits 200 ms, then clicks until kill is set, 33 ms after each click; a click holds the
     * button 68 ms, so that is about 10 clicks a second. A release before the delay ends gives no
     * repeats and no "LAST" event. Clicks and "LAST" run on the event thread, where the listeners
     * change the editor's value and field.
     */
    public void run()
    {
      try
      {
        Thread.sleep(200);
      } // delay before repeating begins
      catch (InterruptedException e)
      {
      }

      while (!kill)
      {
        // Set before the click, so listeners see getValueIsAdjusting() as true during repeats.
        adjusting = true;
        onEventThread(() -> doClick());
        try
        {
          Thread.sleep(33);
        } // repetition delay
        catch (InterruptedException e)
        {
        }
      }

      // Sends one final "LAST" action only if a repeat actually happened.
      if (adjusting)
      {
        adjusting = false;
        onEventThread(() -> fireActionPerformed(new ActionEvent(parent, ActionEvent.ACTION_PERFORMED, "LAST")));
      }
    }

    private void onEventThread(Runnable r)
    {
      try
      {
        SwingUtilities.invokeAndWait(r);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private class RepeatListener extends MouseAdapter
  {
    RepeatThread repeatThread;
    RepeatButton parent;

    public RepeatListener(RepeatButton p)
    {
      parent = p;
    }

    public void mousePressed(MouseEvent e)
    {
      repeatThread = new RepeatThread(parent);
      repeatThread.start();
    }

    public void mouseReleased(MouseEvent e)
    {
      // The thread stops after its current sleep ends.
      repeatThread.kill = true;
      repeatThread = null;
    }
  }

  public boolean getValueIsAdjusting()
  {
    return adjusting;
  }
}
