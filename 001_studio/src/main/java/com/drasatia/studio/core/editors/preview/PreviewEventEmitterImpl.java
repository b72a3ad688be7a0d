/*
 * Gates script events for an embedded browser page until the page is confirmed ready. Events
 * emitted before readiness are queued. When the browser reports a successful load, the emitter
 * runs the init scripts and starts a once-per-second check. It also injects a marker object into
 * the page's window. When the check finds the marker again, it replays the queued events through
 * the page's preview-events module and switches to READY. From then on, events are sent straight
 * away. Every later browser status change drops the state back to SCHEDULED, and the cycle
 * repeats.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.BrowserComponentAdapter;
import com.drasatia.studio.browser.BrowserComponentEvent;
import com.drasatia.studio.core.preview.PreviewEventEmitter;
import com.drasatia.studio.core.preview.ScriptExecuteStateChangeListener;
import com.drasatia.studio.core.util.JavaFXHelper;

import java.util.EventListener;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Worker;

import javax.swing.event.EventListenerList;

import neo.nursery.GlobalBus;
import neo.util.NameThreadFactory;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class PreviewEventEmitterImpl implements PreviewEventEmitter {
    private final Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * Evaluated afresh for every emit. If the page returns no JSObject for it, that event is not
     * delivered.
     */
    public static final String REQUIRE_PREVIEW_EVENTS = "require('preview-events')"; //$NON-NLS-1$

    private final PreviewScriptExtensionManager mPreviewScriptExtension;

    /**
     * Starts as SCHEDULED, so events emitted before the first load are queued. Only the check task
     * sets READY, and any browser status change resets it.
     */
    private PreviewEventEmitter.ScriptExecuteState mState = PreviewEventEmitter.ScriptExecuteState.SCHEDULED;

    private BrowserComponent mBrowserComponent;

    private BrowserComponentAdapter mBrowserComponentListener;

    /**
     * Holds the events emitted while not READY, in arrival order. It is drained once readiness is
     * confirmed and cleared on dispose.
     */
    private ConcurrentLinkedQueue<EventObject> mCacheEventQueue;

    private EventListenerList mEventListenerList;

    /**
     * Placed on the page's window after load. Reading it back as a SimpleObjectProperty is the
     * readiness signal the check task waits for.
     */
    private SimpleObjectProperty<String> mDummyObject;

    /**
     * A single thread, so readiness checks never run side by side. mFuture holds the current
     * periodic check.
     */
    private ScheduledExecutorService mService;

    private ScheduledFuture<?> mFuture;

    public PreviewEventEmitterImpl() {
        this.mCacheEventQueue = new ConcurrentLinkedQueue<>();
        this.mEventListenerList = new EventListenerList();
        this.mDummyObject = new SimpleObjectProperty<String>();

        this.mPreviewScriptExtension = (PreviewScriptExtensionManager) GlobalBus
                .lookupSafe("/com/drasatia/studio/preview/PreviewScriptExtensionManager"); //$NON-NLS-1$
        this.mService = Executors.newSingleThreadScheduledExecutor(new NameThreadFactory(getClass(),
                "PreviewInitChecker")); //$NON-NLS-1$
    }

    private void initListener() {
        mBrowserComponentListener = new BrowserComponentAdapter() {

            @Override
            public void statusChanged(final BrowserComponentEvent pEvent) {
                // Any status change, not only completion, first switches back to SCHEDULED, so
                // that new events queue up instead of hitting a page in transition.
                setScriptExecusionState(PreviewEventEmitter.ScriptExecuteState.SCHEDULED);
                if (pEvent.getNewValue().equals(Worker.State.SUCCEEDED)) {
                    executeInitScripts();
                    // The check starts with no delay, before the marker is injected. An early miss
                    // is absorbed by the task's catch and retried a second later.
                    startInitScriptMonitorTask();
                    injectDummyMember();
                }
            }
        };
        mBrowserComponent.addBrowserComponentListener(mBrowserComponentListener);
    }

    private void startInitScriptMonitorTask() {
        // Cancels an unfinished check from an earlier load, so only one check runs per page.
        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(true);
        }
        // Checks at 0 s, 1 s, 2 s and so on after the load. If the marker first becomes readable
        // at 2.5 s, the 3 s check flushes the queue.
        mFuture = mService.scheduleAtFixedRate(new ScriptExecutionCheckTask(), 0, 1, TimeUnit.SECONDS);
    }

    private void clearCacheScript() {
        mCacheEventQueue.clear();
    }

    private void setScriptExecusionState(PreviewEventEmitter.ScriptExecuteState pScriptExecuteState) {
        fireScriptExecuteStateChangeEvent(pScriptExecuteState);
    }

    private void executeInitScripts() {
        for (final String scriptResource : mPreviewScriptExtension.getInitScriptSource()) {
            executeScript(scriptResource);
        }
    }

    private void executeCachedScript() {
        if (!mCacheEventQueue.isEmpty()) {
            EventObject object;
            // Polls until empty, so events that arrive during the drain are also sent.
            while ((object = mCacheEventQueue.poll()) != null) {
                executeScriptMethod("emit", object.getEventType(), object.getArgs()); //$NON-NLS-1$
            }
        }
    }

    @Override
    public void emitEvent(final Object pEventType, final Object... pArgs) {
        // Any state other than READY queues the event for later replay.
        if (!mState.equals(PreviewEventEmitter.ScriptExecuteState.READY)) {
            mCacheEventQueue.add(new EventObject(pEventType, pArgs));
            return;
        }
        executeScriptMethod("emit", pEventType, pArgs); //$NON-NLS-1$
    }

    private void executeScriptMethod(final String pScriptMethod, final Object pEventType, final Object... pArgs) {
        // The module is looked up on the calling thread, and the call is posted to the FX thread.
        // JavaScript's emit receives two arguments: the event type and the whole Java argument
        // array as one value.
        final JSObject jsModule = (JSObject) mBrowserComponent.executeJavaScriptWithResult(REQUIRE_PREVIEW_EVENTS);
        if (jsModule != null && jsModule instanceof JSObject) {
            JavaFXHelper.runOnFXThread(new Runnable() {
                @Override
                public void run() {
                    mLogger.log(Level.INFO, "Emitting preveiw-event listener: " + pEventType); //$NON-NLS-1$
                    if (jsModule != null && jsModule instanceof JSObject) {
                        jsModule.call(pScriptMethod, pEventType, pArgs);
                    }
                }
            });
        }
    }

    private void injectDummyMember() {
        JavaFXHelper.runOnFXThread(new Runnable() {
            @Override
            public void run() {
                final Object window = mBrowserComponent.executeJavaScriptWithResult("window"); //$NON-NLS-1$
                if (window != null && window instanceof JSObject) {
                    ((JSObject) window).setMember("dummyPreviewMember", mDummyObject); //$NON-NLS-1$
                }
            }
        });
    }

    @Override
    public void setBrowserComponent(final BrowserComponent pBrowserComponent) {
        // Must be called before dispose and before the page loads, because it registers the load
        // listener that drives the whole cycle.
        mBrowserComponent = pBrowserComponent;
        initListener();
    }

    @Override
    public void dispose() {
        // shutdown stops the periodic check from being rescheduled.
        mService.shutdown();
        mBrowserComponent.removeBrowserComponentListener(mBrowserComponentListener);
        mCacheEventQueue.clear();

        if (mEventListenerList.getListenerCount(ScriptExecuteStateChangeListener.class) > 0) {
            // getListeners returns a copy, so removing entries inside this loop is fine.
            for (final ScriptExecuteStateChangeListener listener : mEventListenerList
                    .getListeners(ScriptExecuteStateChangeListener.class)) {
                removeScriptExecuteStateChangeListener(listener);
            }
        }
    }

    private void executeScript(final String pScript) {
        mBrowserComponent.executeJavaScript(pScript);
    }

    @Override
    public void addScriptExecuteStateChangeListener(final ScriptExecuteStateChangeListener pScriptExecuteStateChangeListener) {
        mEventListenerList.add(ScriptExecuteStateChangeListener.class, pScriptExecuteStateChangeListener);
    }

    @Override
    public void removeScriptExecuteStateChangeListener(final ScriptExecuteStateChangeListener pScriptExecuteStateChangeListener) {
        mEventListenerList.remove(ScriptExecuteStateChangeListener.class, pScriptExecuteStateChangeListener);
    }

    private void fireScriptExecuteStateChangeEvent(final ScriptExecuteState pState) {
        // The state is stored before notifying. Listeners run on the caller's thread, which is the
        // browser listener's thread or the FX thread.
        mState = pState;
        final ScriptExecuteStateChangeListener[] listeners = mEventListenerList
                .getListeners(ScriptExecuteStateChangeListener.class);
        for (final EventListener eventListener : listeners) {
            ((ScriptExecuteStateChangeListener) eventListener).stateChange(mState);
        }
    }

    /**
     * An emitted event kept for replay. It keeps the argument array reference as given.
     */
    private class EventObject {
        private Object mEventType;
        private Object[] mArgs;

        private EventObject(final Object pEventType, final Object[] pArgs) {
            this.mEventType = pEventType;
            this.mArgs = pArgs;
        }

        public Object getEventType() {
            return mEventType;
        }

        public void setEventType(final Object pEventType) {
            this.mEventType = pEventType;
        }

        public Object[] getArgs() {
            return mArgs;
        }

        public void setArgs(final Object[] pArgs) {
            this.mArgs = pArgs;
        }

    }

    private class ScriptExecutionCheckTask implements Runnable {

        @Override
        public void run() {
            // Waits for the FX work, so a check and its flush finish before the scheduler thread
            // moves on.
            JavaFXHelper.runOnFXThreadAndWait(new Runnable() {
                @Override
                public void run() {
                    final Object window = mBrowserComponent.executeJavaScriptWithResult("window"); //$NON-NLS-1$
                    if (window != null && window instanceof JSObject) {
                        try {
                            final Object property = ((JSObject) window).getMember("dummyPreviewMember"); //$NON-NLS-1$
                            // A missing or wrongly typed marker becomes an IllegalStateException.
                            // It lands in the same catch as JavaScript errors, and the check
                            // retries next tick.
                            if (!(property instanceof SimpleObjectProperty<?>)) {
                                throw new IllegalStateException();
                            }
                            // Stops further ticks. The rest of this run still flushes the queue.
                            mFuture.cancel(true);

                            if (!mCacheEventQueue.isEmpty()) {
                                mLogger.log(Level.INFO, "Emitting cached preview-event listeners"); //$NON-NLS-1$
                                executeCachedScript();
                            }
                            // READY is set only after the queue is drained, so replayed events
                            // keep their order ahead of new ones.
                            setScriptExecusionState(PreviewEventEmitter.ScriptExecuteState.READY);
                        } catch (IllegalStateException | JSException | ClassCastException eIgnore) {
                            mLogger.log(Level.INFO, "Executing init scripts"); //$NON-NLS-1$
                        }
                    }
                }
            });
        }

    }

}
