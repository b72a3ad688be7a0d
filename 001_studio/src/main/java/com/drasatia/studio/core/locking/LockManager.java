/*
 * Keeps a local picture of the locks held on a remote lock collection and lets the application
 * acquire, release, break and steal locks on it. Every server call runs inside a StudioTask on the
 * shared SingleThreadTaskService, and only the tasks' success callbacks change mKnownLocks. Each
 * change or failure is then reported to the registered LockListeners. refresh polls the lock feed
 * and reconciles it through sync, and the first successful poll flips the INITIALIZED bound
 * property. A lock carrying a private URI is treated as one this client created; every other known
 * lock was only seen in the feed.
 */
package com.drasatia.studio.core.locking;

import com.drasatia.abdera.LockConverter;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.exception.HandledHTTPException;
import com.drasatia.domain.lock.Lock;
import com.drasatia.domain.lock.ResourceLock;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.swing.application.SingleThreadTaskService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

public class LockManager
{
    public static final String INITIALIZED = "initialized";
    /**
     * HTTP 409 Conflict; in LockAcquireTask it is the only status that can trigger stealing an
     * existing lock.
     */
    private static final int CONFLICT = 409;
    /**
     * Accept types: a single Atom entry when re-reading one created lock, and the whole Atom feed
     * when listing every lock.
     */
    private static final List<String> ACCEPTS_LOCK =
        Collections.singletonList("application/atom+xml; type=entry");
    private static final List<String> ACCEPTS_LOCK_LIST =
        Collections.singletonList("application/atom+xml");
    /**
     * Sent with the POST in obtainLock so the server parses the body as a single Atom entry.
     */
    private static final Map<String, String> HEADERS =
        Collections.singletonMap("Content-Type",
                                 "application/atom+xml; type=entry");
    private final Logger mLogger = Logger.getLogger(this.getClass().getName());
    /**
     * Set once in the constructor from a system property; when true, an acquire that meets a 409
     * deletes the current holder's lock and retries once.
     */
    private boolean mStealLocksOnAcquire = false;
    
    public enum FailureCode
    {
        TypeAlreadyLocked,
        TypeNotLocked,
        NetworkingProblem
    }

    /**
     * Keyed by public URI, so the same lock from the feed and from a local acquire shares one
     * slot; sync and the tasks' succeeded methods are the only writers.
     */
    private final Map<URI, Lock> mKnownLocks = new HashMap<URI, Lock>();
    private final EventListenerList mListeners = new EventListenerList();
    private final ResourceHandle mLocksUri;
    /**
     * Changed only by the listener that refresh attaches while this is still false.
     */
    private boolean mInitialized = false;
    private final SingleThreadTaskService mTaskService;
    private PropertyChangeSupport mPropertyChangeSupport =
        new PropertyChangeSupport(this);
    private final LockConverter mLockConverter;
    private final Client mClient;

    public LockManager(URI pLocksUri,
                       SingleThreadTaskService pTaskService,
                       Client pClient)
    {
        Validate.notNull(pLocksUri, "Locks URI may not be null.");
        Validate.notNull(pTaskService, "TaskService may not be null");
        Validate.notNull(pClient, "Client may not be null");

        this.mLogger.log(Level.FINE,
                         "Initializing Lock Manager %s",
                         pLocksUri);

        this.mLocksUri = new ResourceHandle(pLocksUri);
        this.mTaskService = pTaskService;
        this.mLockConverter = new LockConverter();
        this.mClient = pClient;
        // Only the exact string "true" turns stealing on; "TRUE", "yes" or an unset property all
        // leave it off.
        this.mStealLocksOnAcquire = System.getProperty("com.drasatia.stealLocksOnAcquire", 
        		"false").equals("true");
    }

    public void refresh()
    {
        final LockServicePollerTask task = new LockServicePollerTask();

        // The listener is attached only until a poll has succeeded, so INITIALIZED events come
        // from the first successful poll and from failed polls before it.
        if (this.mInitialized == false)
            task.addTaskListener(new TaskListener.Adapter<Collection<Lock>, Void>()
            {
                public void succeeded(TaskEvent<Collection<Lock>> pTaskEvent)
                {
                    // Arguments are evaluated left to right, so the old value is read before the
                    // embedded assignment sets the field, giving an event from false to true.
                    mPropertyChangeSupport.firePropertyChange(INITIALIZED,
                                                              mInitialized,
                                                              mInitialized = true);
                }

                public void failed(TaskEvent<Throwable> pTaskEvent)
                {
                    // The old value is passed as true rather than read from the field, so
                    // PropertyChangeSupport does not suppress the event when the field was already
                    // false.
                    mPropertyChangeSupport.firePropertyChange(INITIALIZED,
                                                              true,
                                                              mInitialized = false);
                }

                public void cancelled(TaskEvent<Void> pTaskEvent)
                {
                    mPropertyChangeSupport.firePropertyChange(INITIALIZED,
                                                              true,
                                                              mInitialized = false);
                }

                public void interrupted(TaskEvent<InterruptedException> pTaskEvent)
                {
                    mPropertyChangeSupport.firePropertyChange(INITIALIZED,
                                                              true,
                                                              mInitialized = false);
                }

            });
        
        this.mTaskService.executeNow(task.getTask());
    }

    public void addPropertyChangeListener(String propertyName,
                                          PropertyChangeListener listener)
    {
        this.mPropertyChangeSupport.addPropertyChangeListener(propertyName,
                                                              listener);
    }

    public void removePropertyChangeListener(String propertyName,
                                             PropertyChangeListener listener)
    {
        this.mPropertyChangeSupport.removePropertyChangeListener(propertyName,
                                                                 listener);
    }

    public boolean isInitialized()
    {
        return this.mInitialized;
    }

    /**
     * Only obtainLock sets a private URI in this class, so in practice this tells locks created by
     * this client from ones that only appeared in the feed.
     */
    public boolean created(Lock pLock)
    {
        Validate.notNull(pLock, "Lock may not be null.");
        return pLock.getPrivateURI() != null;
    }

    public boolean hasLock(String pType)
    {
        Validate.notNull(pType, "Type may not be null.");

        // Returns as soon as the first lock with this fragment is met in map iteration order; its
        // created() value decides the result even if another lock has the same fragment.
        for (Lock lock : this.mKnownLocks.values())
            if (pType.equals(lock.getFragment()))
                return this.created(lock);

        return false;
    }

    public void releaseLock(Lock pLock)
    {
        Validate.notNull(pLock, "Lock may not be null.");

        // A release is queued only when no release task for an equal lock is already in the
        // service's task list and the lock is known under its public URI; otherwise the call does
        // nothing.
        if (this.pendingRelase(pLock) == false)
            if (this.mKnownLocks.containsKey(pLock.getPublicURI()))
                new LockReleaseTask(pLock).execute(this.mTaskService);
    }

    /**
     * Checks the service's current task list for a LockReleaseTask holding an equal lock;
     * LockStealTask extends LockReleaseTask, so a pending steal also counts as a pending release.
     */
    private boolean pendingRelase(Lock pLock)
    {
        // check if there's a running task
        // check if there's a task in the queue

        List<Task> tasks = this.mTaskService.getTasks();

        for (Task t : tasks)
        {
            StudioTask<?, ?> s = StudioTask.getStudioTask(t);

            if (s instanceof LockReleaseTask)
            {
                LockReleaseTask rt = ((LockReleaseTask) s);

                if (pLock.equals(rt.mLock))
                    return true;
            }
        }

        return false;
    }

    public void acquireLock(String pType)
    {
        Validate.notNull(pType, "Type may not be null.");
        this.mTaskService.executeNow(new LockAcquireTask(pType).getTask());
    }

    public void stealLock(Lock pLock)
    {
        Validate.notNull(pLock, "Lock may not be null.");
        // The steal first deletes the lock, then queues a new acquire for the same fragment from
        // its success callback.
        new LockStealTask(pLock).execute(this.mTaskService);
    }

    public void breakLock(Lock pLock)
    {
        Validate.notNull(pLock, "Lock may not be null");
        // Unlike releaseLock, this skips the pending-release and known-lock checks, so it can
        // delete a lock this manager has never recorded.
        new LockReleaseTask(pLock).execute(this.mTaskService);
    }

    public void addLockListener(LockListener pListener)
    {
        this.mListeners.add(LockListener.class, pListener);
    }

    public void removeLockListener(LockListener pListener)
    {
        this.mListeners.remove(LockListener.class, pListener);
    }

    public void removeAllLockListeners()
    {
        // getListeners returns an array built for this call, so removing listeners does not
        // disturb the loop.
        for (LockListener listener :
             this.mListeners.getListeners(LockListener.class))
            this.removeLockListener(listener);
    }

    public void releaseAllAcquiredLocks()
    {
        for (Lock lock : this.mKnownLocks.values())
            if (this.created(lock))
                this.releaseLock(lock);
    }

    /**
     * Lists only locks this client created, as private URI strings; locks seen only in the feed
     * are left out.
     */
    public List<String> getKnownLockHandles()
    {
        List<String> knownLocks = new ArrayList<String>();

        for (Lock lock : mKnownLocks.values())
            if (lock.getPrivateURI() != null)
                knownLocks.add(lock.getPrivateURI().toString());

        return Collections.unmodifiableList(knownLocks);
    }

    public Set<String> getKnownLockFragments()
    {
        // A TreeSet, so fragments come back sorted and a fragment held by several created locks
        // appears once.
        Set<String> knownLocks = new TreeSet<String>();

        for (Lock lock : mKnownLocks.values())
            if (lock.getPrivateURI() != null)
                knownLocks.add(lock.getFragment());

        return Collections.unmodifiableSet(knownLocks);
    }

    protected void fireAcquireLockFailedEvent(String pType,
                                              FailureCode pFailureCode)
    {
        // EventListenerList stores alternating class and listener entries; stepping back two from
        // length minus two notifies the newest listener first, e.g. with two listeners the length
        // is 4 and i visits 2 then 0.
        Object[] listeners = this.mListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == LockListener.class)
            {
                LockListener listener = (LockListener) listeners[i + 1];
                listener.acquireLockFailed(pType, pFailureCode);
            }
    }

    protected void fireReleaseLockFailedEvent(String pType,
                                              FailureCode pFailureCode)
    {
        Object[] listeners = this.mListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == LockListener.class)
            {
                LockListener listener = (LockListener) listeners[i + 1];
                listener.releaseLockFailed(pType, pFailureCode);
            }
    }

    protected void fireNewLockDetectedEvent(Lock pLock)
    {
        Object[] listeners = this.mListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == LockListener.class)
            {
                LockListener listener = (LockListener) listeners[i + 1];
                // created() is passed so listeners can tell locks this client made from locks only
                // seen in the feed.
                listener.lockDetected(pLock, this.created(pLock));
            }
    }

    protected void fireLockRemovedOnServerEvent(Lock pLock,
                                                boolean pReleaseRequested)
    {
        Object[] listeners = this.mListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == LockListener.class)
            {
                LockListener listener = (LockListener) listeners[i + 1];
                // pReleaseRequested is false when sync finds the lock gone from the feed and true
                // when a local release or steal deleted it.
                listener.lockRemoved(pLock, this.created(pLock), pReleaseRequested);
            }
    }

    /**
     * Reconciles the map with a full server listing by public URI. For example, known {A, B}
     * against server {B, C} removes A with a removal event, adds C with a detected event and
     * leaves B untouched. An existing entry is never replaced, so a locally created lock keeps its
     * private URI even when the feed copy lacks one.
     */
    private void sync(Collection<Lock> pServerLocks)
    {
        // first figure out which locks should be removed from app.
        Set<Lock> knownLocks = new HashSet<Lock>(this.mKnownLocks.values());

        for (Lock knownLock : knownLocks)
        {
            boolean existsOnServer = false;

            for (Lock serverLock : pServerLocks)
                if (serverLock.getPublicURI().equals(knownLock.getPublicURI()))
                {
                    existsOnServer = true;
                    break;
                }

            if (existsOnServer == false)
            {
                this.mKnownLocks.remove(knownLock.getPublicURI());
                this.fireLockRemovedOnServerEvent(knownLock, false);
            }
        }

        for (Lock serverLock : pServerLocks)
            if (this.mKnownLocks.containsKey(serverLock.getPublicURI()) == false)
            {
                this.mKnownLocks.put(serverLock.getPublicURI(), serverLock);
                this.fireNewLockDetectedEvent(serverLock);
            }
    }

    /**
     * Reads the whole lock feed in the background and converts each entry; sync runs only in
     * succeeded, so a failed read leaves the known locks unchanged.
     */
    private class LockServicePollerTask
        extends StudioTask<Collection<Lock>, Void>
    {

        public LockServicePollerTask()
        {
            super("com.drasatia.studio.core.locking.LockManager.LockServicePollerTask",
                  false);
            mLogger.log(Level.FINE,
                        "Created task. %s",
                        LockManager.this.mLocksUri.getURI());
        }


        @Override
        protected Collection<Lock> doInBackground() throws Exception
        {
            mLogger.log(Level.FINE,
                        "Task executing in background. %s",
                        LockManager.this.mLocksUri.getURI());
            
            Resource resource = mClient.read(mLocksUri, ACCEPTS_LOCK_LIST);

            Feed feed = (Feed) resource.getData();
            Collection<Lock> locks = new ArrayList<Lock>();

            for (Entry lock : feed.getEntries())
            {
                Lock l = mLockConverter.toLock(lock);
                locks.add(l);
            }

            return locks;
        }

        @Override
        protected void succeeded(Collection<Lock> pLocks)
        {
        	LockManager.this.sync(pLocks);
        }
        
        @Override
        protected void failed(Throwable pCause)
        {
            super.failed(pCause);
        }
    }

    /**
     * Creates a lock on one fragment. The result is recorded and announced in succeeded, and
     * failures are mapped to a FailureCode in failed.
     */
    private class LockAcquireTask
        extends StudioTask<Lock, Void>
    {
        private final String mFragment;

        public LockAcquireTask(String pFragment)
        {
            super("com.drasatia.studio.core.locking.LockManager.LockAcquireTask", false);
            this.mFragment = pFragment;
        }

        @Override
        protected Lock doInBackground() throws Exception
        {
        	try
        	{
        		return this.obtainLock();
        	}
        	catch (HandledHTTPException e)
        	{
        		// Only a 409 with stealing enabled is retried. The holder is found by rereading
        		// the feed, its lock is deleted on this background thread, and obtainLock runs
        		// exactly once more. A second failure, or no matching lock, propagates.
        		if (e.getStatusCode() == CONFLICT && mStealLocksOnAcquire == true)
        		{
        			// find the lock currently held on this fragment,
        			// delete it and try again
        			Lock currentLock = this.retrieveCurrentLock();
        			if (currentLock != null)
        			{
        				this.releaseLockOnThisThread(currentLock);
        				return this.obtainLock();
        			}
					// throw the original exception
					throw e;        				
        		}

        		// in all other cases, rethrow exception.
        		throw e;
        	}
        }
        
        /**
         * Runs the delete directly rather than queuing a LockReleaseTask, so the retry happens
         * inside the same background call, and no listener or map update happens for the deleted
         * lock.
         */
        private void releaseLockOnThisThread(Lock pLock) throws IOException
        {
            ResourceHandle lockHandle = 
            	new ResourceHandle(pLock.getPrivateURI() == null ?
            			pLock.getPublicURI() : pLock.getPrivateURI() );

            mClient.delete(lockHandle.toUnconditional(), null);
        }
        

        /**
         * Returns the first lock in the feed whose impliesLockOf accepts this fragment, or null
         * when none does; that null makes the caller rethrow the original conflict.
         */
        private Lock retrieveCurrentLock() throws IOException
        {
            Resource resource = mClient.read(mLocksUri, ACCEPTS_LOCK_LIST);

            Feed feed = (Feed) resource.getData();

            for (Entry entry : feed.getEntries())
            {
                Lock l = mLockConverter.toLock(entry);

                if (l.impliesLockOf(this.mFragment))
                    return l;
            }
        	
        	return null;
        }

        private Lock obtainLock() throws IOException
        {
            // The description names the local host, so other clients can see where the lock came
            // from.
            Lock resourceLock = new ResourceLock(this.mFragment,
                                                 "Lock created by: " +
                                                 InetAddress.getLocalHost());
            Entry entry = mLockConverter.toEntry(resourceLock);

            StringWriter writer = new StringWriter();
            entry.writeTo(writer);

            ResourceAdapter adapter = new ResourceAdapter(mLocksUri, writer.toString());

            // The created location is read back as a single entry so the returned lock carries the
            // server's values.
            ResourceHandle createdResource = mClient.create(adapter, HEADERS);

            Resource resResource = mClient.read(new ResourceHandle(createdResource.getURI()),
                                                ACCEPTS_LOCK);

            Entry lockEntry = (Entry) resResource.getData();
            Lock createdLock = mLockConverter.toLock(lockEntry);
            // Setting the private URI is what makes created() true for this lock, and it also
            // marks it for release by releaseAllAcquiredLocks.
            createdLock.setPrivateURI(createdResource.getURI());
            return createdLock;
        }

        @Override
        protected void succeeded(Lock pLock)
        {
            super.succeeded(pLock);
            // Recorded under the public URI, so the next sync finds it already known and fires no
            // second detected event.
            mKnownLocks.put(pLock.getPublicURI(), pLock);
            fireNewLockDetectedEvent(pLock);
        }

        @Override
        protected void failed(Throwable pThrowable)
        {
            super.failed(pThrowable);
            // An IOException is reported as a networking problem, and any other throwable as the
            // type already being locked.
            fireAcquireLockFailedEvent(this.mFragment,
                                       pThrowable instanceof IOException
                                       ? FailureCode.NetworkingProblem
                                       : FailureCode.TypeAlreadyLocked);
        }
    }

    /**
     * Deletes the lock through the inherited release logic, then queues a fresh LockAcquireTask,
     * so removal and acquire events arrive as two separate steps.
     */
    private class LockStealTask
        extends LockReleaseTask
    {
        public LockStealTask(Lock pLock)
        {
            super(pLock);
        }

        // acquire lock when the lock has been released.
        @Override
        protected void succeeded(Void pVoid)
        {
            super.succeeded(pVoid);
            // Runs only after a successful delete; if the delete fails, failed reports a release
            // failure and no acquire is attempted.
            new LockAcquireTask(this.mLock.getFragment()).execute(mTaskService);
        }
    }

    /**
     * Deletes one lock on the server; map and listener updates happen only after the delete
     * succeeds, and pendingRelase finds instances of this class in the service's task list.
     */
    private class LockReleaseTask
        extends StudioTask<Void, Void>
    {
        protected final Lock mLock;

        public LockReleaseTask(Lock pLock)
        {
            super("com.drasatia.studio.core.locking.LockManager.LockReleaseTask", false);
            this.mLock = pLock;
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            ResourceHandle lockHandle = 
            	new ResourceHandle(mLock.getPrivateURI() == null ?
            			mLock.getPublicURI() : mLock.getPrivateURI() );

            mClient.delete(lockHandle.toUnconditional(), null);
            return null;
        }

        @Override
        protected void succeeded(Void pResult)
        {
            super.succeeded(pResult);

            // Removes by public URI, the same key used by sync and the acquire task.
            mKnownLocks.remove(this.mLock.getPublicURI());
            fireLockRemovedOnServerEvent(this.mLock, true);
        }

        @Override
        protected void failed(Throwable pThrowable)
        {
            super.failed(pThrowable);
            // Every failure, networking ones included, is reported as TypeNotLocked for the lock's
            // fragment.
            fireReleaseLockFailedEvent(this.mLock.getFragment(),
                                       FailureCode.TypeNotLocked);
        }
    }
}
