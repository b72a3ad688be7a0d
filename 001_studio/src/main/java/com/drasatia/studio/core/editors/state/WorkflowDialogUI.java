/*
 * Shows a modal dialog that offers the nested choices of a workflow action as a row of buttons,
 * titled with the state's label and showing its description as the message. initCommands builds
 * one WorkflowAction per "choice" child and wraps the caller's callback so that saving or
 * cancelling first hides and disposes the dialog. initComponents sizes the button array from
 * mActions, so it depends on initCommands having run first. Closing the window through its frame
 * hides and disposes it without notifying the callback.
 */
package com.drasatia.studio.core.editors.state;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.dialog.StandardDialogs;
import com.jgoodies.forms.builder.ButtonBarBuilder2;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import nu.xom.Element;
import nu.xom.Elements;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

final class WorkflowDialogUI implements UIInitSequence, Disposable {

    /**
     * Loaded once for the class from the application's resource map.
     */
    private static final Icon ICON =
            Application
                    .getInstance()
                    .getContext()
                    .getResourceMap()
                    .getIcon("com.drasatia.studio.core.editors.state.WorkflowDialogUI.icon");

    private final Element mElement;
    private final WorkflowAction.Callback mCallback;
    /**
     * One action per "choice" child, in document order; mButtons is filled in the same order.
     */
    private final List<WorkflowAction> mActions = new ArrayList<>();

    private JPanel mRootPanel;
    private JDialog mDialog;
    private JLabel mIconLabel;
    private JLabel mMessageLabel;
    private JButton[] mButtons;

    public WorkflowDialogUI(Element pElement,
                            WorkflowAction.Callback pCallback) {

        mElement = Objects.requireNonNull(pElement, "Element is null");
        mCallback = Objects.requireNonNull(pCallback, "Callback is null");

        SwingHelper.initialize(this);
    }

    public void initModels() {
    }

    public void initCommands() {

        // Wraps the outer callback so a choice closes this dialog before the outer save or cancel
        // runs; canSave passes straight through.
        WorkflowAction.Callback callback = new WorkflowAction.Callback() {

            public boolean canSave() {

                return mCallback.canSave();
            }

            public void save(String pAction) {

                // The dialog is hidden and disposed before the outer save starts.
                hide();
                mCallback.save(pAction);

            }

            public void cancel() {

                hide();
                mCallback.cancel();
            }
        };

        Elements elements =
                mElement.getChildElements("choice", "http://xmlns.drasatia.com/2013/content-state");

        for (Element e : XOMUtilities.iterable(elements)) {
            // With a null icon manager these buttons show no icon, and a choice that has its own
            // choices opens a further dialog.
            mActions.add(new WorkflowAction(e, null, callback));
        }
    }

    public void initComponents() {

        ComponentFactory componentFactory = ComponentFactory.getInstance();

        mRootPanel = new JPanel();

        String stateLabel = StateHelper.getLabel(mElement);

        // Modal and owned by the main frame, so show blocks until the dialog is hidden.
        mDialog =
                new JDialog(((SingleFrameApplication) Application
                        .getInstance(SingleFrameApplication.class))
                        .getMainFrame(), stateLabel, true);

        // The frame's close button does nothing by itself; the windowClosing listener below
        // handles it through hide.
        mDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        mIconLabel = new JLabel(ICON);
        mMessageLabel = new JLabel(StateHelper.getDescription(mElement));
        // With no "choice" children the array is empty and the dialog shows an empty button bar.
        mButtons = new JButton[mActions.size()];

        for (int i = 0; i < mActions.size(); i++) {
            mButtons[i] = componentFactory.createButton(mActions.get(i));
        }
    }

    public void initListeners() {

        mDialog.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent pEvent) {

                hide();
            }
        });
    }

    public void initLayout() {

        // Glue added before the buttons pushes them to the right end of the bar.
        ButtonBarBuilder2 builder = new ButtonBarBuilder2();

        builder.addGlue();
        builder.addButton(mButtons);

        mRootPanel.setLayout(StandardDialogs.LAYOUT);

        CellConstraints cellConstraints = new CellConstraints();

        // The icon and message share a row, and the button bar spans three columns on the row
        // below.
        mRootPanel.add(mIconLabel, cellConstraints.xy(2, 2));
        mRootPanel.add(mMessageLabel, cellConstraints.xy(4, 2));
        mRootPanel.add(builder.getPanel(), cellConstraints.xyw(2, 4, 3));

        mDialog.setContentPane(mRootPanel);
        mDialog.setResizable(false);
    }

    public void initState() {
    }

    public JComponent getRootComponent() {

        return mRootPanel;
    }

    public void dispose() {

        mDialog.dispose();
    }

    /**
     * Packs the dialog and centers it over the main frame before showing it; each call adds
     * another windowOpened listener that repacks once the window is open.
     */
    public void show() {

        mDialog.pack();
        mDialog
                .setLocationRelativeTo(((SingleFrameApplication) SingleFrameApplication
                        .getInstance(SingleFrameApplication.class))
                        .getMainFrame());

        mDialog.addWindowListener(new WindowAdapter() {

            public void windowOpened(WindowEvent pEvent) {

                mDialog.pack();
            }
        });

        mDialog.setVisible(true);
    }

    /**
     * Hiding always disposes the dialog window as well.
     */
    private void hide() {

        mDialog.setVisible(false);
        dispose();
    }
}
