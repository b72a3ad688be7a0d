/*
 * Displays a small grey label with the character and word counts of a bound property's domain
 * value, optionally compared against a maximum. Binding updates and "value" and "domainValue"
 * property changes all call setValueFromBinding, which recounts the value through the
 * CharacterCounter and rewrites the label; initState performs the first count. When the count
 * exceeds the maximum, the count part is shown in red. dispose delegates to the resource
 * recorder's disposeAll.
 */
package com.drasatia.studio.core.editors.constraint;

import com.drasatia.domain.constraint.CharacterCounter;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

import org.apache.commons.lang.Validate;
import org.jdesktop.swingx.color.ColorUtil;

public final class CharacterCountUI implements UIInitSequence,
                                               Disposable {

	/**
	 * Taken from the current look and feel when the class is loaded.
	 */
	private static final Font LABEL_FONT = UIManager.getFont("Label.font");
	public static final Font FONT = LABEL_FONT.deriveFont(Math.round(LABEL_FONT.getSize2D() * 0.8));

	private final AbstractPropertyBinding mBinding;
	private final ResourceRecorder mResourceRecorder;
	/**
	 * Zero or negative means no limit is shown.
	 */
	private final long mMaxCharacters;
	private final CharacterCounter mCounter;

	private JLabel mLabel;

	public CharacterCountUI(AbstractPropertyBinding pBinding,
	                        ResourceRecorder pResourceRecorder,
	                        long pMaxCharacters,
	                        CharacterCounter pCounter) {
		Validate.notNull(pBinding, "Binding may not be null");
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
		Validate.notNull(pCounter, "CharacterCounter may not be null");

		mBinding = pBinding;
		mResourceRecorder = pResourceRecorder;

		mMaxCharacters = pMaxCharacters;
		mCounter = pCounter;

		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initComponents() {
		ComponentFactory componentFactory = ComponentFactory.getInstance();
		mLabel = componentFactory.createLabelFor(null, "");
	}

	@Override
	public void initListeners() {
		mBinding.addBindingListener(new BindingListener<Object>() {

			@Override
			public void bindingUpdated(BindingEvent<Object> pEvent) {
				setValueFromBinding();
			}

		});

		mBinding.addPropertyChangeListener("value", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				setValueFromBinding();
			}

		});

		mBinding.addPropertyChangeListener("domainValue", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				setValueFromBinding();
			}

		});
	}

	@Override
	public void initLayout() {
		mLabel.setFont(FONT);
		mLabel.setForeground(new Color(153, 153, 153));
	}

	@Override
	public void initState() {
		setValueFromBinding();
	}

	@Override
	public JComponent getRootComponent() {
		return mLabel;
	}

	@Override
	public void dispose() {
		mResourceRecorder.disposeAll();
	}

	private void setValueFromBinding() {
		// While the binding is unbound, the label keeps its previous text.
		if (mBinding.getState() == BindingState.UNBOUND) {
			return;
		}

		Object value = mBinding.getDomainValue();

		long chars = mCounter.getCharacterCount(value);
		long words = mCounter.getWordCount(value);

		// Without a limit, 42 characters and 7 words read "42 (7)"; with a limit of 100 they read
		// "42/100 (7)".
		if (mMaxCharacters <= 0) {
			mLabel.setText(String.format("%s (%s)", chars, words));
		} else {
			if (chars <= mMaxCharacters) {
				mLabel.setText(String.format("%s/%s (%s)", chars, mMaxCharacters, words));
			} else {
				// Over the limit, for example 120 of 100, HTML colours only "120/100" red, while
				// the word count keeps the label's grey.
				mLabel.setText(String.format(
				/* html */"<html><body><font color=\"%s\">%s/%s</font> (%s)</body></html>",
						ColorUtil.toHexString(Color.RED), chars, mMaxCharacters, words));
			}
		}
	}

}
