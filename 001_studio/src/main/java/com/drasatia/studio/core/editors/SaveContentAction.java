/*
 * Saves the content open in an editor as a Swing action, optionally closing the editor afterwards.
 * A trigger blocks the editor's fields and the action, then runs a save task on the editor's
 * single-thread task service. The task's listener unblocks when it finishes and syncs the returned
 * content on success. On an HTTP 412 for persisted content it runs a refresh task that may lead to
 * one more save, with retry turned off. The enabled state is recomputed from the root binding's
 * state, the external bindings, the persisted flag and an "executing" action value that is set
 * while a save is running.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.abdera.vaext.State;
import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.client.webservice.exception.HTTPException;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.clipboard.ClipboardUI;
import com.drasatia.studio.core.dnd.ContentSummaryReference;
import com.drasatia.studio.core.locking.DataLossDialogs;
import com.drasatia.studio.core.tasks.SaveContentTask;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.SingleThreadTaskService;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

import org.codehaus.httpcache4j.Status;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

final class SaveContentAction extends ConfiguredAction {
    /**
     * Data-loss dialog result that, like NO_CONFLICT, lets the save be repeated after a conflict
     * refresh; any other result skips the repeated save.
     */
    private static final int SAVE = 0;

    /**
     * Marks that no conflict dialog was answered; reset before each conflict refresh so that a
     * refresh without a dialog still repeats the save.
     */
    private static final int NO_CONFLICT = 2;

    private final AbstractContentEditor mContentEditor;

    private final ExternalBindings mExternalBindings;

    private final SingleThreadTaskService mSingleThreadTaskService;

    private final boolean mCloseOnSuccess;

    private BindingListener mExternalBindingListener;

    /**
     * Written by the refresh task's dialog hook and read in its succeeded callback, both within
     * one conflict round.
     */
    private int mConflictOption = NO_CONFLICT;

    /**
     * Listeners are installed before the first enabled-state sync so that later binding updates
     * keep the action in step.
     */
    public SaveContentAction(final AbstractContentEditor pContentEditor,
            final ExternalBindings pExternalBindings, final boolean pCloseOnSuccess) {
        // The save-and-close variant uses its own action name, so it is configured separately from
        // plain save.
        super(!pCloseOnSuccess ? SaveContentAction.class.getName()
                : "com.drasatia.studio.core.editors.SaveAndCloseContentAction");

        mContentEditor = pContentEditor;
        mExternalBindings = pExternalBindings;
        mCloseOnSuccess = pCloseOnSuccess;

        mSingleThreadTaskService = mContentEditor.getContainer().getEditorTaskService();

        initializeListeneres();
        syncEnabledState();
    }

    public void addBinding(final Binding pBinding) {
        // The listener is attached only when the binding was newly added, so a repeated add does
        // not register it twice.
        if (mExternalBindings.addBinding(pBinding)) {
            pBinding.addBindingListener(mExternalBindingListener);
        }
    }

    public void removeBinding(final Binding pBinding) {
        // Removal detaches the listener regardless of whether the binding was registered.
        mExternalBindings.removeBinding(pBinding);
        pBinding.removeBindingListener(mExternalBindingListener);
    }

    public boolean isAnyExternalBindingModified() {
        return mExternalBindings.isAnyExternalBindingModified();
    }

    public boolean isAnyExternalBindingInvalid() {
        return mExternalBindings.isAnyExternalBindingInvalid();
    }

    public List<Binding< ? >> getExternalBindings() {
        return mExternalBindings.getExternalBindings();
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent) {
        // With nothing to save, plain save does nothing and save-and-close just closes the editor.
        if (mContentEditor.isNotAnyModification()) {
            if (mCloseOnSuccess) {
                closeEditor();
            }
        } else {
            final SaveInputBlocker saveInputBlocker = new SaveInputBlocker(mContentEditor
                    .getFieldsBlocker());

            // Blocking before the save disables the action through the "executing" value; the save
            // path is responsible for unblocking on every outcome.
            saveInputBlocker.block();

            // The first attempt is queued normally with retry allowed, so one precondition failure
            // can trigger a refresh and a second save.
            saveContent(saveInputBlocker, false, true);
        }
    }

    private void initializeListeneres() {
        mContentEditor.getRootBinding().addBindingListener(new BindingListener<Object>() {
            @Override
            public void bindingUpdated(final BindingEvent<Object> pEvent) {
                syncEnabledState();
            }
        });

        mExternalBindingListener = new BindingListener() {
            @Override
            public void bindingUpdated(final BindingEvent pEvent) {
                // The editor counts as changed when either an external binding or the root binding
                // holds a modification.
                mContentEditor.setChanged(mExternalBindings.isAnyExternalBindingModified()
                        || mContentEditor.getRootBinding().getState().isModification());

                syncEnabledState();
            }
        };
    }

    private void saveContent(final SaveInputBlocker pSaveInputBlocker,
            final boolean pForceExecuteNow, final boolean pRetry) {
        // Checked again because this method is also reached after a conflict refresh, which may
        // have left nothing to save; external bindings are still written and the input unblocked.
        if (mContentEditor.isNotAnyModification()) {
            fireExternalBindingWriteEvents(mExternalBindings.getExternalBindings());

            pSaveInputBlocker.unblock();
        } else {
            final Content editedContent = mContentEditor.getEditedContent();

            final SaveContentTask saveContentTask = new SaveContentTask(editedContent, mContentEditor
                    .getLockManager(), mContentEditor.getTitle()) {
                // The task's own failure handling is silenced; the listener below decides between
                // a refresh and an error dialog.
                @Override
                protected void failed(final Throwable pCause) {
                    // Do nothing as we intercept the TaskEvent directly to see
                    // if a refresh should kickoff.
                }
            };

            saveContentTask.addTaskListener(new TaskListener.Adapter<Content, Void>() {
                // Cleared when a refresh takes over, so the save's finish does not unblock while
                // the refresh is still running.
                private boolean mUnblock = true;

                @Override
                public void finished(final TaskEvent<Void> pEvent) {
                    if (mUnblock) {
                        pSaveInputBlocker.unblock();
                    }
                }

                @Override
                public void succeeded(final TaskEvent<Content> pEvent) {
                    // A disposed resource recorder means the editor is gone, so the saved content
                    // is not synced into it.
                    if (mContentEditor.getResourceRecorder().isDisposed()) {
                        return;
                    }

                    syncSavedContent(pEvent.getValue());
                }

                @Override
                public void failed(final TaskEvent<Throwable> pEvent) {
                    // Only a 412 on already persisted content with retry allowed starts a refresh;
                    // the repeated save passes retry as false, so a second 412 ends in an error
                    // dialog instead of a loop.
                    if (mContentEditor.isPersisted() && isPreconditionFailed(pEvent.getValue())
                            && pRetry) {
                        // Cannot unblock as we are refreshing right now.
                        mUnblock = false;

                        mConflictOption = NO_CONFLICT;

                        final RefreshContentTask refreshTask = new RefreshContentTask(
                                mContentEditor, true) {
                            // Shadows the outer flag; it is cleared once the repeated save is
                            // started, because that save unblocks when it finishes.
                            private boolean mUnblock = true;

                            @Override
                            protected void showDataLossDialog(
                                    final List< ? extends Binding> pBindings) {
                                mConflictOption = DataLossDialogs
                                        .showDialog(
                                                mContentEditor.getTitle(),
                                                pBindings,
                                                "com.drasatia.studio.core.editors.SaveContentAction.conflict",
                                                mContentEditor.getRootComponent(), null, null);
                            }

                            @Override
                            protected void succeeded(final ContentResourceAdapter pMostRecentContent) {
                                super.succeeded(pMostRecentContent);

                                // Example: no dialog shown (NO_CONFLICT) or the user chose SAVE
                                // (0), so the save is repeated; any other dialog result ends the
                                // round, and finished then unblocks.
                                if ((mConflictOption == NO_CONFLICT)
                                        || (mConflictOption == SAVE)) {
                                    // The repeated save is forced to run immediately with retry
                                    // disabled.
                                    saveContent(pSaveInputBlocker, true, false);

                                    // The repeated save unblocks when it finishes.
                                    mUnblock = false;
                                }
                            }

                            @Override
                            protected void failed(final Throwable pCause) {
                                super.failed(pCause);

                                // A failed refresh cancels a pending close so that the editor
                                // stays open with the error.
                                if (mContentEditor.isClosing()) {
                                    mContentEditor.setClosing(false);
                                }

                                // Both failure paths restore the state property so that a state
                                // change that did not reach the server is not shown as applied.
                                revertStateValue();

                                displayFailureMessage(pCause);
                            }

                            @Override
                            protected void finished() {
                                super.finished();

                                if (mUnblock) {
                                    pSaveInputBlocker.unblock();
                                }
                            }
                        };

                        // The refresh is started with executeNow, like the repeated save, not
                        // queued with execute.
                        mSingleThreadTaskService.executeNow(refreshTask.getTask());
                    } else {
                        revertStateValue();

                        displayFailureMessage(pEvent.getValue());
                    }
                }

                private boolean isPreconditionFailed(final Throwable pThrowable) {
                    // Matches only an HTTPException whose status code equals 412 Precondition
                    // Failed.
                    return pThrowable instanceof HTTPException
                            && ((HTTPException) pThrowable).getStatusCode() == Status.PRECONDITION_FAILED
                                    .getCode();
                }
            });

            if (pForceExecuteNow) {
                mSingleThreadTaskService.executeNow(saveContentTask.getTask());
            } else {
                // Launch the save task and its chain of listeners.
                mSingleThreadTaskService.execute(saveContentTask.getTask());
            }
        }
    }

    private void revertStateValue() {
        final String propertyName = ContentDescriptorArchetypes.CONTENT_STATE.getName();

        final AbstractPropertyBinding binding = mContentEditor
                .getPropertyEditorSupport().getPropertyBinding(propertyName);

        // Reverts only an existing, modified binding of type State; read() reloads it from the
        // content.
        if (binding != null && binding.getPropertyDescriptor().getType().equals(State.class)
                && binding.isModified()) {
            // Revert to the last known state value.
            binding.read();
        }
    }

    private void displayFailureMessage(final Throwable pCause) {
        mLogger.log(Level.SEVERE, pCause.getLocalizedMessage(), pCause);

        final URI uri = mContentEditor.getContentURI();

        // Example: new content (no URI) failing with a non-HTTP error uses the key ending in
        // "create"; a 412 on new content is an HTTPException and uses "update".
        final String key = "com.drasatia.studio.core.editors.SaveContentAction.failed."
                + ((uri == null && !(pCause instanceof HTTPException)) ? "create" : "update");

        // The dialog message receives two arguments, the editor title and the extracted error
        // text.
        final StandardDialogConfiguration dlgConfig = new StandardDialogConfiguration(Application
                .getInstance().getContext().getResourceMap(), key, new String[0], new String[] {
                mContentEditor.getTitle(), getMessage(pCause) }, new String[0]);
        StandardDialogs.showErrorMessageDialog(mContentEditor.getRootComponent(), dlgConfig);
    }

    private String getMessage(final Throwable pError) {
        if (pError instanceof HTTPException) {
            final HTTPException httpException = (HTTPException) pError;

            // For HTTP errors the status text is shown, with the cause's message appended after "
            // : " when a cause exists.
            String message = httpException.getStatusText();

            final Throwable cause = httpException.getCause();
            if (cause != null) {
                message += " : " + cause.getLocalizedMessage();
            }

            return message;
        }

        return pError.getLocalizedMessage();
    }

    private static void fireExternalBindingWriteEvents(final List<Binding< ? >> pExternalBindings) {
        // Iterates over a copy, so the loop is unaffected if a write changes the binding list.
        for (final Binding< ? > externalBinding : new ArrayList<Binding< ? >>(pExternalBindings)) {
            externalBinding.write();
        }
    }

    private void syncEnabledState() {
        // Plain save needs a reason to save (edited valid root, a modified external binding, or
        // unpersisted content), a valid root state, and no save in progress.
        boolean enabled = (mContentEditor.getRootBinding().getState() == BindingState.BOUND_EDITED_VALID
                || isAnyExternalBindingModified() || !mContentEditor.isPersisted())
                && mContentEditor.getRootBinding().getState().isValid()
                && getValue("executing") == null;

        // Example: persisted editor, valid unedited root, no external changes, not changed: plain
        // save is disabled but save-and-close is enabled.
        if (mCloseOnSuccess) {
            // In this case always allow the content editor to be closed if the
            // model is in a valid state (i.e. no required fields missing) even
            // if no changes were done to the model.

            enabled = (mContentEditor.getRootBinding().getState().isValid() && !mContentEditor
                    .isChanged())
                    || enabled;
        }

        setEnabled(enabled);
    }

    private void syncSavedContent(final Content pSavedContent) {
        final Content content = mContentEditor.getContent();

        // Make sure any pending property changes do not end up in the
        // DefaultUndoManager.
        final DefaultUndoManager undoManager = DefaultUndoManager.getDefaultUndoManager(content);

        // Edits are ignored while the saved content is synced in; the last edit is recorded so
        // that edits made during the sync can be told apart and dropped.
        undoManager.setIgnoreEdits(true);

        final UndoableEdit lastEdit = undoManager.getLastEdit();

        // The server returns a different instance when the content changed on save; the same
        // instance needs no sync.
        if (content != pSavedContent) {
            final ContentDescriptor.Compatibility compatibility = content.getDescriptor().checkCompatibility(
                    pSavedContent.getDescriptor());

            // An incompatible descriptor cannot be applied to the open editor, so the user is told
            // and the editor is replaced; the method returns before the saved event and persisted
            // flag are set.
            if (compatibility != ContentDescriptor.Compatibility.COMPATIBLE) {
                showMessageForIncompatibleChange();

                reOpenEditor(pSavedContent);
                return;
            } else {
                // First sync the Content of the ContentEditor (the saved
                // Content
                // is a different instance).
                content.sync(pSavedContent);

                // Read from the Content again.
                mContentEditor.getRootBinding().read();

                mContentEditor.updateReadOnlyState();

                // The editor is marked changed only when the last edit differs from the one
                // recorded before the sync.
                mContentEditor.setChanged(undoManager.getLastEdit() != lastEdit);
            }
        }

        fireExternalBindingWriteEvents(mExternalBindings.getExternalBindings());

        // Re-enable UndoManager.
        undoManager.setIgnoreEdits(false);

        // Only called when an edit existed before the sync; with no earlier edit nothing is
        // discarded.
        if (lastEdit != null) {
            // Discard any edits we may have done during the sync call.
            undoManager.discardOldEdits(lastEdit);
        }

        // The saved event fires before the persisted flag is set, so listeners see the flag's
        // previous value.
        mContentEditor.fireContentSavedEvent();

        mContentEditor.setPersisted(true);

        if (mCloseOnSuccess) {
            closeEditor();
        } else if (mContentEditor.isPreviewable()
                && mContentEditor.mApplication.getPreviewDockPanel().isShowing()) {
            // The preview is refreshed only for previewable content while the preview panel is
            // showing, and never when closing.
            mContentEditor.refreshPreview();
        }
    }

    private void closeEditor() {
        mContentEditor.getContainer().close(mContentEditor);
    }

    private void reOpenEditor(final Content pSavedContent) {
        /*
         * First mark the editor as unchanged to ensure it will be closed
         * properly and then close it.
         */
        mContentEditor.setChanged(false);
        closeEditor();

        // Metadata is updated before reopening so that the new editor is built from the saved
        // descriptor.
        updateMetadataWithNewDescriptor(pSavedContent.getDescriptor());

        // Content saved for the first time is added to the clipboard.
        if (!mContentEditor.isPersisted()) {
            addToClipboard(pSavedContent);
        }

        // Reopen the saved content, we need a new editor.
        SwingUtilities.invokeLater(new Runnable() {
            // Deferred to a later event so the editor closed above is torn down before the new one
            // opens.
            @Override
            public void run() {
                mContentEditor.getContainer().open(pSavedContent);
            }
        });
    }

    private void updateMetadataWithNewDescriptor(final ContentDescriptor pUpdatedDescriptor) {
        final Metadata metadata = ContentStudio.getInstance().getMetadata();

        // Works on copies of the map and the publication's list so that the change is applied
        // through setAllContentDescriptors.
        final Map<Link, List<ContentDescriptor>> allContentDescriptors = new LinkedHashMap<Link, List<ContentDescriptor>>(
                metadata.getAllContentDescriptors());

        List<ContentDescriptor> contentDescriptors = allContentDescriptors.get(pUpdatedDescriptor
                .getPublication());

        // No descriptors known yet for this publication.
        if (contentDescriptors == null) {
            contentDescriptors = new ArrayList<ContentDescriptor>();
        } else {
            contentDescriptors = new ArrayList<ContentDescriptor>(contentDescriptors);
        }

        // Remove the old ContentDescriptor.
        final Map<String, ContentDescriptor> map = Maps.uniqueIndex(contentDescriptors,
                ContentDescriptor.CONTENT_TYPE);

        // Maps.uniqueIndex keys the list by content type; it throws if two descriptors share a
        // content type. When none matches, the removal below does nothing and the descriptor is
        // simply appended.
        final ContentDescriptor oldContentDescriptor = map.get(pUpdatedDescriptor
                .getContentType());

        contentDescriptors.remove(oldContentDescriptor);

        // Replace ContentDescriptor.
        contentDescriptors.add(pUpdatedDescriptor);

        // The updated list replaces the publication's entry, or adds one if the publication was
        // not yet known.
        allContentDescriptors.put(pUpdatedDescriptor.getPublication(), contentDescriptors);

        metadata.setAllContentDescriptors(allContentDescriptors);
    }

    private void addToClipboard(final Content pSavedContent) {
        final ContentStudio application = ContentStudio.getInstance();

        final ClipboardUI clipboardUI = application.getContentStudioRootUI().getLeftUI()
                .getClipboardUI();

        final URI contentURI = application.getContentService().getContentURI(pSavedContent);

        // Without a URI from the content service no clipboard item is added.
        if (contentURI != null) {
            final ContentSummary summary = new ContentSummary(pSavedContent, contentURI);

            clipboardUI.addItem(new ContentSummaryReference(summary));
        }
    }

    private void showMessageForIncompatibleChange() {
        final StandardDialogConfiguration dlgConfig = new StandardDialogConfiguration(Application
                .getInstance().getContext().getResourceMap(),
                "com.drasatia.studio.core.editors.SaveContentAction.incompatibleContentDescriptor",
                new String[0], new String[] { mContentEditor.getTitle() }, new String[0]);
        StandardDialogs.showMessageDialog(mContentEditor.getRootComponent(), dlgConfig);
    }

    /**
     * Couples the editor's field blocker with the action's "executing" value, which
     * syncEnabledState reads to disable the action during a save.
     */
    private class SaveInputBlocker {
        private final FieldsBlocker mFieldsBlocker;

        public SaveInputBlocker(final FieldsBlocker pFieldsBlocker) {
            mFieldsBlocker = pFieldsBlocker;
        }

        protected void block() {
            putValue("executing", Boolean.TRUE);

            // Fields are blocked only if not already blocked, so an existing block is not blocked
            // twice.
            if (!mFieldsBlocker.isBlocked()) {
                mFieldsBlocker.block();
            }

            syncEnabledState();
        }

        protected void unblock() {
            try {
                if (mFieldsBlocker.isBlocked()) {
                    mFieldsBlocker.unblock();
                }
            } finally {
                // Clearing "executing" in finally re-enables the action even if unblocking the
                // fields throws.
                putValue("executing", null);

                syncEnabledState();
            }
        }
    }
}
