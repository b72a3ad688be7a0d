package com.drasatia.studio.box;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.AbstractBean;
import org.jdesktop.application.Application;

/**
 * The UI to handle a BoxPlugin.
 * 
 */
public abstract class BoxPluginUI<P extends BoxPlugin> extends AbstractBean {

    public final static String PROPERTY_TITLE = "title";

    public final static String PROPERTY_ICON = "icon";

	protected final P mBox;

	protected final ActionMap mActionMap;

	protected Icon mIcon;

	protected String mTitle;

	/**
	 * Constructor for BoxPluginUI.
	 * 
	 * @param pBox
	 *            the BoxPlugin.
	 */
	protected BoxPluginUI(P pBox) {
		Validate.notNull(pBox, "BoxPlugin may not be null");
		this.mBox = pBox;
		// Action map built by the application context for this object's actions.
		mActionMap = Application.getInstance().getContext().getActionMap(this);

		mIcon = pBox.getProvider().getPluginIcon();
		mTitle = pBox.getProvider().getPluginName();

		// Only whole-configuration replacement triggers a sync here; single-entry changes do not.
		pBox.addPropertyChangeListener(BoxPlugin.PROPERTY_CONFIGURATION, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                syncFromConfiguration();
            }
        });
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String pTitle) {
		firePropertyChange(PROPERTY_TITLE, mTitle,
				mTitle = pTitle == null ? mBox.getProvider().getPluginName()
						: pTitle);
	}

	public Icon getIcon() {
		return mIcon;
	}

	/**
	 * Allows plug-ins to dynamically change icon. Fires a property change.
	 * Falls back to the provider's icon when null is given.
	 */
	public void setIcon(Icon pIcon) {
		firePropertyChange(PROPERTY_ICON, mIcon,
				mIcon = pIcon == null ? mBox.getProvider().getPluginIcon()
						: pIcon);
	}

	/**
	 * Gets the root component of the box.
	 * 
     * @return the root component for the plugin
	 */
	public abstract JComponent getRootComponent();

	public ActionMap getAvaliableActions() {
		return mActionMap;
	}

	/**
	 * To be implemented in plug-ins to keep the outlook in sync with the
	 * configuration.
	 */
	protected void syncFromConfiguration() {

	}

	/**
	 * Refreshes the data presented in the dialog. Only boxes that support auto
	 * refresh are expected to implement this method.
	 */
	public void refresh() {

	    // The default always throws. The message says whether the box claims auto-refresh, so
	    // boxes that support it must override this method.
	    if (mBox.isAutoRefreshSupported()) {
	        throw new UnsupportedOperationException("Plug-in doesn't implement refresh method");
	    } else {
	        throw new UnsupportedOperationException("Plug-in doesn't support auto-refresh");
	    }
	}
}
