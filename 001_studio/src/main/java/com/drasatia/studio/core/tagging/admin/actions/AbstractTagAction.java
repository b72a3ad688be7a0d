/*
 * Shared base for the tag admin dialog's actions. It caches the context's current tag selection
 * and dialog mode, and keeps the action's enabled flag in step with them. Construction checks the
 * context and navigator panel for null, reads the initial selection and mode, and computes the
 * enabled state once. It then registers a selection listener and a "mode" property listener, each
 * of which refreshes the cache and recomputes the state. Subclasses override calculateEnabledState
 * to supply their own rule and implement actionPerformed against mContext.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.studio.core.tagging.admin.DialogMode;
import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagEntry;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;
import com.drasatia.studio.core.tagging.admin.TagSelectionEvent;
import com.drasatia.studio.core.tagging.admin.TagSelectionListener;
import com.drasatia.swing.ConfiguredAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.ResourceMap;

abstract class AbstractTagAction extends ConfiguredAction {
    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    protected final TagAdminDialogContext mContext;
    protected final TagNavigatorPanel mTagNavigatorPanel;

    /**
     * Cached selection, replaced as a whole on each selection event and read by every
     * calculateEnabledState override.
     */
    protected List<TagEntry> mSelectedTags;
    /**
     * Cached dialog mode, refreshed on every "mode" property change.
     */
    protected DialogMode mMode;

    protected AbstractTagAction(final String pBaseName, final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(pBaseName);
        Validate.notNull(pContext, "Context may not be null");
        Validate.notNull(pTagNavigatorPanel, "TagNavigatorPanel may not be null");
        mContext = pContext;
        mTagNavigatorPanel = pTagNavigatorPanel;
        initialize();
    }

    protected AbstractTagAction(final String pBaseName, final ResourceMap pResourceMap, final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(pBaseName, pResourceMap);
        Validate.notNull(pContext, "Context may not be null");
        Validate.notNull(pTagNavigatorPanel, "TagNavigatorPanel may not be null");
        mContext = pContext;
        mTagNavigatorPanel = pTagNavigatorPanel;
        initialize();
    }

    /**
     * Runs from the constructor, so calculateEnabledState first runs before any subclass field is
     * assigned; overrides must rely only on mMode, mSelectedTags and mContext.
     */
    private void initialize() {
        mSelectedTags = mContext.getSelectedTags();
        mMode = mContext.getMode();
        updateEnabledState();
        mContext.addSelectionListener(new TagSelectionListener() {
            @Override
            public void tagSelectionChanged(final TagSelectionEvent pEvent) {
                mSelectedTags = pEvent.getSelectedTags();
                updateEnabledState();
            }
        });
        mContext.addPropertyChangeListener("mode", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                // The mode is read back from the context rather than taken from the event's new
                // value.
                mMode = mContext.getMode();
                updateEnabledState();
            }
        });
    }

    protected boolean calculateEnabledState() {
        // Enabled only in NAVIGATE mode with exactly one selected tag the user may administer. The
        // size check runs first, so get(0) is never reached on an empty list.
        return mMode == DialogMode.NAVIGATE && mSelectedTags.size() == 1 && mContext.hasTagAdminPermission(mSelectedTags.get(0));
    }

    protected final void updateEnabledState() {
        setEnabled(calculateEnabledState());
    }
}
