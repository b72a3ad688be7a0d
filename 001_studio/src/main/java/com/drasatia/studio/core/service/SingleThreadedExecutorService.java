package com.drasatia.studio.core.service;

import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.nursery.Inject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import neo.util.NameThreadFactory;

/**
 * A micro-Quartz implementation that runs at a specified interval.
 */
public abstract class SingleThreadedExecutorService extends AbstractStudioService {

  /**
   * Both are in seconds and are checked when the service starts.
   */
  @Inject protected int mDelay;
  @Inject protected int mInterval;

  protected ScheduledExecutorService mExecutor;

  @Override
  protected final void startService() throws Exception {
    validateIsTrue( mDelay >= 0, "Delay is negative" );
    validateIsTrue( mInterval > 0, "Interval is not positive" );

    // One thread, so runs of singleExecute never overlap; a run longer than the interval delays
    // the next one.
    mExecutor = Executors.newSingleThreadScheduledExecutor( 
        new NameThreadFactory( getClass(), "executor" ) );

    // First run after mDelay seconds, then every mInterval seconds.
    mExecutor.scheduleAtFixedRate( new SafeRunnable() {
      public void safeRun() {
        // Skips any run that fires while the service does not report itself running.
        if( SingleThreadedExecutorService.this.isServiceRunning() ) {
          singleExecute();
        }
      }
    }, mDelay, mInterval, TimeUnit.SECONDS );

    // Called after scheduling; with mDelay 0 the first run may start before this returns.
    startExecutor();
  }

  @Override
  protected final void stopService() throws Exception {
    if( mExecutor != null ) {
      // Interrupts a run in progress; the executor is gone before stopExecutor is called.
      mExecutor.shutdownNow();
      mExecutor = null;
    }
    stopExecutor();
  }

  /**
   * @throws Exception in subclass.
   */
  protected abstract void startExecutor() throws Exception;
  
  /**
   * This method will be run on the executor service pool.
   */
  protected abstract void singleExecute();

  /**
   * @throws Exception in subclass.
   */
  protected abstract void stopExecutor() throws Exception;
}
