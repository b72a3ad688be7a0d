/*
 * Builds the metadata editor section for a list-valued authors property: a caption label, an edit
 * button and a vertical list that shows each bound Link's title. initCommands has to run before
 * initComponents, because the button is created from the popup action. The button opens a popup
 * holding an AuthorsUIController over the same binding, and a binding listener recolours the label
 * to reflect validation and modification state. dispose hands cleanup to the resource recorder.
 */
package com.drasatia.studio.core.editors.metadata;

import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.tagging.AuthorsUIController;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.PanelList;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingx.VerticalLayout;

public class AuthorsMetadataUI implements DecorableMetadataUI {
    /**
     * Resolved when the class loads, from the running application's context.
     */
    private static final ResourceMap RESOURCE_MAP =
        Application.getInstance().getContext().getResourceMap();

    private static final String RESOURCE_PREFIX =
        "com.drasatia.studio.core.editors.metadata.MetadataUI.";

    private static final Color LABEL_FRONT_COLOR = new Color(102, 102, 102);

    /**
     * The caption text is looked up under the shared MetadataUI resource prefix.
     */
    private static final String AUTHOR_AS_BYLINE =
        RESOURCE_MAP.getString(RESOURCE_PREFIX + "author.title", new Object[0]);
    private ListPropertyBinding mBinding;
    private ResourceRecorder mResourceRecorder;
    private JLabel mLabel;
    private JButton mEditButton;
    private PanelList<AbstractPropertyBinding> mAuthorsPanel;
    private ShowPopupAction mShowPopupAction;
    private JPopupMenu mAuthorsPopup;

    public AuthorsMetadataUI(ListPropertyBinding pBinding, ResourceRecorder pResourceRecorder) {
        mBinding = pBinding;
        mResourceRecorder = pResourceRecorder;

        SwingHelper.initialize(this);
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    @Override
    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    public void initModels() {
    }

    public void initCommands() {
        // Created here because initComponents passes it to createButton; a null action would leave
        // the button without a command.
        mShowPopupAction = new ShowPopupAction();
    }

    public void initComponents() {
        mLabel = new JLabel(AUTHOR_AS_BYLINE + ":");
        mLabel.setForeground(LABEL_FRONT_COLOR);
        mLabel.setHorizontalTextPosition(JLabel.LEADING);
        mLabel.setHorizontalAlignment(JLabel.LEADING);
        mLabel.setOpaque(false);

        ComponentFactory factory = ComponentFactory.getInstance();
        mEditButton = factory.createButton(mShowPopupAction);
        // Empty border, no opacity, no content fill and no focus, so the button shows only what
        // its action supplies and clicking it takes no keyboard focus.
        mEditButton.setBorder(BorderFactory.createEmptyBorder());
        mEditButton.setOpaque(false);
        mEditButton.setFocusable(false);
        mEditButton.setContentAreaFilled(false);

        // The panel follows the binding's list model; each element binding becomes a selectable
        // label with the Link's title, or empty text for a null value. The cast requires every
        // non-null element value to be a Link.
        mAuthorsPanel = new PanelList<AbstractPropertyBinding>(

        new PanelList.ComponentFactory<AbstractPropertyBinding>() {
            private ComponentFactory componentFactory = ComponentFactory.getInstance();

            public JComponent createComponent(AbstractPropertyBinding pModel) {
                Link value = (Link)pModel.getValue();

                return componentFactory.createSelectableLabel(value != null ? value.getTitle()
                                                                           : "",
                                                              false);
            }
        }, mBinding.getListModel());

        mAuthorsPanel.setLayout(new VerticalLayout());

        // The controller works on the same binding as the list panel, so edits made in the popup
        // act on the values the panel shows.
        AuthorsUIController authorsUIController =
            new AuthorsUIController(mBinding, ContentStudio.getInstance().getClient());
        mAuthorsPopup = new JPopupMenu();
        mAuthorsPopup.add(authorsUIController.getRootComponent());
    }

    public void initListeners() {
        mBinding.addBindingListener(new BindingListener<Object>() {
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                // Red when invalid; when valid, blue if modified, otherwise the default grey.
                mLabel.setForeground(pEvent.getNewState().isValid()
                    ? (pEvent.getNewState().isModification())
                        ? Color.BLUE
                        : LABEL_FRONT_COLOR : Color.RED);
            }
        });
    }

    public void initLayout() {
    }

    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        // Only the authors list is the root; the label and the edit button are handed out
        // separately through getLabel and getEditControl.
        return mAuthorsPanel;
    }

    @Override
    public void dispose() {
        // Skips disposal when the recorder already reports itself disposed, so calling this twice
        // is harmless.
        if (!mResourceRecorder.isDisposed()) {
            mResourceRecorder.disposeAll();
        }
    }

    @Override
    public JLabel getLabel() {
        return mLabel;
    }

    @Override
    public JComponent getEditControl() {
        return mEditButton;
    }

    private class ShowPopupAction extends StudioAction {
        public ShowPopupAction() {
            super("com.drasatia.studio.core.editors.metadata.AuthorsMetadataUI.ShowPopupAction");
        }

        public void actionPerformed(ActionEvent pEvent) {
            // A click while the popup is showing does nothing; otherwise a fixed 400x400 size is
            // set and the popup opens at a spot computed relative to the authors panel.
            if (!mAuthorsPopup.isVisible()) {
                mAuthorsPopup.setPreferredSize(new Dimension(400, 400));

                Point location = SwingHelper.getPopupLocation(mAuthorsPanel, mAuthorsPopup);
                mAuthorsPopup.show(mAuthorsPanel, location.x, location.y);
            }
        }
    }
}
