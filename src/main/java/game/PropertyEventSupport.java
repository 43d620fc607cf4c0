package game;

import java.beans.PropertyChangeSupport;

/**
 * The property change support NumberEditor fires its "VALUE" changes through.
 */
public class PropertyEventSupport extends PropertyChangeSupport
{
  private static final long serialVersionUID = 1L;

  public PropertyEventSupport(Object source)
  {
    super(source);
  }
}
