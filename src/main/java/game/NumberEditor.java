/*
 * Integer input made of a text field beside up and down repeat buttons, with an optional title
 * above. Button clicks and field edits both go through valueChanged. It clamps the value to [min,
 * max], copies it into the field and fires a "VALUE" property change. The discardEvents flag keeps
 * updates made from inside that path from starting it again.
 */
package game;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NumberEditor extends JPanel implements ActionListener, PropertyChangeListener
{
  private int minimum, maximum;
  private int value;
  private IntegerField field;
  private RepeatButton upButton, downButton;
  private boolean discardEvents;
  private PropertyChangeSupport pcs;
  private JLabel label;
  private boolean fireEvents = true;

  public NumberEditor(int min, int max, int currentValue, String title)
  {
    if (title != null)
    {
      label = new JLabel(title);
      label.setFont(Main.smallFont);
    }
    discardEvents = false;
    pcs = new PropertyChangeSupport(this);
    value = currentValue;

    minimum = min;
    maximum = max;

    upButton = new RepeatButton(Main.btnUp);
    upButton.addActionListener(this);
    upButton.setBorder(BorderFactory.createRaisedBevelBorder());

    downButton = new RepeatButton(Main.btnDown);
    downButton.addActionListener(this);
    downButton.setBorder(BorderFactory.createRaisedBevelBorder());

    field = new IntegerField(minimum, maximum, value, (minimum < 0) ? 4 : 3);
    field.addValuePropertyChangeListener(this);

    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    GridBagConstraints c = new GridBagConstraints();

    // The title spans three columns in row 0. The buttons stack in column 0 of rows 1 and 2, and
    // the field takes column 1 across both rows and takes any extra width.
    c.gridwidth = 3;
    if (title != null)
      add(label, c);

    c.gridwidth = 1;

    c.gridy = 1;
    add(upButton, c);

    c.gridy = 2;
    add(downButton, c);

    c.gridx = 1;
    c.gridy = 1;
    c.gridheight = 2;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(field, c);
  }

  public void setFireEvents(boolean f)
  {
    fireEvents = f;
  }

  /**
   * Copied to the children, since each shows its own tooltip while hovered.
   */
  public void setToolTipText(String toolTip)
  {
    super.setToolTipText(toolTip);
    field.setToolTipText(toolTip);
    upButton.setToolTipText(toolTip);
    downButton.setToolTipText(toolTip);

  }

  /**
   * Clamping happens first, so with maximum 10 an up click asking for 11 leaves 10 and fires
   * nothing. If field.setValue notifies back through propertyChange, the flag makes that nested
   * call do nothing. Listeners get the event before value is stored.
   */
  private void valueChanged(int newValue, Object src)
  {
    if (newValue < minimum)
      newValue = minimum;
    if (newValue > maximum)
      newValue = maximum;

    if (newValue != value && !discardEvents)
    {
      discardEvents = true;
      if (src != field)
        field.setValue(newValue, true);
      pcs.firePropertyChange("VALUE", value, newValue);
      value = newValue;
      discardEvents = false;
    }

  }

  /**
   * Unlike valueChanged this does not clamp, and setFireEvents can mute the event.
   * PropertyChangeSupport sends nothing when the old and new values are equal.
   */
  public void setValue(int newValue)
  {
    discardEvents = true;
    field.setValue(newValue, true);
    if (fireEvents)
      pcs.firePropertyChange("VALUE", value, newValue);
    value = newValue;
    discardEvents = false;
  }

  /**
   * True while either button is auto-repeating, so listeners can skip the values in between.
   */
  public boolean getValueIsAdjusting()
  {
    if (upButton.getValueIsAdjusting() || downButton.getValueIsAdjusting())
      return true;
    return false;
  }

  /**
   * Every action from a button moves one step, including the "LAST" action a RepeatButton sends
   * when repeating ends.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object o = e.getSource();
    if (o == upButton)
    {
      valueChanged(value + 1, e.getSource());
    }
    else if (o == downButton)
    {
      valueChanged(value - 1, e.getSource());
    }
  }

  public int getValue()
  {
    return value;
  }

  public void addValuePropertyChangeListener(PropertyChangeListener obj)
  {
    pcs.addPropertyChangeListener(obj);
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    valueChanged(((Integer) e.getNewValue()).intValue(), e.getSource());
  }

  public void setEnabled(boolean en)
  {
    field.setEnabled(en);
    upButton.setEnabled(en);
    downButton.setEnabled(en);
    if (label != null)
      label.setEnabled(en);
  }
}
