/*
 * Builds the change-state menu for a selection. setSelection stores a copy of the URIs and clears
 * the menu. refresh then fills it: at once from the metadata states of the given content type, or
 * else by showing a disabled loading item and running LoadTransitionsTask on the secondary task
 * service. The task intersects what every item offers and passes the result to showTransitions,
 * but only while it is still mTask. A newer selection or refresh therefore cancels an older load
 * and overrides it. Each ChangeStateAction snapshots the selection when it is built and runs a
 * ChangeStateTask on it.
 */
package com.drasatia.studio.core.editors.state;

import com.drasatia.abdera.vaext.VizAtomExtensionFactory;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.SelectionPropertyDescriptor;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.tasks.AbstractContentTask;
import com.drasatia.studio.core.tasks.ChangeStateTask;
import com.drasatia.studio.search.State;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.ResourceMap;

/**
 * The "change state" menu of a selection of content items: it offers the states the items can be
 * put in, and changes the state of all of them with a {@link ChangeStateTask}.
 * <p>
 * Items of a type with a plain state field may be given any state of the field. Items under a
 * workflow offer the transitions of the content-state document of their state: its choices with
 * an action, a choice with choices of its own as a sub menu. Only what every item of the
 * selection offers is offered.
 */
public final class ChangeStateUI {

    /**
     * Prefix of the resource keys for the menu text, the loading text and the task name.
     */
    private static final String PREFIX = ChangeStateUI.class.getName();

    private final ContentStudio mApplication;

    private final ResourceMap mResourceMap;

    private final JMenu mMenu;

    /**
     * Never null; it is empty when nothing is selected, and refresh then leaves the menu disabled.
     */
    private List<URI> mSelection = Collections.emptyList();

    /**
     * Optional; when it is null or has no states in the metadata, the transitions are loaded from
     * the content itself.
     */
    private String mContentType;

    /**
     * The load in progress. The task callbacks compare it by identity to drop results that arrive
     * after a newer load started.
     */
    private LoadTransitionsTask mTask;

    /**
     * Created lazily, the first time a workflow choice needs its icon.
     */
    private IconManager mIconManager;

    public ChangeStateUI(ContentStudio pApplication) {
        mApplication = Objects.requireNonNull(pApplication, "Application is null");
        mResourceMap = pApplication.getContext().getResourceMap();
        mMenu = new JMenu(mResourceMap.getString(PREFIX + ".text"));
        // Stays disabled until a refresh finds something to offer.
        mMenu.setEnabled(false);
    }

    public JMenu getRootComponent() {
        return mMenu;
    }

    /**
     * @param pContentURIs the selected items, or null if there is no selection
     */
    public void setSelection(List<URI> pContentURIs) {
        setSelection(pContentURIs, null);
    }

    /**
     * @param pContentURIs the selected items, or null if there is no selection
     * @param pContentType the content type of all the items
     */
    public void setSelection(List<URI> pContentURIs, String pContentType) {
        // Copied, so later changes to the caller's list affect neither the menu nor the actions
        // built from it.
        mSelection = pContentURIs == null ? Collections.<URI> emptyList() : new ArrayList<URI>(pContentURIs);
        mContentType = pContentType;
        // clear also cancels any load still running for the previous selection.
        clear();
    }

    /**
     * Fills the menu with the states offered for the selection.
     */
    public void refresh() {
        clear();
        if (mSelection.isEmpty()) {
            return;
        }

        if (mContentType != null) {
            // Fast path without fetching content: the states known for the content type. An empty
            // list falls through to loading.
            List<State> states = mApplication.getMetadata().getStates(mContentType);
            if (!states.isEmpty()) {
                for (State state : states) {
                    mMenu.add(new ChangeStateAction(state.getLabel(), state.getIcon(), state.getName()));
                }
                mMenu.setEnabled(true);
                return;
            }
        }

        // The placeholder item is disabled while the menu is enabled, so the user can open the
        // menu during the load.
        JMenuItem loadingItem = new JMenuItem(mResourceMap.getString(PREFIX + ".loading.text"));
        loadingItem.setEnabled(false);
        mMenu.add(loadingItem);
        mMenu.setEnabled(true);

        // setSelection replaces mSelection rather than changing it, so the list the task holds
        // stays fixed.
        mTask = new LoadTransitionsTask(mSelection);
        mTask.execute(mApplication.getSecondaryTaskService());
    }

    private void clear() {
        if (mTask != null) {
            // Cancelling interrupts the load, and a task that is no longer mTask has its result
            // ignored by its callbacks.
            mTask.cancel(true);
            mTask = null;
        }
        mMenu.removeAll();
        mMenu.setEnabled(false);
    }

    private void showTransitions(Transitions pTransitions) {
        // Removes the loading item before the real items are added.
        mMenu.removeAll();
        // For workflows, the menu follows the choices of the first item that had choices, filtered
        // to the actions common to all items. For plain state fields, it gets one item for each
        // common state name.
        if (pTransitions != null && pTransitions.mWorkflow) {
            addChoices(mMenu, pTransitions.mChoices, pTransitions.mNames);
        } else if (pTransitions != null) {
            for (String name : pTransitions.mNames) {
                State state = mApplication.getMetadata().getState(name);
                // An unknown state shows its raw name without an icon. Here the new state is the
                // name string, whereas workflow actions pass a State object built by newState.
                mMenu.add(state == null ? new ChangeStateAction(name, null, name)
                        : new ChangeStateAction(state.getLabel(), state.getIcon(), name));
            }
        }
        // A null result, from mixed kinds, an unsupported type or a failed load, leaves the menu
        // empty and disabled.
        mMenu.setEnabled(mMenu.getItemCount() > 0);
        if (mMenu.isPopupMenuVisible()) {
            // Repacks the open popup so that its size fits the replaced items.
            mMenu.getPopupMenu().pack();
        }
    }

    private void addChoices(JMenu pMenu, Element pChoices, Set<String> pActions) {
        if (pChoices == null) {
            return;
        }
        // A choice with a non-blank action becomes an item only if that action is common to all
        // items. A choice without an action but with nested choices becomes a submenu. A choice
        // that has an action ignores its nested choices.
        for (Element choice : XOMUtilities.iterable(pChoices.getChildElements("choice", StateHelper.CS_NS))) {
            String action = XOMUtilities.getFirstChildElementValue(choice, "action", StateHelper.CS_NS);
            Element nestedChoices = choice.getFirstChildElement("choices", StateHelper.CS_NS);
            if (StringUtils.isNotBlank(action)) {
                if (pActions.contains(action.trim())) {
                    final ChangeStateAction changeStateAction = new ChangeStateAction(StateHelper.getLabel(choice), null,
                            VizAtomExtensionFactory.newState(action.trim()));
                    // The icon is set on the action when the callback delivers it, which updates
                    // the menu item that shows the action.
                    StateHelper.loadIcon(choice, getIconManager(), new StateHelper.IconCallback() {
                        public void setIcon(Icon pIcon) {
                            changeStateAction.putValue(Action.SMALL_ICON, pIcon);
                        }
                    });
                    pMenu.add(changeStateAction);
                }
            } else if (nestedChoices != null) {
                JMenu subMenu = new JMenu(StateHelper.getLabel(choice));
                addChoices(subMenu, nestedChoices, pActions);
                // A submenu is dropped when it is empty, for example when none of its actions is
                // offered by every item.
                if (subMenu.getItemCount() > 0) {
                    pMenu.add(subMenu);
                }
            }
        }
    }

    private IconManager getIconManager() {
        if (mIconManager == null) {
            mIconManager = new IconManager(mApplication.getClient(), mApplication.getSecondaryTaskService());
        }
        return mIconManager;
    }

    /**
     * @param pChoices the choices of a content-state document
     * @param pActions receives the actions of the choices and of their choices
     */
    static void collectActions(Element pChoices, Set<String> pActions) {
        // Walks the choices exactly as addChoices does, so the collected actions match what
        // addChoices can show.
        for (Element choice : XOMUtilities.iterable(pChoices.getChildElements("choice", StateHelper.CS_NS))) {
            String action = XOMUtilities.getFirstChildElementValue(choice, "action", StateHelper.CS_NS);
            Element nestedChoices = choice.getFirstChildElement("choices", StateHelper.CS_NS);
            if (StringUtils.isNotBlank(action)) {
                pActions.add(action.trim());
            } else if (nestedChoices != null) {
                collectActions(nestedChoices, pActions);
            }
        }
    }

    private final class ChangeStateAction extends AbstractAction {

        /**
         * Snapshot of the selection at the time the menu was built.
         */
        private final List<URI> mContentURIs = new ArrayList<URI>(mSelection);

        private final Object mNewState;

        ChangeStateAction(String pLabel, Icon pIcon, Object pNewState) {
            super(pLabel, pIcon);
            mNewState = pNewState;
        }

        public void actionPerformed(ActionEvent pEvent) {
            new ChangeStateTask(mApplication, mApplication.getContentService(), mContentURIs, mNewState).execute();
        }
    }

    /**
     * What every item of a selection offers: state names of plain state fields, or actions of
     * workflows together with the choices of one of the items.
     */
    private static final class Transitions {
        private final boolean mWorkflow;
        private final Element mChoices;
        private final Set<String> mNames;

        Transitions(boolean pWorkflow, Element pChoices, Set<String> pNames) {
            mWorkflow = pWorkflow;
            mChoices = pChoices;
            mNames = pNames;
        }
    }

    private final class LoadTransitionsTask extends AbstractContentTask<Transitions, Void> {

        private final List<URI> mContentURIs;

        LoadTransitionsTask(List<URI> pContentURIs) {
            super(PREFIX + ".LoadTransitionsTask");
            mContentURIs = pContentURIs;
        }

        @Override
        protected Transitions doInBackground() throws Exception {
            // workflow stays null until the first item is read, choices come from the first
            // workflow item that has any, and common holds the running intersection.
            Boolean workflow = null;
            Element choices = null;
            Set<String> common = null;
            for (URI contentURI : mContentURIs) {
                // Checked before each fetch, so a cancelled load stops between items.
                if (isCancelled()) {
                    return null;
                }
                Content content = getContentService().getContent(contentURI);
                ContentDescriptor descriptor = content.getDescriptor();
                // The LinkedHashSet keeps the order of options and choices. The first item's set
                // becomes common, so plain state items follow the first item's order.
                Set<String> offered = new LinkedHashSet<String>();
                boolean isWorkflow;
                // A plain state field is checked before a content state, so a type with both is
                // treated as plain.
                if (descriptor.hasProperty(ContentDescriptorArchetypes.STATE)) {
                    isWorkflow = false;
                    SelectionPropertyDescriptor stateDescriptor = (SelectionPropertyDescriptor) descriptor
                            .getPropertyDescriptor(ContentDescriptorArchetypes.STATE.getName());
                    for (EnumerationOption option : stateDescriptor.getOptions()) {
                        offered.add(String.valueOf(option.getValue()));
                    }
                } else if (descriptor.hasProperty(ContentDescriptorArchetypes.CONTENT_STATE)) {
                    isWorkflow = true;
                    com.drasatia.abdera.vaext.State state = (com.drasatia.abdera.vaext.State) content
                            .getProperty(ContentDescriptorArchetypes.CONTENT_STATE);
                    URI stateURI = state == null ? null : state.getStateURI();
                    // Without a state or its choices, the item offers nothing, and the
                    // intersection becomes empty.
                    Element stateChoices = stateURI == null ? null
                            : StateHelper.readStateDocument(getClient().resolve(stateURI), getClient())
                                    .getRootElement().getFirstChildElement("choices", StateHelper.CS_NS);
                    if (stateChoices != null) {
                        collectActions(stateChoices, offered);
                        if (choices == null) {
                            choices = stateChoices;
                        }
                    }
                } else {
                    // A single item with neither kind of state makes the whole selection offer
                    // nothing.
                    return null;
                }
                // A selection that mixes plain items and workflow items offers nothing.
                if (workflow != null && workflow.booleanValue() != isWorkflow) {
                    return null;
                }
                workflow = isWorkflow;
                if (common == null) {
                    common = offered;
                } else {
                    // For example, {draft, published, archived} intersected with {draft, archived}
                    // leaves {draft, archived}, in the first item's order.
                    common.retainAll(offered);
                }
            }
            return workflow == null ? null : new Transitions(workflow.booleanValue(), choices, common);
        }

        @Override
        protected void succeeded(Transitions pTransitions) {
            super.succeeded(pTransitions);
            // Results of a superseded task are ignored, so they cannot overwrite the menu of a
            // newer selection.
            if (mTask == this) {
                mTask = null;
                showTransitions(pTransitions);
            }
        }

        @Override
        protected void failed(Throwable pCause) {
            super.failed(pCause);
            if (mTask == this) {
                mTask = null;
                // On failure, showTransitions(null) leaves the menu empty and disabled.
                showTransitions(null);
            }
        }
    }
}
