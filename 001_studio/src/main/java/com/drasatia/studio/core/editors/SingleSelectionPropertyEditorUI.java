package com.drasatia.studio.core.editors;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.jgoodies.forms.factories.Borders;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Combo box editor for a single-selection property. It keeps the combo selection and the binding
 * value in step, and falls back to the descriptor's default value or an "unspecified" entry when
 * the value is null.
 */
public class SingleSelectionPropertyEditorUI implements PropertyEditorUI {

  private JComboBox mComboBox;
  private final AbstractPropertyBinding mBinding;
  private final SimpleEntry<Object, String> mUnspecifiedEntry;
  private ArrayListComboBoxModel<Map.Entry<Object, String>> mModel;
  /**
   * Set while this class updates the model or the binding, so the listeners ignore the changes it
   * causes itself and do not loop.
   */
  private boolean mIgnoreEvent;
  private static final URI URI_INTERFACE_HINTS = URI.create("http://xmlns.drasatia.com/2008/interface-hints");
  private JPanel mPanel;

  /**
   * Creates an editor for the given binding.
   *
   * @param pBinding A {@link AbstractPropertyBinding binding}.
   */
  public SingleSelectionPropertyEditorUI(AbstractPropertyBinding pBinding) {
    Validate.notNull(pBinding, "Binding may not be null.");
    mBinding = pBinding;
    mUnspecifiedEntry = createUnspecifiedEntry();
    SwingHelper.initialize(this);
  }

  /**
   * Create and return the "unspecified" entry. This entry is only created if
   * the property descriptor does not declare a default value.
   *
   * @return The unspecified entry, or null if the property descriptor declares
   *         a default value.
   */
  private SimpleEntry<Object, String> createUnspecifiedEntry() {
    ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
    String unspecifiedEntryLabel = resourceMap.getString("com.drasatia.studio.core.editors.ContentPropertyEditorFactory.SingleSelectionPropertyEditorUI.unspecified.noDefaultValue");
    SingleSelectionPropertyDescriptor propertyDescriptor = getPropertyDescriptor();
    // This starts as the default value and is replaced by the label of the matching option, if
    // any. So the result is null, and no unspecified entry is made, only when there is no default
    // or the matching option has a null label.
    Object defaultLabel = propertyDescriptor.getDefaultValue();

    for (EnumerationOption option : propertyDescriptor.getOptions()) {
      if (option != null && option.getValue() != null && option.getValue().equals(defaultLabel)) {
        defaultLabel = option.getLabel();
        break;
      }
    }
    if (defaultLabel != null) {
      return null;
    } else {
      return new SimpleEntry<Object, String>(null, unspecifiedEntryLabel);
    }
  }

  /**
   * Get the property descriptor.
   *
   * @return A {@link SingleSelectionPropertyDescriptor} instance.
   */
  @Override
  public SingleSelectionPropertyDescriptor getPropertyDescriptor() {
    return (SingleSelectionPropertyDescriptor) mBinding.getPropertyDescriptor();
  }

  public void initModels() {
    mModel = new ArrayListComboBoxModel<Map.Entry<Object, String>>();
    for (Object option : getPropertyDescriptor().getOptions()) {
      Map.Entry<Object, String> processedOption = toEntry(option);
      // Skip options that map to no entry.
      if (processedOption != null) {
        // A null option maps to the unspecified entry, which is itself null when a default exists.
        // Such options are left out.
        mModel.add(processedOption);
      }
    }
  }

  public void initCommands() {
  }

  public void initComponents() {
    mComboBox = new JComboBox(mModel);
    mPanel = new JPanel() {

      /**
       * {@inheritDoc}.
       */
      @Override
      protected void paintComponent(Graphics g) {
        // Only the background is filled, and super is not called, so the panel paints nothing else
        // of its own.
        if (isOpaque()) {
          g.setColor(getBackground());
          g.fillRect(0, 0, getWidth(), getHeight());
        }
      }

      /**
       * {@inheritDoc}.
       */
      @Override
      public void setEnabled(boolean pEnabled) {
        // Disabling a panel does not disable its children, so the combo box is disabled
        // explicitly.
        mComboBox.setEnabled(pEnabled);
        super.setEnabled(pEnabled);
      }
    };
    mPanel.setFocusable(false);
    // The custom renderer only computes text and an icon. Drawing is delegated to the combo's
    // original renderer, which must return a JLabel for the cast below.
    final ListCellRenderer piggyBackRenderer = mComboBox.getRenderer();
    mComboBox.setRenderer(new ListCellRenderer() {

      /**
       * {@inheritDoc}.
       */
      @Override
      public Component getListCellRendererComponent(JList pList,
                                                    Object pValue,
                                                    int pIndex,
                                                    boolean pSelected,
                                                    boolean pFocused) {
        String text;
        if (pValue instanceof Map.Entry) {
          text = String.valueOf(((Map.Entry) pValue).getValue());
        } else {
          text = "[" + String.valueOf(pValue) + "]";
        }
        JLabel renderer = (JLabel) piggyBackRenderer.getListCellRendererComponent(pList, text, pIndex, pSelected, pFocused);
        // pIndex is -1 when the closed combo paints its current value, so the selected index is
        // used instead. The model index is then used directly as an index into the descriptor's
        // option list.
        int index = pIndex >= 0 ? pIndex : mComboBox.getSelectedIndex();
        if (index >= 0) {
          List<EnumerationOption> list = getPropertyDescriptor().getOptions();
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

  /**
   * Get the icon to paint for the supplied option.
   *
   * @param pOption The {@link EnumerationOption option} to do a lookup on.
   *
   * @return An {@link Icon} instance.
   */
  private Icon getIconForOption(EnumerationOption pOption) {
    Icon icon = null;
    if (pOption != null) {
      Module iconModule = pOption.getModule(URI_INTERFACE_HINTS, "icon");
      if (iconModule != null) {
        String iconName = iconModule.getContent();
        icon = getStockIcon(iconName);
      }
    }
    return icon;
  }

  public void initListeners() {
    mComboBox.addItemListener(new ItemListener() {

      /**
       * {@inheritDoc}.
       */
      @Override
      public void itemStateChanged(ItemEvent pEvent) {
        // A selection change also fires a DESELECTED event for the old item, so only SELECTED
        // writes to the binding.
        if (!mIgnoreEvent && pEvent.getStateChange() == ItemEvent.SELECTED) {
          setBindingValue();
        }
      }
    });
    mBinding.addPropertyChangeListener("value", new PropertyChangeListener() {

      /**
       * {@inheritDoc}.
       */
      @Override
      public void propertyChange(PropertyChangeEvent pEvent) {
        if (!mIgnoreEvent) {
          setValueFromBinding();
        }
      }
    });
    mBinding.addPropertyChangeListener("readOnly", new PropertyChangeListener() {

      /**
       * {@inheritDoc}.
       */
      @Override
      public void propertyChange(PropertyChangeEvent event) {
        setComponentState();
      }
    });
    mBinding.addBindingListener(new BindingListener<Object>() {

      /**
       * {@inheritDoc}.
       */
      public void bindingUpdated(BindingEvent<Object> pEvent) {
        setComponentState();
      }
    });
  }

  /**
   * Set the value from the binding.
   */
  private void setValueFromBinding() {
    mIgnoreEvent = true;
    Object newValue = mBinding.getValue();
    // Handle null value, in which case we should use the unmapped "not
    // specified" entry.
    if (newValue != null) {
      for (EnumerationOption option : getPropertyDescriptor().getOptions()) {
        if (option != null && option.getValue().equals(newValue)) {
          // toEntry builds a new SimpleEntry. Selection matches the model's entry because
          // SimpleEntry equality compares both key and label.
          mModel.setSelectedItem(toEntry(option));
          break;
        }
      }
    } else {
      // The given desc has a default value which should be used.
      Object defaultValue = getPropertyDescriptor().getDefaultValue();
      if (defaultValue != null) {
        // The default value is converted through toEntry, so a default that matches an option
        // shows that option's label.
        mModel.setSelectedItem(toEntry(defaultValue));
      } else {
        // No default value, so select the unspecified entry.
        mModel.setSelectedItem(toEntry(newValue));
      }
    }
    mIgnoreEvent = false;
  }

  /**
   * Set the binding value based on the currently selected option.
   */
  private void setBindingValue() {
    mIgnoreEvent = true;
    // The selected item is an entry, or null.
    Object item = mComboBox.getSelectedItem();
    Object value = null;
    if (item != null) {
      // Every model item is a Map.Entry whose key is the option value. The unspecified entry has a
      // null key.
      value = ((Map.Entry) item).getKey();
    }

    if (value == null) {
      Object defaultValue = getPropertyDescriptor().getDefaultValue();
      // Choosing the entry with a null key writes the default value to the binding, when there is
      // one, and reselects it.
      if (defaultValue != null) {
        mBinding.setValue(defaultValue);
        mModel.setSelectedItem(toEntry(defaultValue));
      } else {
        mBinding.setValue(null);
        mModel.setSelectedItem(toEntry(value));
      }
    } else {
      mBinding.setValue(value);
      mModel.setSelectedItem(toEntry(value));
    }

    mIgnoreEvent = false;
  }

  public void initLayout() {
    mPanel.setOpaque(true);
    FlowLayout layout = new FlowLayout(FlowLayout.LEADING, 0, 0);
    mPanel.setLayout(layout);
    mPanel.setBorder(Borders.DLU2_BORDER);

    ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
    String value = resourceMap.getString("com.drasatia.studio.core.editors.ContentPropertyEditorFactory.SingleSelectionPropertyEditorUI.prototypeValue");
    // The prototype fixes the combo's preferred width, so the width does not depend on the option
    // labels.
    mComboBox.setPrototypeDisplayValue(value);

    mPanel.add(mComboBox);
  }

  public void initState() {
    // The component state is set first because an unbound binding selects the unspecified entry.
    // The value from the binding then sets the actual selection.
    setComponentState();
    setValueFromBinding();
  }

  @Override
  public JComponent getRootComponent() {
    return mPanel;
  }

  /**
   * Get the icon denoted by the given name.
   *
   * @param pIconName The name of the icon to retrieve.
   * @return An {@link Icon} instance.
   */
  private Icon getStockIcon(String pIconName) {
    ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
    return resourceMap.getIcon(String.format("com.drasatia.studio.icons.small.%s", pIconName));
  }

  /**
   * Get the binding.
   *
   * @return A {@link AbstractPropertyBinding binding}.
   */
  @Override
  public AbstractPropertyBinding getBinding() {
    return mBinding;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void dispose() {
  }

  /**
   * Convert the supplied value object into an "entry" object that the combo
   * box model can handle.
   *
   * @param pValue Some object that the combo box does not know how to
   *               render. The value object may also be a Map.Entry, in which
   *               case it is wrapped in a new entry.
   * @return The supplied value object wrapped in an Map entry.
   */
  private Map.Entry<Object, String> toEntry(Object pValue) {
    if (pValue == null) {
      return mUnspecifiedEntry;
    } else if (pValue instanceof Map.Entry) {
      Map.Entry entry = (Map.Entry) pValue;
      // An existing entry becomes the key of the new entry, with its value as the label.
      return new SimpleEntry<Object, String>(entry, String.valueOf(entry.getValue()));
    } else if (pValue instanceof EnumerationOption) {
      EnumerationOption enumOption = (EnumerationOption) pValue;
      return new SimpleEntry<Object, String>(enumOption.getValue(), enumOption.getLabel());
    } else {
      for (EnumerationOption option : getPropertyDescriptor().getOptions()) {
        // This assumes every non-null option has a non-null value, because equals is called on it.
        if (option != null && option.getValue().equals(pValue)) {
          return toEntry(option);
        }
      }
    }
    // Backup plan.
    return new SimpleEntry<Object, String>(pValue, String.valueOf(pValue));
  }

  /**
   * Set the component state, based on the binding state and/or read-only
   * flag.
   */
  private void setComponentState() {
    if (getBinding().getState() == BindingState.UNBOUND) {
      // This may be null when the descriptor has a default value, which clears the selection.
      mModel.setSelectedItem(mUnspecifiedEntry);
      getRootComponent().setEnabled(false);
    } else {
      getRootComponent().setEnabled(!mBinding.isReadOnly());
    }
  }
}
