package com.drasatia.studio.core.script;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import org.apache.commons.lang.Validate;

public class ScriptAction extends AbstractAction
{
    private EventEmitter mEventEmitter = null;
    
    
	public ScriptAction(EventEmitter pEventEmitter)
	{
		super();
		
		// Make sure the EventEmitter is not null
		Validate.notNull(pEventEmitter);
		mEventEmitter = pEventEmitter;
	}

	/**
	 * Sets the menu item name.
	 * @param pName the menu item name
	 */
	public void setName (String pName)
	{
		putValue (NAME, pName);
	}

	/**
	 * Gets the menu item name.
	 * @return the menu item name
	 */
	public String getName ()
	{
		return (String)getValue (NAME);
	}
	
	/**
	 * Sets the accelerator for this action.
	 * @param pAccelerator
	 */
	public void setAccelerator (String pAccelerator)
	{
	    putValue (ACCELERATOR_KEY, getKeyStroke (pAccelerator));
	}

	/**
	 * "shortcut" becomes the platform menu modifier. A mask of 4 (InputEvent.META_MASK) gives
	 * "meta" and anything else gives "control", so "shortcut S" turns into "meta S" or "control
	 * S".
	 */
	private KeyStroke getKeyStroke (String pKey)
	{
	    String key = pKey;
	    if(key.contains ("shortcut")) 
	    {
	        int k = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	        key = key.replaceAll ("shortcut", k == 4 ? "meta" : "control");
	    }
	
	    // An unparseable string yields null, which clears the accelerator.
	    return KeyStroke.getKeyStroke(key);
	}
	
	@Override
	public void actionPerformed(final ActionEvent event)
	{
	    // Every trigger is forwarded as an "action" event carrying the ActionEvent.
	    mEventEmitter.emit("action", event);
	}
}
