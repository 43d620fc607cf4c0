package game;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;

/**
 * A text field for whole numbers. A number typed in (Enter or leaving the field) is clamped to
 * minimum..maximum and fires "VALUE"; text that is not a number puts the last value back.
 */
public class IntegerField extends JTextField implements ActionListener
{
  private static final long serialVersionUID = 1L;
  private int minimum, maximum;
  private int value;

  public IntegerField(int min, int max, int currentValue, int columns)
  {
    super(Integer.toString(currentValue), columns);
    minimum = min;
    maximum = max;
    value = currentValue;
    addActionListener(this);
    addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent e)
      {
        actionPerformed(null);
      }
    });
  }

  public void setValue(int newValue, boolean fireEvents)
  {
    int oldValue = value;
    value = newValue;
    setText(Integer.toString(newValue));
    if (fireEvents)
      firePropertyChange("VALUE", oldValue, newValue);
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      setValue(Math.max(minimum, Math.min(Integer.parseInt(getText().trim()), maximum)), true);
    }
    catch (NumberFormatException nfe)
    {
      setText(Integer.toString(value));
    }
  }

  public void addValuePropertyChangeListener(PropertyChangeListener listener)
  {
    addPropertyChangeListener("VALUE", listener);
  }
}
