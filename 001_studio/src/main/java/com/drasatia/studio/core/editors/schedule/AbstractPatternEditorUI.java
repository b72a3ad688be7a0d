/*
 * Base for editors of a Recurrence value, holding the value and an enabled flag as bound bean
 * properties. Subclasses read their controls in updateValueFromUI and fill them in setValueToUI.
 * When a control changes, a subclass calls setValueFromUI, which starts from a fresh Recurrence,
 * applies the controls to it and stores the result. Each value change runs setValueToUI and
 * setComponentState through a listener. mIgnoreEvents makes setValueToUI skip changes made by
 * setValueFromUI itself, and makes setValueFromUI skip changes fired while controls are being
 * filled.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.UIInitSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beans.AbstractBean;

abstract class AbstractPatternEditorUI extends AbstractBean
	implements UIInitSequence, Disposable {

	public static final String VALUE_PROPERTY = "value";
	public static final String ENABLED_PROPERTY = "enabled";
	
	protected final ResourceRecorder mResourceRecorder;
	protected final ResourceMap mResourceMap;
	
	private Recurrence mValue;
	private boolean mEnabled = true;
	private boolean mIgnoreEvents = false;
	
	public AbstractPatternEditorUI(final ResourceRecorder pResourceRecorder) {
		
		// Fetched before the null check, so constructing this class needs a running Application
		// instance.
		mResourceMap = Application.getInstance().getContext().getResourceMap();
		
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
		mResourceRecorder = pResourceRecorder;
	}

	@Override
	public void initModels() {
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initComponents() {
	}

	@Override
	public void initListeners() {
		
		// setComponentState still runs even when setValueToUI is skipped by the guard.
		addPropertyChangeListener(VALUE_PROPERTY, new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {

				setValueToUI();
				setComponentState();
			}
		});
		
		addPropertyChangeListener(ENABLED_PROPERTY, new PropertyChangeListener() {
			
			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {

				setComponentState();				
			}
		});
	}

	@Override
	public void initLayout() {
	}

	@Override
	public void initState() {
	}
	
	@Override
	public void dispose() {
		
		mResourceRecorder.disposeAll();
	}

	public final Recurrence getValue() {

		return mValue;
	}
	
	public final void setValue(final Recurrence pValue) {
		
		final Recurrence old = mValue;
		mValue = pValue;
		firePropertyChange(VALUE_PROPERTY, old, pValue);
	}

	protected final void setValueFromUI() {
		
		// updateValueFromUI gets a new Recurrence, created by createRecurrence or built from the
		// current value, never the object currently held as the old value.
		Recurrence recurrence = getValue();
		if (recurrence == null) {
			recurrence = createRecurrence();
		} else {
			recurrence = new Recurrence(recurrence);
		}
		
		// A control event fired while setValueToUI is filling the controls is dropped here, so
		// loading a value cannot feed back into setValue.
		if (mIgnoreEvents == false) {
			mIgnoreEvents = true;
			try {
				recurrence = updateValueFromUI(recurrence);
				setValue(recurrence);
			} finally {
				mIgnoreEvents = false;
			}
		}
	}
	
	protected final void setValueToUI() {
		
		if (mIgnoreEvents == false) {
			mIgnoreEvents = true;
			try {
				final Recurrence recurrence = getValue();
				setValueToUI(recurrence);
			} finally {
				mIgnoreEvents = false;
			}
		}
	}
	
	protected abstract Recurrence createRecurrence();

	protected abstract Recurrence updateValueFromUI(
		final Recurrence pRecurrence);
	
	protected abstract void setValueToUI(final Recurrence pRecurrence);
	
	/**
	 * Hook with no default behaviour; it runs after every value or enabled change.
	 */
	protected void setComponentState() {
	}
	
	public final boolean isEnabled() {

		return mEnabled;
	}
	
	public final void setEnabled(final boolean pEnabled) {
		
		final Boolean old = mEnabled;
		mEnabled = pEnabled;
		firePropertyChange(ENABLED_PROPERTY, old, pEnabled);
	}
}
