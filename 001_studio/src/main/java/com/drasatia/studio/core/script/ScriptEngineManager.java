/*
 * Creates one shared RhinoScriptEngine on first request and binds the notifier, the studio context
 * and the XMLHttpRequest factory into its global scope. It then loads a fixed list of classpath
 * scripts on a one-thread TaskService. Listeners registered for INITIAL_JS_LOADED learn when every
 * listed script has gone through evaluation. Separately, a NotificationPollTask is given the same
 * queue as the Notifier bound into scripts, plus a callback that returns the registered
 * NotificationListeners, and it is started and stopped on demand.
 */
package com.drasatia.studio.core.script;

import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.notification.Notification;
import com.drasatia.studio.core.notification.NotificationListener;
import com.drasatia.studio.core.script.http.XMLHttpRequestFactory;
import com.drasatia.studio.core.script.notifier.NotificationPollTask;
import com.drasatia.studio.core.script.notifier.Notifier;
import com.drasatia.studio.core.script.rhino.RhinoScriptEngine;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import neo.util.NameThreadFactory;

import org.apache.commons.io.IOUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskService;

public class ScriptEngineManager
{
    public static final String INITIAL_JS_LOADED = "initialScriptLoaded";
    private final Logger mLogger = Logger.getLogger(getClass().getName());
    private final PropertyChangeSupport mChangeSupport;
    /**
     * The scripts are evaluated in this order, one after another, so later scripts may rely on
     * names that earlier ones define.
     */
    private final List<String> mInitialScripts = new ArrayList<String>()
    {
        {
            add("/com/drasatia/studio/core/script/require.js");
            add("/com/drasatia/studio/core/script/console.js");            
            add("/com/drasatia/studio/core/script/notifier.js");
            add("/com/drasatia/studio/core/script/event-emitter.js");
            add("/com/drasatia/studio/core/script/actions.js");
            add("/com/drasatia/studio/core/script/timer.js");
            add("/com/drasatia/studio/core/script/content-studio.js");                  
        }
    };
            
    private final XMLHttpRequestFactory xmlHttpRequestFactory = new XMLHttpRequestFactory();
    private final TaskService mTaskService;
    private ScriptEngine mScriptEngine;
    private final Notifier mNotifier;
    private NotificationPollTask mNotificationPollTask;
    private final BlockingQueue<Notification> mNotificationQueue;
    private final EventListenerList mEventListenerList = new EventListenerList();    
    private final JsStudioContext mJsStudioContext;
            
    public ScriptEngineManager(final JsStudioContext pContext)
    {
        // With a single thread, the initial-script task runs apart from other application tasks,
        // one task at a time.
        mTaskService = new TaskService(ScriptEngineManager.class.getName() + ".TaskService", Executors.newSingleThreadExecutor(new NameThreadFactory(getClass(), "TaskService")));
        mNotificationQueue = new LinkedBlockingQueue<Notification>();
        mNotifier = new Notifier(mNotificationQueue);
        mJsStudioContext = pContext;
        mChangeSupport = new PropertyChangeSupport(this);
    }

    public ScriptEngine getEngine()
    {
        // Double-checked creation: the first caller builds the engine under the lock, and later
        // callers reuse it.
        ScriptEngine scriptEngine = mScriptEngine;
        if(scriptEngine == null)
        {
            synchronized(this)
            {
                scriptEngine = mScriptEngine;
                if(scriptEngine == null)
                {
                    scriptEngine = new RhinoScriptEngine();
                    // Stored before loadInitialScripts, which binds values through mScriptEngine
                    // and whose task later evaluates with it.
                    mScriptEngine = scriptEngine;
                    loadInitialScripts();
                }
            }
        }
        return mScriptEngine;
    }
    
    public void addNotificationListener(NotificationListener pNotificationListener)
    {
        mEventListenerList.add(NotificationListener.class, pNotificationListener);
    }
  
    public void removeNotificationListener(NotificationListener pNotificationListener)
    {
        mEventListenerList.remove(NotificationListener.class, pNotificationListener);
    }
    
    private void loadInitialScripts()
    {
        mScriptEngine.addToGlobalBinding("javaNotifier", mNotifier);
        mScriptEngine.addToGlobalBinding("jsStudioContext", mJsStudioContext);
        mScriptEngine.addToGlobalBinding("XMLHttpRequest", xmlHttpRequestFactory);
	    // The bindings are added synchronously before the scripts are queued, so they exist when
	    // the scripts run. getEngine may return before the scripts have been evaluated.
	    new ScriptFileTask().execute(mTaskService);
    }

    public void startNotificationPollTask()
    {
        if(mNotificationPollTask == null)
        {
            NotificationPollTask.Callback callback = new NotificationPollTask.Callback()
            {
				@Override
				public NotificationListener[] getListeners() 
				{
					// Looked up at each call, so listeners added or removed after the task starts
					// take effect.
					return mEventListenerList.getListeners(NotificationListener.class);
				}
            };

            // Only one poll task exists at a time. The queue is emptied first, so notifications
            // queued before the start are dropped.
            mNotificationQueue.clear();
            mNotificationPollTask = new NotificationPollTask(mNotificationQueue, callback);
            final TaskService taskService = Application.getInstance().getContext().getTaskService("secondary");
            mNotificationPollTask.execute(taskService);
            mLogger.log(Level.INFO, "Started NotificationPollTask ...");
        }
    }

    public void stopNotificationPollTask()
    {
        if(mNotificationPollTask != null)
        {
            mNotificationPollTask.cancel(true);
            mLogger.log(Level.INFO, "Canceling notificationPollTask...");
            // Clearing the field lets a later start create a fresh task.
            mNotificationPollTask = null;
        }
    }
    
    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener)
    {
    	mChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }
    
    private class ScriptFileTask extends StudioTask<Void, Map.Entry<String, String>>
    {
        private int mProcessedCount = 0;

        protected ScriptFileTask()
        {
            super("com.drasatia.studio.core.script.ScriptEngineManager.ScriptFileTask", false);
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            for(String scriptPath : ScriptEngineManager.this.mInitialScripts)
            {
				final InputStream inputStream = getClass().getResourceAsStream(scriptPath);
				// Each resource is read fully into a String on the background thread, and
				// evaluation happens later in process.
				final String script = IOUtils.toString(inputStream);
                if(script != null)
                {
                    // The path and the text travel together so that eval can report the path as
                    // the script name.
                    publish(new AbstractMap.SimpleImmutableEntry<String, String>(scriptPath, script));
                }

                IOUtils.closeQuietly(inputStream);
			}           
                
            return null;
        }

        @Override
        protected void process(final List<Map.Entry<String, String>> pScripts)
        {
	        for(Map.Entry<String, String> script : pScripts)
	        {
		        try
		        {
			        ScriptEngineManager.this.mScriptEngine.eval(script.getValue(), script.getKey());
		        }
		        catch(ScriptException e)
		        {
			        mLogger.log(Level.WARNING, "Error executing initial script: " + e.getMessage());
		        }
		        // Counted whether eval succeeded or failed, and accumulated across process
		        // batches, because publish may deliver the scripts in several calls.
		        mProcessedCount++;
	        }
            
	        if(mProcessedCount == ScriptEngineManager.this.mInitialScripts.size())
	        {
		        // Null old and new values still fire, because PropertyChangeSupport skips only
		        // equal non-null values. With seven scripts, the event fires when the count
		        // reaches 7.
		        ScriptEngineManager.this.mChangeSupport.firePropertyChange(INITIAL_JS_LOADED, null, null);
	        }
        }
    }
}
