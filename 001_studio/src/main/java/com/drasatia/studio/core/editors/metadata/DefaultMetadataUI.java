/*
 * Shows one property as a grey label plus a display-only editor chosen by the property's value
 * type. A URI gets a clickable editor, a Link a read-only link editor, and any other type a
 * read-only text editor, each with its own child ResourceRecorder. The label text comes from the
 * property descriptor with a colon added. getRootComponent hands out the chosen editor's root, and
 * getEditControl returns null, meaning any edit control lives inside that component.
 */
package com.drasatia.studio.core.editors.metadata;

import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.editors.ClickableUriPropertyEditorUI;
import com.drasatia.studio.core.editors.PropertyAsReadOnlyTextPropertyEditorUI;
import com.drasatia.studio.core.editors.ReadOnlyLinkPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;

import java.awt.Color;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class DefaultMetadataUI implements DecorableMetadataUI
{
  /**
   * Mid grey used for every label's text.
   */
  private static final Color LABEL_FRONT_COLOR = new Color(102, 102, 102);

  private JLabel mLabel;
  private PropertyEditorUI mPropertyEditor;
  private final AbstractPropertyBinding mBinding;
  private final ResourceRecorder mResourceRecorder;

  public DefaultMetadataUI(final AbstractPropertyBinding pBinding,
      final ResourceRecorder pResourceRecorder)
  {
    mBinding = pBinding;
    mResourceRecorder = pResourceRecorder;
    SwingHelper.initialize(this);
  }

  @Override
  public void initModels()
  {
    mPropertyEditor = createPropertyEditor();
    // Registered so that disposeAll in dispose releases the editor.
    mResourceRecorder.add(mPropertyEditor);
  }

  @Override
  public void initCommands()
  {
    // Nothing to do.

  }

  @Override
  public void initComponents()
  {
    mLabel = createLabel(mBinding.getPropertyDescriptor());
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor()
  {
    return mBinding.getPropertyDescriptor();
  }

  @Override
  public AbstractPropertyBinding getBinding()
  {
    return mBinding;
  }

  private JLabel createLabel(final PropertyDescriptor pPropertyDescriptor)
  {
    JLabel label = new JLabel();
    label.setForeground(LABEL_FRONT_COLOR);

    // The display id label is upper-cased, for example "Display id" gives "DISPLAY ID:".
    if (ContentDescriptorArchetypes.DISPLAY_ID.getName().equals(pPropertyDescriptor.getName()))
    {
      label.setText(pPropertyDescriptor.getLabel().toUpperCase() + ":");
    }
    else if (ContentDescriptorArchetypes.SOURCEID.getName().equals(pPropertyDescriptor.getName()))
    {
      // Every lowercase "id" in the label becomes "ID", for example "Sourceid" gives "SourceID:".
      label.setText(pPropertyDescriptor.getLabel().replace("id", "ID") + ":");
    }
    else
    {
      label.setText(pPropertyDescriptor.getLabel() + ":");
    }
    return label;
  }

  @Override
  public void initListeners()
  {
    // Nothing to do.

  }

  @Override
  public void initLayout()
  {
    // Nothing to do.

  }

  @Override
  public void initState()
  {
    // Nothing to do.

  }

  @Override
  public void dispose()
  {
    if (!mResourceRecorder.isDisposed())
    {
      mResourceRecorder.disposeAll();
    }
  }

  @Override
  public final JComponent getRootComponent()
  {
    // Depends on initModels having created the editor; until then this would fail on a null
    // editor.
    return mPropertyEditor.getRootComponent();
  }

  @Override
  public JLabel getLabel()
  {
    return mLabel;
  }

  @Override
  public JComponent getEditControl()
  {
    return null;
  }

  private PropertyEditorUI createPropertyEditor()
  {
    // The type is matched exactly with ==, so a subclass of Link falls through to the text editor.
    if (mBinding.getPropertyDescriptor().getType() == URI.class)
    {
      return new ClickableUriPropertyEditorUI(mBinding,
          mResourceRecorder.createChild());
    }
    else if (mBinding.getPropertyDescriptor().getType() == Link.class)
    {
      return new ReadOnlyLinkPropertyEditorUI(mBinding,
          mResourceRecorder.createChild());
    }
    return new PropertyAsReadOnlyTextPropertyEditorUI(mBinding,
        mResourceRecorder.createChild());
  }

}
