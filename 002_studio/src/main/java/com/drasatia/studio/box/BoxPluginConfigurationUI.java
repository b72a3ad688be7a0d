/*
 * Base for a box's configuration editor that copies values between Swing fields and the box's
 * BoxPluginConfiguration. Subclasses implement syncToConfiguration and syncFromConfiguration; the
 * constructor wires syncFromConfiguration to both the configuration's change events and the box's
 * configuration property, so the editor follows changes made by either path. Nested bindings map
 * one configuration key to a text field, password field or combo box, store through the
 * configuration's validating put, and tint the field while the binding state is not unedited or
 * edited-and-valid. Title and icon default to the provider's name and icon.
 */
package com.drasatia.studio.box;

import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.ChoiceComponentBinding;
import com.drasatia.swing.binding.MultipleChoiceBindingConstraint;
import com.drasatia.swing.binding.TextComponentBinding;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.AbstractBean;

/**
 * The UI to handle a BoxPluginConfiguration.
 * 
 */
public abstract class BoxPluginConfigurationUI<P extends BoxPlugin>
        extends AbstractBean {

    public final static String VALUES_CHANGED = "valuesChanged";

    public final static String VALUES_VALID = "valuesValid";

	protected Icon mIcon;

	protected String mTitle;

	protected final P mBox;

	/**
	 * Constructor for BoxPluginConfigurationUI.
	 * 
	 * @param pBox
	 *            the BoxPlugin.
	 */
	protected BoxPluginConfigurationUI(P pBox) {
		Validate.notNull(pBox, "BoxPlugin may not be null");
		this.mBox = pBox;

		// One AbstractBoxPlugin.setConfiguration call can reach syncFromConfiguration more than
		// once: through the change events fired by the configuration's clear and putAll, then
		// through the box's configuration property event.
		pBox.getConfiguration().addConfigurationChangeListener(
				new BoxPluginConfiguration.ConfigurationChangeListener() {
					public void configChanged(BoxPluginConfiguration.ConfigurationChangedEvent pEvent) {
						syncFromConfiguration();
					}
				});

		pBox.addPropertyChangeListener(BoxPlugin.PROPERTY_CONFIGURATION, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                syncFromConfiguration();
            }
        });

		// setTitle and setIcon fall back to these same provider values when given null.
		mTitle = pBox.getProvider().getPluginName();
		mIcon = pBox.getProvider().getPluginIcon();

	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String pTitle) {
		// The old title is read before the assignment inside the call, so listeners get the
		// previous title and the new one; the name is shared with BoxPluginUI so listeners can use
		// one constant.
		firePropertyChange(BoxPluginUI.PROPERTY_TITLE, mTitle,
				mTitle = pTitle == null ? mBox.getProvider().getPluginName()
						: pTitle);
	}

	public Icon getIcon() {
		return mIcon;
	}

	/**
	 * Allows plug-ins to dynamically change icon. Falls back to the
	 * provider's icon when null is given.
	 */
	public void setIcon(Icon pIcon) {
		// Same pattern as setTitle: the previous icon is passed first, then the new icon or the
		// provider's icon when pIcon is null.
		firePropertyChange(BoxPluginUI.PROPERTY_ICON, mIcon, mIcon = pIcon == null ? mBox
				.getProvider().getPluginIcon()
				: pIcon);
	}

	/**
	 * Gets the root component of the box.
	 * 
	 * @return the root component or null if there isn't a component bound to the
	 *         dialog.
	 */

	public JComponent getRootComponent() {
		// Null means this editor has no component of its own unless a subclass overrides it.
		return null;
	}

	public abstract void syncToConfiguration();

	/**
	 * Called from both listeners registered in the constructor, so it runs on every configuration
	 * change event and on each box configuration property event.
	 */
	public abstract void syncFromConfiguration();

    /**
     * Determines if values have changed
     * 
     * @return true if the values in the box configuration UI has changed, false
     *         otherwise
     */
    public abstract boolean isValuesChanged();

    /**
     * Determines if values in the box configuration are valid
     * 
     * @return true if the values are valid, false otherwise
     */
    public abstract boolean isValuesValid();

	/**
	 * A Binding class that stores and reads a Map<String,String> to/from
	 * BoxPluginConfiguration using the property name.
	 * 
	 */
	protected static class TextComponentMappedStringBinding
			extends
			TextComponentBinding<BoxPluginConfiguration,JTextField> {

		public TextComponentMappedStringBinding(String pProperty,
				JTextField pTextField) {
			super(pProperty, pTextField);

			addBindingListener(new BindingListener<BoxPluginConfiguration>() {
				public void bindingUpdated(
						BindingEvent<BoxPluginConfiguration> pEvent) {
					// Any state other than unedited or edited-and-valid paints the field light red
					// (255, 240, 240); those two restore the look-and-feel TextField.background.
					if (pEvent.getNewState() != BindingState.BOUND_UNEDITED
							&& pEvent.getNewState() != BindingState.BOUND_EDITED_VALID) {
						((JTextField) getTextComponent())
								.setBackground(new Color(255, 240, 240));
					} else {
						((JTextField) getTextComponent())
								.setBackground(UIManager
										.getColor("TextField.background")); //$NON-NLS-1$
					}
				}
			});

		}

		protected void readImpl(BoxPluginConfiguration pBean) throws Exception {
			// The stored value must be a String for the cast; a missing key shows as an empty
			// field.
			String value = (String) pBean.get(getProperty());
			((JTextField) getTextComponent())
					.setText((value == null) ? "" : value); //$NON-NLS-1$
		}

		protected void writeImpl(BoxPluginConfiguration pBean) throws Exception {
			// put validates the text first, so an invalid entry throws IllegalArgumentException
			// and leaves the configuration unchanged.
			pBean.put(getProperty(), ((JTextField) getTextComponent())
					.getText());
		}
	}

	/**
	 * A Binding to a JTextField used for urls. Will do extra checking to see
	 * if the input is valid.
	 * 
	 * 
	 */
	protected static class TextComponentMappedURLBinding
			extends TextComponentMappedStringBinding {

		public TextComponentMappedURLBinding(String pProperty,
				JTextField pTextField) {
			super(pProperty, pTextField);
		}

		@Override
		protected void readImpl(BoxPluginConfiguration pBean) throws Exception {
			String value = (String) pBean.get(getProperty());
			((JTextField) getTextComponent())
					.setText((value == null) ? "" : value); //$NON-NLS-1$
		}

		@Override
		protected void writeImpl(BoxPluginConfiguration pBean) throws Exception {
			pBean.put(getProperty(), ((JTextField) getTextComponent())
					.getText());
		}

		protected boolean isValid() {

			// Asks the configuration whether the current text would be accepted for this key,
			// without storing it.
			String url = ((JTextField) getTextComponent())
					.getText();
			return ((BoxPluginConfiguration) getBean())
					.validate(getProperty(), url);
		}
	}

	protected static class PasswordFieldMappedStringBinding
			extends
			TextComponentMappedStringBinding {

		public PasswordFieldMappedStringBinding(String pProperty,
				JPasswordField pTextField) {
			super(pProperty, pTextField);
		}

		@Override
		protected void writeImpl(BoxPluginConfiguration pBean) throws Exception {
			// The char array from getPassword becomes a String, the type the inherited readImpl
			// casts back to.
			pBean.put(
					getProperty(),
					new String(
							((JPasswordField) getTextComponent())
									.getPassword()));
		}
	}
	
	protected static class ChoiceComponentMappedStringBinding
			extends
			ChoiceComponentBinding<BoxPluginConfiguration,JComboBox> {

		public ChoiceComponentMappedStringBinding(String pProperty,
				JComboBox pJComboBox,
				MultipleChoiceBindingConstraint pBindingConstraint) {

			super(pProperty, pJComboBox, pBindingConstraint);

			addBindingListener(new BindingListener<BoxPluginConfiguration>() {
				public void bindingUpdated(BindingEvent<BoxPluginConfiguration> pEvent) {
					if (pEvent.getNewState() != BindingState.BOUND_UNEDITED
							&& pEvent.getNewState() != BindingState.BOUND_EDITED_VALID) 
					{
						// Same tinting rule as the text binding, applied to the combo box
						// background.
						getChoiceComponent().setBackground(new Color(255, 240, 240));
					} 
					else
					{
						getChoiceComponent().setBackground(UIManager.getColor("TextField.background")); //$NON-NLS-1$
					}
				}
			});

		}

		protected void readImpl(BoxPluginConfiguration pBean) throws Exception {
			String value = (String) pBean.get(getProperty());
			// A missing key selects the empty string; stored values must be Strings for the cast.
			getChoiceComponent().setSelectedItem( (value == null) ? "" : value ); //$NON-NLS-1$
		}

		protected void writeImpl(BoxPluginConfiguration pBean) throws Exception {
			// The selected item is cast to String, so an item of another type throws
			// ClassCastException, and the validating put throws IllegalArgumentException for an
			// invalid one.
			pBean.put(getProperty(), (String)getChoiceComponent().getSelectedItem());
		}
	}
}
