/*
 * Polls files for changes and deletion and calls the registered listeners. It is itself the
 * TaskFactory it hands to DefaultTaskScheduler: adding the first listener schedules it every five
 * seconds, and each run's task calls doMonitor, which compares each watched file's lastModified
 * with the stored stamp. Listener lists and stamps are kept in two maps keyed by File and touched
 * only in synchronized methods, and the schedule entry is removed once no watched file remains.
 */
package com.drasatia.studio.core.schedule;

import com.drasatia.studio.core.StudioTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Task;

public class FileMonitor implements TaskScheduler.TaskFactory
{
    public static interface FileChangeListener
    {
        public void fileChanged(File pFile) throws Exception;
        public void fileDeleted(File pFile) throws Exception;
    }

    private static final long TIMER_DELAY = TimeUnit.SECONDS.toMillis(5);

    private static FileMonitor sInstance = null;
    /**
     * Each watched file maps to its listeners; a listener added twice for one file is called twice
     * per event.
     */
    private Map<File, List<FileChangeListener>> mListenerMap = new HashMap<File, List<FileChangeListener>>();
    /**
     * Holds the last seen lastModified per file; a change fires only when the file reports a later
     * time than this.
     */
    private Map<File, Long> mFileTimeStampMap = new HashMap<File, Long>();

    private FileMonitor()
    {
        // restrict constructor
    }

    public static FileMonitor getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new FileMonitor();
        }

        return sInstance;
    }

    @Override
    public Task<Void, Void> createTask()
    {
        // Each scheduler run gets a new task whose background work is one pass of doMonitor.
        return new StudioTask<Void, Void>(FileMonitor.class.getName(), false)
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                doMonitor();
                return null;
            }
        }.getTask();
    }

    private synchronized void doMonitor()
    {
        // Deleted files are collected and removed after the loop, because removing from the
        // HashMap while iterating over its entry set would break the iteration.
        final List<File> deletedFiles = new ArrayList<File>();

        for (final Map.Entry<File, List<FileChangeListener>> entry : mListenerMap.entrySet())
        {
            final File aFile = entry.getKey();

            if (!aFile.exists())
            {
                // Listeners hear of a deletion once, since the file and its listeners are dropped
                // at the end of this pass.
                fireFileDeleteEvents(aFile, entry.getValue());
                deletedFiles.add(aFile);
            }
            else if (aFile.lastModified() > mFileTimeStampMap.get(aFile).longValue())
            {
                // Example: the stored stamp is 1000 and the file now reports 2500, so the
                // listeners are told once and the stamp becomes 2500; later polls stay quiet until
                // the file changes again.
                fireFileChangeEvents(aFile, entry.getValue());
                mFileTimeStampMap.put(aFile, aFile.lastModified());
            }

        }

        for (final File deletedFile : deletedFiles)
        {
            removeAllListenerFor(deletedFile);
        }
    }

    private void fireFileDeleteEvents(final File pFile, final List<FileChangeListener> pListeners)
    {
        for (final FileChangeListener listener : pListeners)
        {
            // Each listener's exception is caught and printed, so the remaining listeners for the
            // file are still called.
            try
            {
                listener.fileDeleted(pFile);
            }
            catch (final Exception ex)
            {
                System.out.println(String.format("Delete Listener threw exception for file %s. Message: %s", pFile.getAbsolutePath(), ex.getMessage()));
            }
        }
    }

    private void fireFileChangeEvents(final File pFile, final List<FileChangeListener> pListeners)
    {
        for (final FileChangeListener listener : pListeners)
        {
            try
            {
                listener.fileChanged(pFile);
            }
            catch (final Exception ex)
            {
                System.out.println(String.format("Change Listener threw exception for file %s. Message: %s", pFile.getAbsolutePath(), ex.getMessage()));
            }
        }
    }

    public synchronized void addFileChangeListener(final File pFile, final FileChangeListener pListener)
    {
        Validate.notNull(pFile, "You may not add a null file for monitoring");
        Validate.notNull(pListener, "You may not add a null listener to the monitor");

        if (!pFile.exists())
            throw new IllegalArgumentException("You may not monitor a file that does not exist. File name: " + pFile.getAbsolutePath());

        // Safety initiator
        if (mListenerMap.size() == 0)
            getTaskFactory().schedule(getTaskID(), this, TIMER_DELAY);

        try
        {
            List<FileChangeListener> listeners = mListenerMap.get(pFile);

            if (listeners == null)
            	listeners = new ArrayList<FileChangeListener>();
            
            listeners.add(pListener);
            mListenerMap.put(pFile, listeners);
            // Adding a listener to a file that is already watched resets its stamp to the current
            // time, so changes made before this call are not reported.
            mFileTimeStampMap.put(pFile, pFile.lastModified());
        }
        catch (Exception e)
        {
            // Any failure while registering drops all listeners for the file, which also
            // unschedules the monitor if no files remain.
            removeAllListenerFor(pFile);
        }
    }

    /**
     * Also called from doMonitor. The scheduler entry is removed with interruption not allowed, so
     * a pass that is running is not interrupted.
     */
    public synchronized void removeAllListenerFor(final File pFile)
    {
        Validate.notNull(pFile, "You may not remove listeners for a null file");

        mListenerMap.remove(pFile);
        mFileTimeStampMap.remove(pFile);

        // Safety terminator
        if (mListenerMap.size() == 0)
            getTaskFactory().remove(getTaskID(), false);
    }

    public synchronized void removeListener(final File pFile, final FileChangeListener pListener)
    {
        Validate.notNull(pFile, "You may not remove listeners for a null file");
        Validate.notNull(pListener, "You may not remove a null listener");

        final List<FileChangeListener> listeners = mListenerMap.get(pFile);

        if (listeners != null)
        {
            // List.remove drops only the first matching listener, and an emptied list removes the
            // file from the listener map.
            listeners.remove(pListener);

            if (listeners.size() == 0)
                mListenerMap.remove(pFile);
            else
                mListenerMap.put(pFile, listeners);

            // Safety terminator
            if (mListenerMap.size() == 0)
                getTaskFactory().remove(getTaskID(), false);
        }
    }

    private TaskScheduler getTaskFactory()
    {
        return DefaultTaskScheduler.getInstance();
    }

    private String getTaskID()
    {
        // The ID comes from this instance's hash code, so scheduling and removal by the same
        // instance agree on one ID.
        return String.format("FileMonitor_%s", hashCode());
    }
}
