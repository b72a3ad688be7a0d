/*
 * Base for studio services, giving each subclass a logger named after its concrete class.
 */
package com.drasatia.studio.core.service;

import java.util.logging.Logger;

import neo.nursery.AbstractNurseryService;

public abstract class AbstractStudioService extends AbstractNurseryService {
  protected final Logger mLogger = Logger.getLogger( getClass().getName() );
}
