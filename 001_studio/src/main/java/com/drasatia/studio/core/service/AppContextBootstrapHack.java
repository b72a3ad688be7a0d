/*
 * Ensures the system thread group has an AWT AppContext by running a short-lived helper thread
 * inside that group. The starting thread blocks until the helper has checked for the context or
 * created it.
 */
package com.drasatia.studio.core.service;

import java.util.concurrent.CountDownLatch;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

/**
 * Makes sure an AppContext exists for the system thread group. If there is an existing
 * AppContext, it is reused.
 */
public class AppContextBootstrapHack extends AbstractStudioService {

  @Override
  protected void startService() throws Exception {
    // Searched upward from the caller's group; if no ancestor is named system, an error is logged
    // and startup continues.
    ThreadGroup systemThreadGroup = findThreadGroup( Thread.currentThread().getThreadGroup(), "system" );
    if( systemThreadGroup == null ) {
      mLogger.severe( "System thread group not found" );
    } else {
      final CountDownLatch latch = new CountDownLatch( 1 );
      Thread thread = new Thread( systemThreadGroup, new Runnable() {
        public void run() {
          try {
            if( AppContext.getAppContext() == null ) {
              mLogger.info( "Creating app context in the system thread group" );
              SunToolkit.createNewAppContext();
            } else {
              mLogger.info( "App context already exists. No need to create it." );
            }
          } finally {
            // In finally, so await below returns even if creating the context throws; that
            // exception stays on the helper thread.
            latch.countDown();
          }
        }
      } );
      thread.start();
      latch.await();
    }
  }

  @Override
  protected void stopService() throws Exception {
  }

  /**
   * Walks parent links, returning the first group whose name equals pName, or null past the root.
   */
  private ThreadGroup findThreadGroup( ThreadGroup pChild, String pName ) {
    if( pName.equals( pChild.getName() ) ) {
      return pChild;
    } else {
      return pChild.getParent() != null ? findThreadGroup( pChild.getParent(), pName ) : null;
    }
  }

}
