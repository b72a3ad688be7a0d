package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.swing.DelegatingAction;
import com.realobjects.edf.XMLAction;

/**
 * An action redirecting the action event to one or more observing objects.
 */
class XHTMLDelegatingAction extends DelegatingAction {

  private static final String TOGGLE_ACTION_PROPERTY = "toggle";

  /**
   * Creates a new action. The provider of actions need to listen for events
   * triggerd by the actions.
   *
   * @param pActionKey the key used as the action command (may not be empty).
   * @param pToggle      true if the action is to be treated as a toggle action.
   */
  public XHTMLDelegatingAction(final String pActionKey, final boolean pToggle) {
    // The command id always carries the XHTMLButtonBar class name, even for subclasses, e.g.
    // "com.drasatia.studio.core.editors.xhtml.XHTMLButtonBar.bold".
    super(XHTMLButtonBar.class.getName() + "." + pActionKey, pActionKey, null);
    setToggle(pToggle);
  }

  @Override
  protected void syncProperties(final String... pKeys) {
    super.syncProperties(pKeys);

    /*
     * Make sure the "SwingSelectedKey" value is always present.
     */
    XMLAction delegate = (XMLAction) getDelegate();
    // With no delegate the value is false rather than absent. Any delegate must be an XMLAction,
    // or this cast fails.
    putValue(SELECTED_KEY, (delegate != null) && delegate.getSelectedState());
  }

  /**
   * Checks if the action represents a toggle action.
   *
   * @return true if it does.
   */
  public boolean isToggle() {

    // A missing value reads as false.
    return Boolean.TRUE.equals(getValue(TOGGLE_ACTION_PROPERTY));
  }

  /**
   * Sets whether or not this action is a toggle action.
   *
   * @param pToggle      true if this action is a toggle action.
   */
  public void setToggle(final boolean pToggle) {
    putValue(TOGGLE_ACTION_PROPERTY, pToggle);
  }

}
