/*
 * Base for property editors that display a content summary. It keeps the summary taken from the
 * binding, plus an optional Content and State set by callers, merges them into an immutable Value
 * and hands that Value to subclasses through setValueToUI(Value). The expected order is
 * constructor, initListeners, then initState, with dispose at the end. Changing the thumbnail URI
 * fires a bean property change, which shows a loading icon and starts a LoadThumbnailTask. That
 * task then replaces the icon with the loaded image, null or a failure icon through the subclass's
 * setThumbnailIcon.
 */
package com.drasatia.studio.core.editors.related;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.search.State;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.Collections;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beans.AbstractBean;

public abstract class AbstractContentSummaryUI extends AbstractBean implements
        PropertyEditorUI {

    /**
     * Bean property fired by setThumbnailURI and observed by the listener registered in
     * initListeners; it is the only trigger for thumbnail loading.
     */
    protected static final String THUMBNAIL_URI_PROPERTY = "thumbnailURI";

    protected final Metadata mMetadata = ContentStudio.getInstance()
            .getMetadata();

    protected final ResourceMap mResourceMap = Application.getInstance()
            .getContext().getResourceMap();

    /**
     * Fallback returned by getContentTypeIcon when there is no descriptor or metadata has no small
     * icon for it.
     */
    protected final Icon mGenericIcon = mResourceMap
            .getIcon("com.drasatia.studio.icons.small.content-type-generic");

    /**
     * Shared by all instances; shown from the moment a non-null thumbnail URI is set until its
     * task finishes.
     */
    private static final Icon LOADING_ICON = Application.getInstance()
            .getContext()
            .getResourceMap()
            .getIcon(
                    "com.drasatia.studio.core.editors.related.ContentSummaryViewUI.loadingIcon");

    /**
     * Shown by LoadThumbnailTask.failed in place of the thumbnail.
     */
    private static final Icon FAILURE_ICON = Application
            .getInstance()
            .getContext()
            .getResourceMap()
            .getIcon(
                    "com.drasatia.studio.core.editors.related.ContentSummaryViewUI.failureIcon");

    protected final ContentSummaryBinding mBinding;

    protected final ResourceRecorder mResourceRecorder;

    protected final PropertyEditorFactory mPropertyEditorFactory;

    /**
     * Last value read from the binding; getValue uses it only for fields that mContent and mState
     * leave empty.
     */
    private ContentSummary mContentSummary;

    /**
     * Optional richer source whose descriptor, display ID and title take priority over the summary
     * in getValue.
     */
    private Content mContent;

    /**
     * When non-null, overrides the state name stored in the summary.
     */
    private State mState;

    private URI mThumbnailURI;

    /**
     * The listeners are kept in fields so dispose can remove the exact instances that
     * initListeners registered.
     */
    private PropertyChangeListener mValueChangeListener;

    private PropertyChangeListener mReadOnlyChangeListener;

    private BindingListener<Object> mBindingListener;

    private PropertyChangeListener mThumbnailURIChangeListener;

    protected AbstractContentSummaryUI(ContentSummaryBinding pBinding,
            ResourceRecorder pResourceRecorder,
            PropertyEditorFactory pPropertyEditorFactory) {
        Validate.notNull(pBinding, "Binding may not be null.");
        Validate.notNull(pResourceRecorder,
                "ResourceRecorder may not be null.");
        Validate.notNull(pPropertyEditorFactory,
                "PropertyEditorFactory may not be null.");

        mBinding = pBinding;
        mResourceRecorder = pResourceRecorder;
        mPropertyEditorFactory = pPropertyEditorFactory;
    }

    @Override
    public final PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    @Override
    public final AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    /**
     * Empty implementation.
     */
    public void initModels() {
    }

    /**
     * Empty implementation.
     */
    public void initCommands() {
    }

    /**
     * Empty implementation.
     */
    public void initComponents() {
    }

    /**
     * Must run before initState: initState fires the thumbnail URI change, and without this
     * listener already registered no thumbnail task would start. Calling it twice registers
     * duplicates, and dispose would remove only the latest set.
     */
    public void initListeners() {
        mValueChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                // Re-reads the binding on every value change, which ends in a full re-render
                // through setContentSummary and setContent.
                setValueFromBinding();
            }
        };
        mBinding.addPropertyChangeListener("value",
                mValueChangeListener);

        mReadOnlyChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                setComponentState();
            }
        };
        mBinding.addPropertyChangeListener("readOnly",
                mReadOnlyChangeListener);

        mBindingListener = new BindingListener<Object>() {

            @Override
            public void bindingUpdated(BindingEvent<Object> pBindingEvent) {
                setComponentState();
            }
        };
        mBinding.addBindingListener(mBindingListener);

        mThumbnailURIChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                // Reads the field rather than the event, which is safe because setThumbnailURI
                // assigns the field before firing.
                if (mThumbnailURI == null) {
                    setThumbnailIcon(null);
                } else {
                    setThumbnailIcon(LOADING_ICON);

                    new LoadThumbnailTask(mThumbnailURI)
                            .execute(ContentStudio.getInstance()
                                    .getSecondaryTaskService());
                }
            }
        };
        addPropertyChangeListener(THUMBNAIL_URI_PROPERTY,
                mThumbnailURIChangeListener);
    }

    /**
     * Empty implementation.
     */
    public void initLayout() {
    }

    /**
     * Clears any old thumbnail icon first. Then it pulls the binding value, which renders and may
     * start a thumbnail load, and finally applies read-only or binding state.
     */
    public void initState() {
        setThumbnailIcon(null);
        setValueFromBinding();
        setComponentState();
    }

    @Override
    public void dispose() {
        // Removes every listener that initListeners added, then releases whatever the resource
        // recorder holds.
        removePropertyChangeListener(THUMBNAIL_URI_PROPERTY,
                mThumbnailURIChangeListener);

        mBinding.removeBindingListener(mBindingListener);

        mBinding.removePropertyChangeListener(
                "readOnly", mReadOnlyChangeListener);

        mBinding.removePropertyChangeListener("value",
                mValueChangeListener);

        mResourceRecorder.disposeAll();
    }

    /**
     * Re-renders immediately; passing null makes getValue fall back entirely to the summary.
     */
    public void setContent(Content pContent) {
        mContent = pContent;

        setValueToUI();
    }

    /**
     * Re-renders immediately; null lets the state be looked up from the summary's STATE property.
     */
    public void setState(State pState) {
        mState = pState;

        setValueToUI();
    }

    protected void setContentSummary(ContentSummary pContentSummary) {
        mContentSummary = pContentSummary;

        // Clear any data set by setContent().
        setContent(null);
    }

    private void setValueFromBinding() {
        // While unbound, the previous summary and display are kept unchanged.
        if (mBinding.getState() != BindingState.UNBOUND) {
            setContentSummary(mBinding.getValue());
        }
    }

    protected void setValueToUI() {
        Value value = getValue();
        // The thumbnail URI is set before the subclass renders, so the loading icon and task start
        // ahead of the text fields.
        setThumbnailURI(value.getThumbnailURI());
        setValueToUI(value);
    }

    protected abstract void setValueToUI(Value pValue);

    /**
     * Merges the sources field by field, with content first, then the explicit state, then the
     * summary. For example, content with a blank display ID and title "A", plus a summary with ID
     * "X-1", yields ID "X-1" and title "A".
     */
    private Value getValue() {
        ContentDescriptor contentDescriptor = null;
        State state = null;
        String id = null;
        String title = null;
        URI thumbnailURI = null;

        // -------------------------------------------------------
        // Set default values from our content.
        // -------------------------------------------------------

        if (mContent != null) {
            contentDescriptor = mContent.getDescriptor();
            // The cast throws ClassCastException if the property holds a non-String value.
            id = (String)mContent.getProperty(ContentDescriptorArchetypes.DISPLAY_ID);

            // A descriptor without a title property leaves the title null, so it can later come
            // from the summary link.
            PropertyDescriptor titleProperty = mContent.getDescriptor()
                    .getTitleProperty();
            if (titleProperty != null) {
                title = (String)mContent.getProperty(titleProperty);
            }
        }

        if (mState != null) {
            state = mState;
        }

        // -------------------------------------------------------
        // Fill in values not yet set from our content summary.
        // Note: fields set first are not overwritten.
        // -------------------------------------------------------

        if (mContentSummary != null) {
            if (contentDescriptor == null) {
                contentDescriptor = mContentSummary.getDescriptor();
            }

            if (state == null) {
                String stateName = (String)mContentSummary
                        .getProperty(ContentDescriptorArchetypes.STATE);
                if (StringUtils.isNotBlank(stateName)) {
                    // The state comes from a metadata lookup by name; a blank name leaves the
                    // state null.
                    state = mMetadata.getState(stateName);
                }
            }

            // isBlank is used, so an empty ID from the content is also replaced.
            if (StringUtils.isBlank(id)) {
                id = (String)mContentSummary
                        .getProperty(ContentDescriptorArchetypes.DISPLAY_ID);
            }

            if (StringUtils.isBlank(title)) {
                Link contentLink = mContentSummary.getContentLink();
                if (contentLink != null) {
                    title = contentLink.getTitle();
                }
            }

            // The thumbnail comes only from the summary; with no summary the URI stays null and
            // the listener clears the icon.
            Link thumbnailLink = mContentSummary.getThumbnail();
            if (thumbnailLink != null) {
                thumbnailURI = thumbnailLink.getHref();
            }
        }

        // -------------------------------------------------------
        // Default to "no title" if title is STILL blank.
        // -------------------------------------------------------

        if (StringUtils.isBlank(title)) {
            // The title falls back to a resource string, so subclasses receive a non-blank title
            // whenever that resource exists.
            title = mResourceMap
                    .getString("com.drasatia.studio.core.editors.related.ContentSummaryViewUI.noTitle");
        }

        // -------------------------------------------------------
        // Create instance of a Value and return.
        // -------------------------------------------------------

        Value value = new Value(contentDescriptor, state, id, title,
                thumbnailURI);

        return value;
    }

    /**
     * Never returns null as long as the generic icon resource resolves.
     */
    protected final Icon getContentTypeIcon(
            ContentDescriptor pContentDescriptor) {
        Icon icon = null;

        if (pContentDescriptor != null) {
            icon = mMetadata.getSmallIconForContentType(pContentDescriptor);
        }

        if (icon == null) {
            icon = mGenericIcon;
        }

        return icon;
    }
    
    protected void setComponentState() {
        // Empty implementation.
    }

    /**
     * The local variable shadows the field to hold the old value. The field is updated before
     * firing so the listener sees the new URI.
     */
    protected final void setThumbnailURI(URI pThumbnailURI) {
        URI mThumbnailURI = this.mThumbnailURI;
        this.mThumbnailURI = pThumbnailURI;

        firePropertyChange(THUMBNAIL_URI_PROPERTY, mThumbnailURI, pThumbnailURI);
    }

    protected abstract void setThumbnailIcon(Icon pIcon);

    /**
     * Loads one thumbnail on the secondary task service; its constructor rejects a null URI.
     */
    private class LoadThumbnailTask extends StudioTask<Icon, Void> {

        private final URI mThumbnailURI;

        public LoadThumbnailTask(URI pThumbnailURI) {
            super(
                    "com.drasatia.studio.core.editors.related.ContentSummaryPropertyEditorUI.LoadThumbnailTask",
                    false);

            Validate.notNull(pThumbnailURI, "ThumbnailURI may not be null");
            mThumbnailURI = pThumbnailURI;
        }

        @Override
        protected Icon doInBackground() throws Exception {
            Icon icon = null;

            ResourceHandle handle = new ResourceHandle(mThumbnailURI);
            Client client = ContentStudio.getInstance().getClient();
            Resource resource = client.read(handle,
                    Collections.singletonList("image/png"));
            Object data = resource.getData();
            if (data instanceof BufferedImage) {
                icon = new ImageIcon((BufferedImage)data);
            }

            return icon;
        }

        @Override
        protected void succeeded(Icon pIcon) {
            super.succeeded(pIcon);

            setThumbnailIcon(pIcon);
        }

        @Override
        protected void failed(Throwable pCause) {
            // getRootCause returns null when there is no nested cause, so the original exception
            // is used for the message instead.
            Throwable rootCause = ExceptionUtils.getRootCause(pCause);
            if (rootCause == null) {
                rootCause = pCause;
            }

            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.info(String.format(
                        "Unable to load thumbnail for URI '%s' : %s",
                        mThumbnailURI, rootCause.getLocalizedMessage()));
            }
            setThumbnailIcon(FAILURE_ICON);
        }
    }

    /**
     * Immutable snapshot passed to setValueToUI. The descriptor, state, ID and thumbnail URI may
     * each be null when no source supplied them.
     */
    public final class Value {

        private final ContentDescriptor mContentDescriptor;

        private final State mState;

        private final String Id;

        private final String mTitle;

        private final URI mThumbnailURI;

        public Value(ContentDescriptor pContentDescriptor, State pState,
                String pId, String pTitle, URI pThumbnailURI) {
            mContentDescriptor = pContentDescriptor;
            mState = pState;
            Id = pId;
            mTitle = pTitle;
            mThumbnailURI = pThumbnailURI;
        }

        public ContentDescriptor getContentDescriptor() {
            return mContentDescriptor;
        }

        public State getState() {
            return mState;
        }

        public String getId() {
            return Id;
        }

        public String getTitle() {
            return mTitle;
        }

        public URI getThumbnailURI() {
            return mThumbnailURI;
        }
    }
}
