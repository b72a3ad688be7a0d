package com.drasatia.studio.core.editors;

import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.client.content.Option;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.IndexPagePropertyBinding;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.swing.binding.Binding;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Refreshes local content with the server.
 */
public class RefreshContentTask
        extends StudioTask<ContentResourceAdapter, Void> {

    /**
     * The base content.
     */
    private final ContentResourceAdapter mBaseContent;
    /**
     * The content editor.
     */
    private final AbstractContentEditor mContentEditor;
    /**
     * When true, the fetch uses an unconditional handle (see doInBackground).
     */
    private final boolean mForce;

    public RefreshContentTask(final AbstractContentEditor pContentEditor) {
        this(pContentEditor, false);
    }

    protected RefreshContentTask(final AbstractContentEditor pContentEditor,
            final boolean pForce) {

        super("com.drasatia.studio.core.editors.AbstractContentEditor.RefreshContentTask",
                false);

        mForce = pForce;

        Validate.notNull(pContentEditor, "Content editor may not be null");
        mContentEditor = pContentEditor;

        // Fails fast if the editor is null, or if its content is null or has no handle yet. The
        // cast requires the editor content to be a ContentResourceAdapter.
        mBaseContent = (ContentResourceAdapter) pContentEditor.getContent();
        Validate.notNull(mBaseContent, "Base content may not be null");
        Validate.notNull(mBaseContent.getHandle(),
                "Base content must be persisted before refreshing");

    }

    @Override
    protected ContentResourceAdapter doInBackground() throws Exception {
        
        /**
         * Force refresh requests with an unconditional ResourceHandle 
         */
        final ResourceHandle handle = mForce ? mBaseContent.getHandle().toUnconditional() : mBaseContent.getHandle();
        Option<Content> contentOption = ContentStudio.getInstance().getContentService().getContent(handle);

        /**
         * Return the fetched content only if its handle differs from the
         * current one.
         */
        if (!contentOption.isValid()
                && !mBaseContent.getHandle().equals(((ContentResourceAdapter) contentOption.some()).getHandle())) {
            return (ContentResourceAdapter) contentOption.some();
        }

        return null;
        
    }

    @Override
    protected void failed(final Throwable pCause) {
        // Failure is only logged; the editor keeps its current content and handle.
        System.err.println(String.format(
                "Unable to get content with address \"%s\". Content will not be refreshed",
                mBaseContent.getHandle().getURI()));
    }

    @Override
    protected void succeeded(final ContentResourceAdapter pMostRecentContent) {

        super.succeeded(pMostRecentContent);

        /*
         * Only refresh when the server returned content with the same URI.
         */
        if (pMostRecentContent == null || 
            !mBaseContent.getHandle().getURI().equals(pMostRecentContent.getHandle().getURI())) {
                return;
        }

        // Bindings are collected first and read only after the loop, so each binding reads content
        // in which every accepted property already holds its server value.
        final List<Binding<?>> bindingsToRead = new ArrayList<Binding<?>>();
        final List<Binding<?>> bindingsToRevert = new ArrayList<Binding<?>>();
        for (final PropertyDescriptor propertyDescriptor : mContentEditor.getContentDescriptor()) {
            if (acceptServerValue(mBaseContent, pMostRecentContent,
                    propertyDescriptor)) {

                /*
                 * Update the content with the server value.
                 */
                mBaseContent.setProperty(propertyDescriptor,
                        pMostRecentContent.getProperty(propertyDescriptor));

                /*
                 * Try and locate the corresponding binding to refresh its value
                 */
                final AbstractPropertyBinding propertyBinding = mContentEditor.getPropertyEditorSupport().getPropertyBinding(
                        propertyDescriptor.getName());
                // A property without a binding is still updated on the content; it just has no UI
                // to refresh.
                if (propertyBinding == null) {
                    continue;
                }
                // With the default revertCausesDataLoss, every binding goes to the read list. Only
                // a subclass override routes bindings through the data-loss dialog.
                if (revertCausesDataLoss(propertyBinding)) {
                    bindingsToRevert.add(propertyBinding);
                } else {
                    bindingsToRead.add(propertyBinding);
                }

            }
        }

        /*
         * Update user interface bindings
         */
        read(bindingsToRead);

        /*
         * Warn the user about potential data loss
         */
        if (!bindingsToRevert.isEmpty()) {
            showDataLossDialog(bindingsToRevert);
            // The warned bindings are read anyway, so their UI shows the server value once the
            // dialog returns.
            read(bindingsToRevert);
        }

        /*
         * Update the read-only state of binded UI components by using the most
         * recent ResourceHandle.
         */
        mBaseContent.setHandle(pMostRecentContent.getHandle());
        mContentEditor.updateReadOnlyState();
        mContentEditor.refreshMoreInfoPanels();

    }

    private void read(final List<Binding<?>> pBindings) {
        for (final Binding<?> binding : pBindings) {
            if (binding instanceof IndexPagePropertyBinding) {
                read((IndexPagePropertyBinding) binding);
            } else {
                binding.read();
            }
        }
    }

    private void read(final IndexPagePropertyBinding pBinding) {

        // Merging is allowed only for this read. The finally block resets it even if read()
        // throws.
        pBinding.setAllowMerge(true);
        try {
            pBinding.read();
        } finally {
            pBinding.setAllowMerge(false);
        }

    }

    /**
     * Determines whether reverting is likely to lead to data loss since the
     * user has made changes to the binding that would be lost if the update is
     * reverted.
     *
     * @param pBinding the potentially dirty property binding.
     * @return <code>true</code> if data loss could occur, <code>false</code>
     * otherwise.
     */
    protected boolean revertCausesDataLoss(final AbstractPropertyBinding pBinding) {
        // The default assumes no binding holds changes that a refresh would lose.
        return false;
    }

    /**
     * Determines whether we accept the server value, or if we should keep the
     * offline value.
     *
     * @param pOld the content instance before refresh.
     * @param pMostRecent the content instance streamed from the server.
     * @param pPropertyDescriptor the property to test.
     * @return <code>true</code> unless the property is one of the lock
     * manager's known lock fragments.
     */
    protected boolean acceptServerValue(final Content pOld,
            final Content pMostRecent,
            final PropertyDescriptor pPropertyDescriptor) {
        /*
         * Accept the server value unless the property is a known lock fragment.
         */
        final LockManager lockManager = mContentEditor.getLockManager();
        // Without a lock manager every server value is accepted. Lock fragment properties keep
        // their local value.
        return lockManager == null || !lockManager.getKnownLockFragments().contains(
                pPropertyDescriptor.getName());
    }

    /**
     * Notifies the user of potential data loss.
     *
     * @param pBindingsToRevert the property bindings that would lead to data
     * loss by updating their value.
     */
    protected void showDataLossDialog(
            final List<? extends Binding> pBindingsToRevert) {
    }

}
