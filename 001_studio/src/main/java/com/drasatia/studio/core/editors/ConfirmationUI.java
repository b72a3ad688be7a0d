/*
 * Shows a modal dialog, owned by the application's main frame, for editing a Content item's
 * properties, leaving out its title property. On OK it writes the edited values back into that
 * same Content and returns it; Cancel or closing the window returns null. The constructor runs the
 * init sequence through SwingHelper. Listeners, layout and state read the editor support, actions,
 * dialog and panel, so models, commands and components must be built first. An OK press, a Cancel
 * press or a window close each hide and dispose the dialog, which ends the blocking show call.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.Content;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.dialog.StandardDialogs;
import com.jgoodies.forms.builder.ButtonBarBuilder2;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public final class ConfirmationUI implements UIInitSequence, Disposable {
    /**
     * Loaded once, when the class loads, from the running Application's resource map, so an
     * Application instance must already exist by then.
     */
    private static final Icon ICON = Application.getInstance()
            .getContext()
            .getResourceMap()
            .getIcon("com.drasatia.studio.core.editors.ConfirmationUI.icon");

    private final Content mContent;
    private final String mTitle;
    private final ResourceRecorder mResourceRecorder;
    private PropertyEditorSupport mPropertyEditorSupport;
    private FieldEditorFactory.DefaultFieldEditorConfiguration mEditorConfiguration;
    private Action mOkAction;
    private Action mCancelAction;
    private JPanel mRootPanel;
    private JDialog mDialog;
    private boolean mConfirmed = false;
    private JLabel mIconLabel;

    /**
     * @param pContent
     *            the content that will be shown and edited.
     * @param pTitle
     *            the title that will show up in the dialog.
     *
     */
    public ConfirmationUI(Content pContent, String pTitle) {
        // Both arguments are required; a null fails here with NullPointerException and the given
        // message, before any UI is built.
        mContent = Objects.requireNonNull(pContent, "Content is null");
        mTitle = Objects.requireNonNull(pTitle, "Title is null");
        // Parent recorder for the editor support and field factory children; dispose releases all
        // of them with disposeAll.
        mResourceRecorder = new ResourceRecorder();
        // Drives the init methods below, so every field they set is ready once the constructor
        // returns.
        SwingHelper.initialize(this);
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initModels()
     */
    public void initModels() {
        mPropertyEditorSupport = new PropertyEditorSupport(mContent,
                                                           mContent.getDescriptor().getTitleProperty(),
                                                           mResourceRecorder.createChild(),
                                                           new DefaultPropertyEditorFactory());
        // Same default exclusions plus the title property, so the title is not given its own field
        // in the form. When the descriptor has no title property, the equals check against null is
        // false and only the defaults apply.
        mEditorConfiguration = new FieldEditorFactory.DefaultFieldEditorConfiguration() {
            public boolean exclude(PropertyDescriptor pPropertyDescriptor) {
                return super.exclude(pPropertyDescriptor) || pPropertyDescriptor.equals(mContent.getDescriptor().getTitleProperty());
            }
        };
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initCommands()
     */
    public void initCommands() {
        mOkAction = new OkAction();
        mCancelAction = new CancelAction();
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initComponents()
     */
    public void initComponents() {
        mIconLabel = new JLabel(ICON);
        mRootPanel = new JPanel();
        String title;

        PropertyDescriptor titleProperty = mContent.getDescriptor().getTitleProperty();
        // Dialog title is the title property's label, falling back to pTitle; a null, empty or
        // whitespace-only label such as "  " uses pTitle.
        title = titleProperty == null ? null : titleProperty.getLabel();
        if (StringUtils.isBlank(title)) {
            title = mTitle;
        }

        // The third argument true makes the dialog modal, which is what lets show block until the
        // dialog is hidden.
        mDialog = new JDialog(((SingleFrameApplication) Application.getInstance(SingleFrameApplication.class)).getMainFrame(), title, true);
        // Closing does nothing by itself; the windowClosing listener below hides and disposes, so
        // a close goes down the same path as Cancel.
        mDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initListeners()
     */
    public void initListeners() {
        mPropertyEditorSupport.getRootBinding().addBindingListener(new BindingListener<Object>() {
            @Override
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                // OK follows the binding's validity, so it is enabled only while every bound
                // editor holds a valid state.
                mOkAction.setEnabled(pEvent.getNewState().isValid());
            }
        });
        mDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent pE) {
                hide();
                dispose();
            }
        });
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initLayout()
     */
    public void initLayout() {
        // One filled column of 230 dialog units; each field editor becomes a row of it.
        final PanelBuilder lPanelBuilder = new PanelBuilder(new FormLayout("f:230dlu"));

        FieldEditorFactory lFieldEditorFactory = new FieldEditorFactory(mPropertyEditorSupport,
                                                                        mEditorConfiguration,
                                                                        mResourceRecorder.createChild());

        lFieldEditorFactory.populatePanelWithPropertyDescriptors(mContent.getDescriptor().getPropertyDescriptors(),
                                                                 Collections.emptyList(),
                                                                 lPanelBuilder);
        Color defaultLabelColor = UIManager.getColor("Label.foreground");
        // Pins each editor label to the default label colour; the listener puts it back whenever
        // something else changes the foreground, so labels in this dialog never change colour.
        for (final JLabel label : mPropertyEditorSupport.getPropertyEditorUIs().values()) {
            label.setForeground(defaultLabelColor);
            label.addPropertyChangeListener("foreground", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pEvt) {
                    label.setForeground(defaultLabelColor);
                }
            });
        }

        final ButtonBarBuilder2 lButtonBarBuilder = new ButtonBarBuilder2();
        // Glue before the buttons pushes OK and Cancel to the right edge of the bar.
        lButtonBarBuilder.addGlue();
        lButtonBarBuilder.addButton(mOkAction, mCancelAction);

        mRootPanel.setLayout(StandardDialogs.LAYOUT);

        final CellConstraints lCC = new CellConstraints();
        // Icon in column 2 and the field panel in column 4 of the same row; the button bar spans
        // columns 2 to 4 on row 4.
        mRootPanel.add(mIconLabel, lCC.xy(2, 2));
        mRootPanel.add(lPanelBuilder.getPanel(), lCC.xy(4, 2));
        mRootPanel.add(lButtonBarBuilder.getPanel(), lCC.xyw(2, 4, 3));

        mDialog.setContentPane(mRootPanel);
        mDialog.setResizable(false);
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initState()
     */
    public void initState() {
        // Disabled before binding, so any update that bind fires can enable OK, and an invalid
        // start leaves it off.
        mOkAction.setEnabled(false);
        mPropertyEditorSupport.getRootBinding().bind(mContent);
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#getRootComponent()
     */
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /**
     * @see com.drasatia.swing.Disposable#dispose()
     */
    public void dispose() {
        // dispose the recorder.
        mResourceRecorder.disposeAll();
        // release the dialog, its content pane will
        // be released to.
        mDialog.dispose();
        // CLEANUP!
        mPropertyEditorSupport.getRootBinding().unbind();
        // Runs after unbind, so the editors are released only once they no longer track mContent.
        mPropertyEditorSupport.disposeAll();
    }

    /**
     * Shows this confirmation UI.
     *
     * @return the confirmed content, or <code>null</code>
     *         if cancelled.
     */
    public Content show() {
        // pack the dialog.
        mDialog.pack();
        // relative to main frame.
        mDialog.setLocationRelativeTo(((SingleFrameApplication) SingleFrameApplication.getInstance(SingleFrameApplication.class)).getMainFrame());
        // Packs again after the window opens, since component sizes can settle only once the
        // dialog is showing.
        mDialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent pArg0) {
                // pack once more when the dialog has been opened.
                mDialog.pack();
            }

        });
        // finally, show it.
        mDialog.setVisible(true);
        // check if we were closed with OK
        return mConfirmed ? mContent : null;
    }

    /**
     * Hides this UI.
     */
    private void hide() {
        // Hiding the modal dialog is what returns control from setVisible(true) in show.
        mDialog.setVisible(false);
    }

    private class OkAction extends StudioAction {
        /**
         * <code>OkAction</code> constructor.
         */
        public OkAction() {
            super("com.drasatia.studio.core.editors.ConfirmationUI.OkAction");
            // Replaces the button's label with the title passed to the constructor.
            putValue(Action.NAME, mTitle);
        }

        /**
         * @see com.drasatia.studio.core.StudioAction#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent pE) {
            // Set before hide, because hide resumes show, which reads this flag to pick mContent
            // over null.
            mConfirmed = true;
            // Copies the edited values into the very Content instance that show returns.
            mPropertyEditorSupport.getRootBinding().writeTo(mContent);
            hide();
            dispose();
        }
    }

    private class CancelAction extends StudioAction {
        /**
         * <code>CancelAction</code> constructor.
         */
        public CancelAction() {
            super("com.drasatia.studio.core.editors.ConfirmationUI.CancelAction");
        }

        /**
         * @see com.drasatia.studio.core.StudioAction#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent pE) {
            // Leaves mConfirmed false, so show returns null.
            hide();
            dispose();
        }
    }
}
