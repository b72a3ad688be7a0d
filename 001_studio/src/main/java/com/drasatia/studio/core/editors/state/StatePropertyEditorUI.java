/*
 * Edits a State property by showing the current state's label, tooltip and icon, and by offering
 * that state's workflow actions as a default button plus a combo button holding the remaining
 * actions. setValueToUI resolves the state URI and fetches the state description on the secondary
 * task service. It then rebuilds mActions from the description's "choices" element, and updateUI
 * wires those actions into the buttons. When an action fires, the shared callback records the
 * chosen action string, calls setValueToBinding and then runs the save action. Saving needs both
 * setSaveAction and setRootBinding to have supplied a save action and a root binding whose state
 * is valid.
 */
package com.drasatia.studio.core.editors.state;

import com.drasatia.abdera.vaext.State;
import com.drasatia.abdera.vaext.VizAtomExtensionFactory;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.action.Actions;
import com.drasatia.studio.core.editors.AbstractPropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComboButton;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.CompositeBinding;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nu.xom.Document;
import nu.xom.Element;

import org.jdesktop.application.Application;

public final class StatePropertyEditorUI extends AbstractPropertyEditorUI<State> {

    private static final String MARKER = "com.drasatia.studio.core.editors.state.StatePropertyEditorUI.";

    /**
     * Placeholder shown on the default button whenever the current state has no workflow actions.
     */
    private static final Action DISABLED_ACTION = Actions
            .createDisabledAction(MARKER
                    + "disabledAction");

    /**
     * Workflow actions of the displayed state in document order. Index 0 goes to the default
     * button and the rest go to the combo button; the list is rebuilt whenever a state description
     * arrives or the state is undefined.
     */
    private final List<WorkflowAction> mActions = new ArrayList<>();

    /**
     * Single callback handed to every WorkflowAction, and through them to any nested choice
     * dialog.
     */
    private final WorkflowAction.Callback mCallback = new WorkflowAction.Callback() {

        public boolean canSave() {

            return StatePropertyEditorUI.this.canSave();
        }

        public void save(String pAction) {

            // Recorded before the binding is written, because getValueFromUI builds the new State
            // from this field.
            mSelectedAction = pAction;
            setValueToBinding();

            // mSaveAction is non-null here, since WorkflowAction only calls save after canSave,
            // which requires a save action; the null event marks a programmatic trigger.
            mSaveAction.actionPerformed(null);
        }

        public void cancel() {

            // Clearing the choice means a later getValueFromUI builds a State from null.
            mSelectedAction = null;
        }
    };
    private final ContentStudio mContentStudio = ContentStudio.getInstance();
    /**
     * Loads the icons of states and actions, using the studio's client and secondary task service.
     */
    private final IconManager mIconManager =
            new IconManager(this.mContentStudio
                    .getClient(),
                    this.mContentStudio
                            .getSecondaryTaskService());
    private JPanel mRootPanel;
    private JLabel mValueLabel;
    private JButton mDefaultActionButton;
    private ComboButton mComboButton;
    private String mComboButtonLabel;
    private String mSelectedAction;
    private Action mSaveAction;
    private CompositeBinding<Object> mRootBinding;
    private BindingListener<Object> mRootBindingListener;

    public StatePropertyEditorUI(AbstractPropertyBinding pBinding,
                                 ResourceRecorder pResourceRecorder) {

        super(pBinding, pResourceRecorder, State.class);
        SwingHelper.initialize(this);
    }

    public void initModels() {
    }

    public void initComponents() {

        super.initComponents();

        ComponentFactory componentFactory = ComponentFactory.getInstance();

        mRootPanel = new JPanel();
        // Starts empty; setValueToUI fills in text, tooltip and icon.
        mValueLabel = componentFactory.createLabelFor(null, "");
        mDefaultActionButton = componentFactory.createButton(DISABLED_ACTION);
        mComboButton =
                componentFactory
                        .createComboButton(MARKER
                                + "ComboButton", null);
    }

    public void initListeners() {

        super.initListeners();

        // Any update to the root binding may change whether its state is valid, so component
        // state, and with it which actions are enabled, is recomputed.
        mRootBindingListener = new BindingListener<Object>() {

            public void bindingUpdated(BindingEvent<Object> pEvent) {

                setComponentState();
            }
        };
    }

    public JComponent getRootComponent() {

        return mRootPanel;
    }

    public void dispose() {

        super.dispose();

        // Detaching the listener stops the root binding from calling back into a disposed editor.
        if (mRootBinding != null) {
            mRootBinding.removeBindingListener(mRootBindingListener);
        }
    }

    public JLabel getValueLabel() {

        return mValueLabel;
    }

    public JButton getDefaultActionButton() {

        return mDefaultActionButton;
    }

    public ComboButton getComboButton() {

        return mComboButton;
    }

    public void setSaveAction(Action pSaveAction) {

        mSaveAction = pSaveAction;
        // Whether saving is possible depends on the save action, so enablement is refreshed at
        // once.
        setComponentState();
    }

    public void setRootBinding(CompositeBinding<Object> pRootBinding) {

        // The listener moves from the old binding to the new one, so only one binding ever
        // notifies this editor; passing null just detaches it.
        if (mRootBinding != null) {
            mRootBinding.removeBindingListener(mRootBindingListener);
        }

        mRootBinding = pRootBinding;

        if (mRootBinding != null) {
            mRootBinding.addBindingListener(mRootBindingListener);
        }

        setComponentState();
    }

    protected void setValueToUI(State pState) {

        URI stateURI = null;

        // Example: a State whose getStateURI throws URISyntaxException leaves stateURI null and
        // takes the undefined-state branch below.
        if (pState != null) {

            try {
                stateURI = pState.getStateURI();

            } catch (URISyntaxException urise) {

                // an invalid state URI is treated as an undefined state
            }
        }

        if (stateURI != null) {
            GetStateTask task = new GetStateTask(stateURI) {

                // Runs once the fetch completes; label, tooltip, icon and actions all come from
                // the returned document's root element.
                protected void succeeded(Document pDocument) {

                    super.succeeded(pDocument);

                    Element rootElement = pDocument.getRootElement();

                    mValueLabel.setText(StateHelper.getLabel(rootElement));
                    mValueLabel.setToolTipText(StateHelper
                            .getDescription(rootElement));

                    StateHelper
                            .loadIcon(rootElement, mIconManager,
                                    new StateHelper.IconCallback() {

                                        public void setIcon(Icon pIcon) {

                                            mValueLabel.setIcon(pIcon);
                                        }
                                    });

                    // Cleared before refilling so actions of a previously shown state do not
                    // remain.
                    mActions.clear();

                    Element choicesElement =
                            rootElement.getFirstChildElement("choices",
                                    "http://xmlns.drasatia.com/2013/content-state");

                    // With no choices element there are no actions, and updateUI falls back to the
                    // empty-workflow label.
                    if (choicesElement == null) {
                        mComboButtonLabel = null;

                    } else {
                        mComboButtonLabel =
                                XOMUtilities.getFirstChildElementValue(
                                        choicesElement, "label", StateHelper.UI_NS);

                        mActions.addAll(StateHelper.getActions(choicesElement,
                                mIconManager, mCallback));
                    }

                    updateUI();
                }
            };

            // The fetch runs on the application's "secondary" task service; this method returns
            // before the label is updated.
            task.execute(Application.getInstance().getContext()
                    .getTaskService("secondary"));

        } else { // State is undefined

            mValueLabel.setText(mResourceMap.getString(MARKER
                    + "nullState.text"));
            mValueLabel.setToolTipText(null);
            mValueLabel.setIcon(mResourceMap.getIcon(MARKER + "nullState.icon"));

            mActions.clear();
            updateUI();
        }
    }

    /**
     * Builds the State from the last chosen action string, which is null after cancel or before
     * any choice.
     */
    protected State getValueFromUI() {

        return VizAtomExtensionFactory.newState(mSelectedAction);
    }

    protected void setUIEnabled(boolean pEnabled) {

        // Actions are enabled only when the caller allows it and canSave holds.
        pEnabled = pEnabled && canSave();

        for (WorkflowAction action : mActions) {

            if (action != null) {
                action.setEnabled(pEnabled);
            }
        }

        // The first action sits on the default button, so the combo button needs at least two
        // actions. For example, with exactly one action the default button can be enabled while
        // the combo button stays disabled.
        mComboButton.setEnabled(pEnabled && mActions.size() > 1);
    }

    private boolean canSave() {

        // A missing save action, a missing root binding or an invalid binding state each disables
        // every action.
        return (mSaveAction != null && mRootBinding != null && mRootBinding
                .getState().isValid());
    }

    private void updateUI() {

        // Uses the label from the choices element, or a resource string when the state has none.
        mComboButton
                .setLabelText(mComboButtonLabel == null ? mResourceMap
                        .getString(MARKER + "workflow.emptyLabel")
                        : mComboButtonLabel);

        if (mActions.isEmpty()) {
            mDefaultActionButton.setAction(DISABLED_ACTION);
            mComboButton.setActions(null);

        } else {
            mDefaultActionButton.setAction(mActions.get(0));

            // Sized for every action but the first; insertion order keeps combo entries in
            // document order.
            Map<String, Action> actions =
                    new LinkedHashMap<String, Action>(mActions.size() - 1);

            ListIterator<WorkflowAction> iterator =
                    mActions.listIterator(1);

            while (iterator.hasNext()) {

                WorkflowAction action = iterator.next();

                // A null entry gets a random key so it still takes its own slot. Entries with the
                // same key collapse: keys "a" and "a" leave one entry, holding the later action.
                String key =
                        action == null ? UUID.randomUUID().toString() : action
                                .getKey();

                actions.put(key, action);
            }

            mComboButton.setActions(actions);
        }

        // Recomputes component state so enablement matches the new set of actions.
        setComponentState();
    }
}
