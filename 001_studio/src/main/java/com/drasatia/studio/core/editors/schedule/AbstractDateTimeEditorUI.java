/*
 * Edits a Joda partial value (type T) in a formatted text field, with each subclass turning a
 * parsed DateTime into T through toPartial. Input text is parsed by trying each parse formatter in
 * turn; blank text means null, and values are printed with the display formatter. A null value
 * shows the format hint while the field is unfocused and empty text while it has focus. The bean
 * property "value" and the field's own "value" are kept in step in both directions, with
 * mIgnoreEvent stopping each update from echoing back. setComponentState recolours the field after
 * each change of value, validity, focus or enabled flag. initModels must run before
 * initComponents, because the formatter factory wraps mAbstractFormatter.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.UIInitSequence;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.Document;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.beans.AbstractBean;
import org.joda.time.DateTime;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormatter;

/**
 * Not thread safe
 */
public abstract class AbstractDateTimeEditorUI<T extends ReadablePartial>
	extends AbstractBean
	implements UIInitSequence, Disposable {

	/**
	 * Bean property names fired by setValue and setEnabled.
	 */
	public static final String VALUE_PROPERTY = "value";
	public static final String ENABLED_PROPERTY = "enabled";
	
	/**
	 * Background used while the typed text does not parse.
	 */
	private static final Color ERROR_BACKGROUND = new Color(255, 192, 192);
	
	private final ResourceRecorder mResourceRecorder;
	private final DateTimeFormatter mDisplayFormatter;
	/**
	 * Tried in list order; the first formatter that parses the text wins.
	 */
	private final List<DateTimeFormatter> mParseFormatters;
	/**
	 * Shown instead of empty text when the value is null and the field is unfocused.
	 */
	private final String mFormatHint;
	
	protected JFormattedTextField mTextField;
	private JFormattedTextField.AbstractFormatter mAbstractFormatter;
	private T mValue;
	private boolean mEnabled = true;
	/**
	 * Re-entry guard shared by the two value-sync listeners, so each direction runs once per
	 * change.
	 */
	private boolean mIgnoreEvent;
	
	protected AbstractDateTimeEditorUI(
		final ResourceRecorder pResourceRecorder,
		final DateTimeFormatter pDisplayFormatter,
		final List<DateTimeFormatter> pParseFormatters,
		final String pFormatHint) {
		
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
		Validate.notNull(pDisplayFormatter, "DisplayFormatter may not be null");
		Validate.notNull(pParseFormatters, "ParseFormatters may not be null");
		Validate.notNull(pFormatHint, "FormatHint may not be null");
		
		mResourceRecorder = pResourceRecorder;
		mDisplayFormatter = pDisplayFormatter;
		mParseFormatters = pParseFormatters;
		mFormatHint = pFormatHint;
	}
	
	@Override
	public void initModels() {

		mAbstractFormatter = new ReadablePartialFormatter();
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initComponents() {

		final DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(
				mAbstractFormatter);
		
        mTextField = ComponentFactory.getInstance().createFormattedTextField();
        mTextField.setFormatterFactory(formatterFactory);
	}
	
	@Override
	public void initListeners() {

		// A value committed by the field is copied into the bean. setValue then fires
		// VALUE_PROPERTY, but that listener sees the guard set and does not push the value back.
		mTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
			

			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {

				if (mIgnoreEvent == false) {
					mIgnoreEvent = true;
					try {
						
						// The cast is unchecked; the field's value comes from stringToValue and so
						// is either null or a T.
						final T value = (T) mTextField.getValue();
						setValue(value);
						setComponentState();
					} finally {
						mIgnoreEvent = false;
					}
				}
			}
		});
		
		// A bean value set from outside is pushed into the field, which reformats the text through
		// valueToString; the field's resulting "value" event is ignored because of the guard.
		addPropertyChangeListener(VALUE_PROPERTY, new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {

				if (mIgnoreEvent == false) {
					mIgnoreEvent = true;
					try {
						
						final T value = getValue();
						mTextField.setValue(value);
						setComponentState();
					} finally {
						mIgnoreEvent = false;
					}
				}
			}
		});
		
		// Focus changes recolour the field, because the grey text for a null value applies only
		// while the field is unfocused.
		mTextField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(final FocusEvent pE) {

				setComponentState();				
			}
			
			@Override
			public void focusGained(FocusEvent pE) {
				
				setComponentState();
			}
		});
		
		// Re-setting the field's current value rewrites its text through valueToString, so it
		// shows the display format of that value.
		mTextField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent pEvent) {

				mTextField.setValue(mTextField.getValue());
			}
		});
		
		// The formatter's document listener updates editValid on every keystroke, so the error
		// background follows the text as it is typed.
		mTextField.addPropertyChangeListener("editValid", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				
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
		
		setComponentState();
	}
	
	@Override
	public JComponent getRootComponent() {

		return mTextField;
	}

	@Override
	public void dispose() {
		
		mResourceRecorder.disposeAll();
	}

	public final T getValue() {

		return mValue;
	}
	
	public final void setValue(final T pValue) {
		
		final ReadablePartial old = mValue;
		mValue = pValue;
		firePropertyChange(VALUE_PROPERTY, old, pValue);
	}
	
	public boolean isEnabled() {

		return mEnabled;
	}
	
	public void setEnabled(final boolean pEnabled) {
		
		final Boolean old = mEnabled;
		mEnabled = pEnabled;
		firePropertyChange(ENABLED_PROPERTY, old, pEnabled);
	}
	
	/**
	 * A parse failure is swallowed, and the value stays as it was. Re-setting that value then
	 * replaces the text, so for example unparseable input "abc" reverts to the formatted old value
	 * or to the hint.
	 */
	public void commitEdit() {

		try {
			mTextField.commitEdit();
		} catch(ParseException ignore) {
		}
		
		// to update value that is displayed
		mTextField.setValue(mTextField.getValue());
	}
	
	/**
	 * Text is grey when the value is null and the field is unfocused; the background is the error
	 * colour while the text is invalid; and the field's enabled flag follows this bean.
	 */
	private void setComponentState() {
		
		if (getValue() == null && mTextField.hasFocus() == false) {
			mTextField.setForeground(Color.LIGHT_GRAY);
		} else {
			mTextField.setForeground(UIManager.getColor("TextField.foreground"));
		}
		
		if (mTextField.isEditValid()) {
			mTextField.setBackground(UIManager.getColor("TextField.background"));
		} else {
			mTextField.setBackground(ERROR_BACKGROUND);
		}
		
		mTextField.setEnabled(isEnabled());
	}
	
	/**
	 * Any IllegalArgumentException thrown here is caught in stringToValue, which then moves on to
	 * the next parse formatter.
	 */
	protected abstract T toPartial(final DateTime pDateTime);
	
	private class ReadablePartialFormatter extends JFormattedTextField.AbstractFormatter {

		private final DocumentListener mDocumentListener;
		
		public ReadablePartialFormatter() {
			
			// Trial-parses the text after each edit and sets editValid accordingly, without
			// committing a value.
			mDocumentListener = new DocumentAdapter() {

				@Override
				protected void editHappened(final DocumentEvent pDocumentEvent) {

					final JFormattedTextField formatter = getFormattedTextField();
					if (formatter == null) {
						return;
					}
					
					final String text = formatter.getText();
					try {
						stringToValue(text);
						setEditValid(true);
					} catch (ParseException exception) {
						setEditValid(false);
					}
				}
			};
		}
		
		/**
		 * The document listener is attached on install and removed on uninstall, so it only
		 * validates text while the formatter is installed.
		 */
		@Override
		public void install(final JFormattedTextField pTextField) {

			super.install(pTextField);
			
			final JFormattedTextField formatter = getFormattedTextField();
			if (formatter != null) {
			
				final Document document = formatter.getDocument();
				if (document != null) {
					document.addDocumentListener(mDocumentListener);
				}
			}
		}
		
		@Override
		public void uninstall() {

			final JFormattedTextField formatter = getFormattedTextField();
			if (formatter != null) {
				
				final Document document = formatter.getDocument();
				if (document != null) {
					document.removeDocumentListener(mDocumentListener);
				}
			}
			
			super.uninstall();
		}
		
		@Override
		public Object stringToValue(final String pText) throws ParseException {

			// Empty or whitespace-only text parses to null, so clearing the field clears the value
			// and counts as valid.
			if (StringUtils.isBlank(pText)) {
				return null;
			}
			
			final String dateText = pText.trim();
			// For example, if the first formatter throws IllegalArgumentException and the second
			// parses the text, the second result is used; if all fail, the ParseException below is
			// thrown.
			for (final DateTimeFormatter formatter : mParseFormatters) {
				try {
					final DateTime dateTime = formatter.parseDateTime(dateText);
					final T value = toPartial(dateTime);
					return value;
				} catch (IllegalArgumentException ignore) {
					// try the next
				}
			}
			
			throw new ParseException("Not supported format for " + pText, 0);
		}
		
		@Override
		public String valueToString(final Object pValue) throws ParseException {

			if (pValue == null) {
				// Before the field exists the hint is returned; afterwards, a focused field shows
				// empty text so the user can type without deleting the hint.
				return (mTextField == null) ? mFormatHint :
					mTextField.hasFocus() ? "" : mFormatHint;
			}
			
			// A non-null value that is not a ReadablePartial throws ClassCastException.
			final ReadablePartial partial = (ReadablePartial) pValue;
			return mDisplayFormatter.print(partial);
		}
	}
}
