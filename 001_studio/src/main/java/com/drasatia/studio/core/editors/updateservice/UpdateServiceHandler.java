package com.drasatia.studio.core.editors.updateservice;

import com.drasatia.abdera.VDFConverter;
import com.drasatia.abdera.VDFConverterFactory;
import com.drasatia.abdera.vdf.Field;
import com.drasatia.abdera.vdf.Payload;
import com.drasatia.common.util.Observable;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.schedule.DefaultTaskScheduler;
import com.drasatia.studio.core.schedule.TaskScheduler;
import com.drasatia.studio.core.tasks.NoTask;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

/**
 * This class is responsible for updating<code>Payloads</code> with the update service.
 * 
 * <P>
 * The mechanism that supports this UI functionality is structured in these classes:
 * <ul>
 * <li>{@link PropertyEditorCreatedListener}:</br>Listens to propertyEditor
 * creation. If an editor contains an updateservice reference, the listener make sure this is handled properly,
 * using the following classes.</li>
 * <li>{@link FieldUpdateServiceFactory}:</br>Chooses the kind of {@link FieldUpdateService} from the property type.</li>
 * <li>{@link FieldUpdateService}:</br>Keeps the information about a single updateservice and its corresponding property.</li>
 * <li>{@link FieldUpdateServiceDelegator}:</br>Fires a delayed request to the
 * updateservice handler on behalf of the
 * {@link FieldUpdateService}.</li>
 * <li>{@link UpdateServiceHandler}:</br>Copies the content, converts it to a
 * payload and sends it to the update service. Fires the received fields
 * to the registered {@link FieldValueUpdatedListener} instances.</li>
 * </ul>
 * </p>
 */
public class UpdateServiceHandler implements Observable, Disposable {

    /**
     * This interval is handed to DefaultTaskScheduler with the task factory. It is separate from
     * the 250 ms delay in FieldUpdateServiceDelegator.
     */
    private static final int UPDATE_SERVICE_INTERVAL = 1000;

    /**
     * Logger.
     */
    private final Logger mLogger;
    /**
     * Property support.
     */
    private final PropertyChangeSupport mPropertyChangeSupport;
    /**
     * Context Content element.
     */
    private Content mContent;
    /**
     * virtual binding instance.
     */
    private final CompositeBinding<Object> mBinding;
    /**
     * The converter to handle the translations between VDF payloads and content objects.
     */
    private VDFConverter mVDFConverter;
    /**
     * Content queue, for multiplexing update calls.
     */
    private final Queue<UpdateServiceURIContentMapper> mContentQueue;
    /**
     * TaskId.
     */
    private final String mTaskId;

    /**
     * Creates an <code>UpdateServiceHandler</code> instance.
     * 
     * @param pContent
     *            content edited, may not be <code>null</code>.
     * @param pBinding
     *            property binding, may not be <code>null</code>.
     */
    public UpdateServiceHandler(Content pContent, CompositeBinding<Object> pBinding) {
        mLogger = Logger.getLogger(getClass().getName());
        // A random id lets each handler be scheduled and removed on its own in the shared
        // DefaultTaskScheduler instance.
        mTaskId = UUID.randomUUID().toString();
        mContent = pContent;
        mBinding = pBinding;
        mPropertyChangeSupport = new PropertyChangeSupport(this);
        mVDFConverter = VDFConverterFactory.createVDFConverter();
        // The queue is concurrent because requests are offered from the Swing timer on the event
        // thread and polled by the background task.
        mContentQueue = new ConcurrentLinkedQueue<>();
        // Scheduling starts in the constructor. dispose removes it again under mTaskId.
        startContentUpdateServiceTask();
    }

    /**
     * Queue a request to an update-service for the edited content. The reply
     * payload is handled by the {@link ContentUpdateServiceRequestTask}, which
     * fires a property change for each <code>Field</code> received.
     * 
     * @param pRequestURI
     *            service-request URI, may not be <code>null</code>.
     */
    public void requestUpdateService(URI pRequestURI) {
        Validate.notNull(pRequestURI, "Request service uri may not be null");
        BindingState bindingState = mBinding.getState();
        // While the binding is unbound, requests are dropped, not queued.
        if (bindingState != BindingState.UNBOUND) {
            mLogger.log(Level.INFO, String.format("New update service request for %s", pRequestURI));
            // The binding is written into a copy, so mContent itself is never changed here. Each
            // queued entry also keeps the UI values as they were at request time.
            Content editedContent = mContent.copy();
            mBinding.writeTo(editedContent, true);
            UpdateServiceURIContentMapper contentURIMapper = new UpdateServiceURIContentMapper(pRequestURI, editedContent);
            // Every request is queued, even if its URI is already queued; only
            // FieldUpdateServiceDelegator merges bursts.
            mContentQueue.offer(contentURIMapper);
        }
    }

    /**
     * Get the unique identifier of this element.
     * 
     * @return the model URI of this content element.
     */
    private URI getModelURI(ContentDescriptor pDescriptor) {
        // The descriptor id serves as the model URI when the content is converted to a payload.
        return pDescriptor.getId();
    }

    /**
     * Loop the result fields of the received Payload and fire a property change
     * named after each field, with the field as new value.
     *
     * @param pPayload content payload instance, may not be <code>null</code>.
     */
    private void handlePayLoad(Payload pPayload) {
        for (Field field : pPayload.getFields()) {
            // The old value is null so that PropertyChangeSupport never suppresses the event as
            // unchanged, even when the same field arrives twice. Listeners registered under the
            // field's name receive it.
            mPropertyChangeSupport.firePropertyChange(field.getName(), null, field);
        }
    }

    /**
     * Add an <code>PropertyChangeListener</code>.
     * 
     * @param pListener
     *            a property-change listener, may not be <code>null</code>.
     */
    public void addPropertyChangeListener(PropertyChangeListener pListener) {
        mPropertyChangeSupport.addPropertyChangeListener(pListener);
    }

    /**
     * Add the supplied <code>PropertyChangeListener</code> to the list of
     * listeners for the supplied property.
     * 
     * @param pPropertyName
     *            the property name, may be <code>null</code>.
     * @param pListener
     *            the event listener, may not be <code>null</code>.
     * @see Observable
     */
    @Override
    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mPropertyChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }

    /**
     * Remove the supplied <code>PropertyChangeListener</code>.
     * 
     * @param pListener
     *            the event listener, may not be <code>null</code>.
     * @see Observable
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener pListener) {
        mPropertyChangeSupport.removePropertyChangeListener(pListener);
    }

    /**
     * Remove the supplied <code>PropertyChangeListener</code> from the list of
     * listeners for the supplied property.
     * 
     * @param pPropertyName
     *            the property name, may be <code>null</code>.
     * @param pListener
     *            the event listener, may not be <code>null</code>.
     * @see Observable
     */
    @Override
    public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mPropertyChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
    }

    /**
     * Retrieve the registered <code>PropertyChangeListener</code>s.
     * 
     * @return the property-change listeners.
     * @see Observable
     */
    @Override
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return mPropertyChangeSupport.getPropertyChangeListeners();
    }

    /**
     * Stop and clean up the Content update service complex.
     * 
     * @param pMayInterruptIfRunning
     *            <code>true</code> maybe interrupt task, <code>false</code>
     *            always run till completion (successful or not).
     */
    protected final void stopContentUpdateServiceTask(boolean pMayInterruptIfRunning) {
        DefaultTaskScheduler.getInstance().remove(mTaskId, pMayInterruptIfRunning);
    }

    /**
     * Initialize the Content update service complex.
     */
    protected final void startContentUpdateServiceTask() {
        // The task runs on the "secondary" task service of the application context.
        DefaultTaskScheduler.getInstance().schedule(mTaskId, new ContentUpdateServiceTaskFactory(), UPDATE_SERVICE_INTERVAL,
                Application.getInstance().getContext().getTaskService("secondary"));
    }

    /**
     * Retrieve the <code>PropertyChangeListener</code>s registered
     * for the supplied property.
     * 
     * @param pPropertyName
     *            the property name, may not be <code>null</code>.
     * @return the property-change listeners of the given property.
     * @see Observable
     */
    public PropertyChangeListener[] getPropertyChangeListeners(String pPropertyName) {
        return mPropertyChangeSupport.getPropertyChangeListeners(pPropertyName);
    }

    @Override
    public void dispose() {
        // Removal may interrupt a running request task.
        stopContentUpdateServiceTask(true);
    }

    /**
     * Posts the queued content to the update service and publishes the received payloads.
     */
    private class ContentUpdateServiceRequestTask extends StudioTask<Void, Payload> {

        private final UpdateServiceClient mUpdateServiceClient;

        ContentUpdateServiceRequestTask() {
            super("com.drasatia.studio.core.editors.updateservice.UpdateServiceHandler.ContentUpdateServiceTask", false);
            mUpdateServiceClient = new UpdateServiceClient();
        }

        @Override
        protected Void doInBackground() throws Exception {
            Payload updatedPayload;
            try {
                // The queue is drained in FIFO order. Requests added during the drain are sent in
                // the same run.
                while (!mContentQueue.isEmpty()) {
                    UpdateServiceURIContentMapper mapper = mContentQueue.poll();
                    mLogger.log(Level.INFO, String.format("content %s from the queue.", mapper.getUpdateServiceURI()));

                    Payload payload = convertPayloadFrom(mapper.getContent());
                    updatedPayload = mUpdateServiceClient.doPOST(mapper.getUpdateServiceURI(), payload);

                    if (updatedPayload != null) {
                        mLogger.log(Level.INFO, "Payload received from update service");
                        // publish hands payloads to process on the event thread, so listeners
                        // update Swing components there, in the order received.
                        publish(updatedPayload);
                    }
                }
            } catch (RuntimeException ignore) {
                // A runtime exception ends this drain. Entries not yet polled stay queued for a
                // later run.
                Thread.currentThread().interrupt();
                mLogger.log(Level.WARNING, "ContentUpdateServiceTask is stopped");
            }
            return null;
        }

        @Override
        protected void process(List<Payload> pUpdatedPayloads) {
            for (Payload payload : pUpdatedPayloads) {
                handlePayLoad(payload);
            }
        }

        private Payload convertPayloadFrom(Content pContent) {
            // Each payload is built from the snapshot taken in requestUpdateService, not from the
            // live content.
            return mVDFConverter.toVDF(pContent, getModelURI(pContent.getDescriptor()));
        }
    }

    private class ContentUpdateServiceTaskFactory implements TaskScheduler.TaskFactory {

        @Override
        public Task<Void, Payload> createTask() {
            // When the queue is empty, a NoTask is returned and no client or request task is
            // built. Entries that arrive after this check wait for a later creation.
            return mContentQueue.size() == 0 ? new NoTask<Void, Payload>() : new ContentUpdateServiceRequestTask().getTask();
        }
    }

    /**
     * This pairs a service URI with the content snapshot to post to it.
     */
    private class UpdateServiceURIContentMapper {

        private final URI mUpdateServiceUri;
        private final Content mContent;

        public UpdateServiceURIContentMapper(URI pUri, Content pContent) {
            mUpdateServiceUri = pUri;
            mContent = pContent;
        }

        public URI getUpdateServiceURI() {
            return mUpdateServiceUri;
        }

        public Content getContent() {
            return mContent;
        }
    }
}
