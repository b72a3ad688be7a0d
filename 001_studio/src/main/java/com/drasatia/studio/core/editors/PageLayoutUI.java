/*
 * Edits a single-selection property through a combo box whose items are key/label entries built
 * from the descriptor's enumeration options, each drawn with an optional icon taken from the
 * option's interface-hints module. The constructor captures the binding and builds the unspecified
 * entry first, because initModels and every later selection map values through toEntry. Selections
 * reach the binding through updateBinding, and changes to the binding's "value" property come back
 * through setValueFromBinding. Both directions share the mIgnoreEvent flag, so the UI's own writes
 * to the binding are not echoed back into the combo box.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map.Entry;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class PageLayoutUI implements UIInitSequence {

    /** Namespace of the interface hints */
    private static final URI URI_INTERFACE_HINTS = URI
            .create("http://xmlns.drasatia.com/2008/interface-hints");

    private final ResourceMap mResourceMap;

    private JPanel mRootPanel;

    private JLabel mTextLabel;

    private JLabel mDropDownLabel;

    private JComboBox mComboBox;

    /**
     * Entry shown for a null value, keyed by null and labelled with a localized message; it is
     * itself null when the descriptor has a usable default label, so toEntry(null) then yields
     * null too.
     */
    private final SimpleEntry<Object, String> mUnspecifiedEntry;

    private final AbstractPropertyBinding mBinding;

    /**
     * One entry per option, with the option value as key and its label as entry value, which the
     * renderer displays.
     */
    private ArrayListComboBoxModel<Entry<Object, String>> mModel;

    /**
     * True while this UI itself writes to the binding or the combo model, so the binding listener
     * skips the resulting event instead of reloading the value.
     */
    private boolean mIgnoreEvent;

    /**
     * Constructs this UI with the given property binding.
     * 
     * @param pBinding
     *            the property binding.
     */
    public PageLayoutUI(AbstractPropertyBinding pBinding) {
        super();

        mResourceMap = Application.getInstance().getContext().getResourceMap();

        // Must be assigned before createUnspecifiedEntry, which reads the property descriptor
        // through the binding.
        mBinding = pBinding;

        mUnspecifiedEntry = createUnspecifiedEntry();

        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
        mModel = new ArrayListComboBoxModel<Entry<Object, String>>();

        // Each option goes through toEntry; a null option maps to the unspecified entry, and is
        // dropped here when that entry is null.
        for (Object option : getPropertyDescriptor().getOptions()) {
            Entry<Object, String> processedOption = toEntry(option);
            // Skip options that could not be converted to an entry
            if (processedOption != null) {
                mModel.add(processedOption);
            }
        }
    }

    /**
     * @return the property descriptor holding the possible values.
     */
    @SuppressWarnings("rawtypes")
    public SingleSelectionPropertyDescriptor getPropertyDescriptor() {
        // The cast throws ClassCastException if the binding carries any other descriptor type, so
        // this UI only fits single-selection properties.
        return (SingleSelectionPropertyDescriptor) mBinding
                .getPropertyDescriptor();
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        // Paints only a background fill when opaque, in place of the default panel painting; child
        // components are still painted afterwards by the panel's normal child painting.
        mRootPanel = new JPanel() {

            @Override
            protected void paintComponent(Graphics pGraphics) {
                if (isOpaque()) {
                    pGraphics.setColor(getBackground());
                    pGraphics.fillRect(0, 0, getWidth(), getHeight());
                }
            }
        };

        mTextLabel = new JLabel();
        // Resource keys are built from the runtime class name, giving
        // "com.drasatia.studio.core.editors.PageLayoutUI.dialog.text" for this class.
        mTextLabel.setText(mResourceMap.getString(
                getClass().getName() + ".dialog.text", new Object[] {}));

        mDropDownLabel = new JLabel();
        mDropDownLabel.setText(mResourceMap.getString(getClass().getName()
                + ".dialog.dropdown.label.text", new Object[] {}));

        // mModel must already exist here, so initModels has to run before this method.
        mComboBox = new JComboBox(mModel);

        // The combo box's default renderer is kept and fed only a display string, so standard look
        // and selection colors stay while text and icon are decided here.
        final ListCellRenderer piggyBackRenderer = mComboBox.getRenderer();
        mComboBox.setRenderer(new ListCellRenderer() {

            @SuppressWarnings("rawtypes")
            @Override
            public Component getListCellRendererComponent(JList pList,
                    Object pValue, int pIndex, boolean pSelected,
                    boolean pFocused) {
                String text;

                // Entries show their value part, the label set by toEntry; any other value,
                // including null when nothing is selected, is bracketed, so null appears as
                // "[null]".
                if (pValue instanceof Entry) {
                    text = String.valueOf(((Entry) pValue).getValue());
                } else {
                    // NOTE: special treatment for the reset entry
                    text = "[" + String.valueOf(pValue) + "]";
                }

                JLabel renderer = (JLabel) piggyBackRenderer
                        .getListCellRendererComponent(pList, text, pIndex,
                                pSelected, pFocused);

                // Swing passes index -1 when painting the closed combo box's display area, so the
                // selected index is used instead; it stays -1 when nothing is selected.
                int index = pIndex >= 0 ? pIndex : mComboBox.getSelectedIndex();

                // Don't know if returning null is a problem, but just in case
                // better to handle it
                if (index >= 0) {
                    // The icon comes from the descriptor option at the same position as the
                    // rendered row.
                    List<EnumerationOption> list = getPropertyDescriptor()
                            .getOptions();
                    EnumerationOption option = list.get(index);

                    Icon icon = getIconForOption(option);
                    renderer.setIcon(icon);
                } else {
                    renderer.setIcon(null);
                }

                return renderer;
            }
        });
    }

    @Override
    public void initListeners() {
        // Re-syncs the combo box whenever the binding's "value" property changes; events raised
        // while mIgnoreEvent is set are skipped.
        PropertyChangeListener listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                if (!mIgnoreEvent) {
                    setValueFromBinding();
                }
            }
        };

        mBinding.addPropertyChangeListener("value", listener);
    }

    /**
     * Writes the combo selection to the binding. A null key, from the unspecified entry or no
     * selection, writes the descriptor default, or null when there is none, then reselects the
     * matching entry so the combo shows what the binding now holds.
     */
    public void updateBinding() {
        mIgnoreEvent = true;

        Entry<?, ?> item = (Entry<?, ?>) mComboBox.getSelectedItem();
        Object value = item != null ? item.getKey() : null;

        // The same value is already bound, so nothing is written; the flag must be cleared here
        // because the method returns early.
        if ((value != null) && value.equals(mBinding.getValue())) {
            mIgnoreEvent = false;
            return;
        }

        if (value == null) {
            Object defaultValue = getPropertyDescriptor().getDefaultValue();

            if (defaultValue != null) {
                mBinding.setValue(defaultValue);
                // toEntry maps the default value to the entry of the option whose value equals it,
                // so the combo shows that option's label.
                mModel.setSelectedItem(toEntry(defaultValue));
            } else {
                mBinding.setValue(null);
                mModel.setSelectedItem(toEntry(value));
            }

        } else {
            mBinding.setValue(value);
            // SimpleEntry compares by key and value, so the freshly built entry equals the
            // matching item already in the model.
            mModel.setSelectedItem(toEntry(value));
        }

        mIgnoreEvent = false;
    }

    @Override
    public void initLayout() {
        // Gaps are given in dialog units, 3 horizontally and 4 vertically, and converted to pixels
        // using the panel's font.
        int H_GAP = Sizes.dluX(3).getPixelSize(mRootPanel);
        int V_GAP = Sizes.dluY(4).getPixelSize(mRootPanel);
        mRootPanel.setLayout(new BorderLayout(H_GAP, V_GAP));

        // The text label spans the top; the dropdown label sits to the left of the combo box,
        // which takes the remaining width.
        mRootPanel.add(mTextLabel, BorderLayout.NORTH);

        mRootPanel.add(mDropDownLabel, BorderLayout.WEST);
        mRootPanel.add(mComboBox, BorderLayout.CENTER);
    }

    @Override
    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /**
     * Allows access to the property binding associated with this UI.
     * 
     * @return the property binding.
     */
    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    /**
     * Resets this UI.
     */
    public void reset() {
        // Discards the current selection by reloading it from the binding.
        setValueFromBinding();
    }

    /**
     * Enables or disables this UI.
     * 
     * @param pEnabled
     *            boolean flag for enabling or disabling this panel.
     */
    public void setEnabled(boolean pEnabled) {
        // Only the combo box is toggled; the labels keep their state.
        mComboBox.setEnabled(pEnabled);
    }

    /**
     * An entry to be used when the value of the property is unspecified. It
     * is only created when the descriptor provides no default value.
     * 
     * @return an entry holding a localized message to inform the value of the
     *         property is unspecified, or null if a default value exists.
     */
    private SimpleEntry<Object, String> createUnspecifiedEntry() {
        ResourceMap resourceMap = Application.getInstance().getContext()
                .getResourceMap();
        String unspecifiedEntryLabel = resourceMap
                .getString(
                        "com.drasatia.studio.core.editors.ContentPropertyEditorFactory.SingleSelectionPropertyEditorUI.unspecified.noDefaultValue",
                        new Object[] {});

        // The default value is replaced by the label of the option whose value equals it, and
        // stays the raw default if none matches. An entry is therefore built only when there is no
        // default value, or when the matching option's label is null.
        SingleSelectionPropertyDescriptor<?> propertyDescriptor = getPropertyDescriptor();
        Object defaultLabel = propertyDescriptor.getDefaultValue();

        for (Object o : propertyDescriptor.getOptions()) {
            EnumerationOption option = (EnumerationOption) o;

            if ((option != null) && (option.getValue() != null)
                    && option.getValue().equals(defaultLabel)) {
                defaultLabel = option.getLabel();
                break;
            }
        }

        if ((defaultLabel != null)) {
            return null;
        }

        return new SimpleEntry<Object, String>(null, unspecifiedEntryLabel);
    }

    @SuppressWarnings("unchecked")
    private Entry<Object, String> toEntry(Object pValue) {
        // Null maps to the unspecified entry, which may itself be null.
        if (pValue == null) {
            return mUnspecifiedEntry;
        }

        // An entry passed in becomes the key of a new entry whose label is the original entry's
        // value as text.
        if (pValue instanceof Entry) {
            Entry<Object, Object> entry = (Entry<Object, Object>) pValue;

            return new SimpleEntry<Object, String>(entry,
                    String.valueOf(entry.getValue()));
        }

        if (pValue instanceof EnumerationOption) {
            EnumerationOption enumOption = (EnumerationOption) pValue;

            return new SimpleEntry<Object, String>(enumOption.getValue(),
                    enumOption.getLabel());
        }

        // Plain values are matched against the options by value and get that option's label; with
        // no match the value becomes its own label through String.valueOf.
        for (Object o : getPropertyDescriptor().getOptions()) {
            EnumerationOption option = (EnumerationOption) o;

            if ((option != null) && option.getValue().equals(pValue)) {
                return toEntry(option);
            }
        }

        // Create a backup entry in case one was not found
        return new SimpleEntry<Object, String>(pValue, String.valueOf(pValue));
    }

    private Icon getStockIcon(String pIconName) {
        ResourceMap resourceMap = Application.getInstance().getContext()
                .getResourceMap();

        // An icon name "portrait" resolves the resource key
        // "com.drasatia.studio.icons.small.portrait".
        return resourceMap.getIcon(String.format("com.drasatia.studio.icons.small.%s",
                pIconName));
    }

    private Icon getIconForOption(EnumerationOption pOption) {
        Icon icon = null;

        if (pOption != null) {
            // The icon name is the content of the option's "icon" module in the interface-hints
            // namespace; the result is null when the option or the module is missing.
            Module iconModule = pOption.getModule(URI_INTERFACE_HINTS,
                    "icon");

            if (iconModule != null) {
                String iconName = iconModule.getContent();

                icon = getStockIcon(iconName);
            }
        }

        return icon;
    }

    /**
     * Selects the combo entry for the binding's current value while mIgnoreEvent is set. A
     * non-null value selects the first option with an equal value, leaving the selection unchanged
     * if none matches; null selects the default value's entry, or the unspecified entry when there
     * is no default.
     */
    private void setValueFromBinding() {
        mIgnoreEvent = true;

        Object newValue = mBinding.getValue();

        if (newValue != null) {
            for (Object o : getPropertyDescriptor().getOptions()) {
                EnumerationOption option = (EnumerationOption) o;

                if (option == null) {
                    continue;
                }

                if (option.getValue().equals(newValue)) {
                    mModel.setSelectedItem(toEntry(option));
                    break;
                }
            }
        } else {
            Object defaultValue = getPropertyDescriptor().getDefaultValue();

            if (defaultValue != null) {
                mModel.setSelectedItem(toEntry(defaultValue));
            } else {
                mModel.setSelectedItem(toEntry(newValue));
            }
        }

        mIgnoreEvent = false;
    }
}
