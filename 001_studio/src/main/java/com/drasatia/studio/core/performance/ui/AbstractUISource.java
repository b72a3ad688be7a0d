package com.drasatia.studio.core.performance.ui;

import com.drasatia.nursery.Inject;

import java.util.logging.Logger;

import javax.swing.Icon;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Provides access to performance status UI elements like
 * {@linkplain #getText() text}, {@linkplain #getIcon() icon} and
 * {@linkplain #getErrorMessage() error message}.
 */
abstract class AbstractUISource implements UISource {
	protected final Logger mLogger = Logger.getLogger(this.getClass()
		.getName());

	/**
	 * Resource map of the running application, looked up once when the source is created.
	 */
	protected final ResourceMap mResourceMap = Application.getInstance()
		.getContext()
		.getResourceMap();

	@Inject
	protected String mResourceKey;

	@Override
	public String getText() {
		// Resource keys are the injected key plus a suffix: ".text", ".icon" or ".error".
		// getErrorMessage may be overridden to ignore these.
		return mResourceMap.getString(mResourceKey + ".text");
	}

	@Override
	public Icon getIcon() {
		return mResourceMap.getIcon(mResourceKey + ".icon");
	}

	@Override
	public String getErrorMessage() {
		return mResourceMap.getString(mResourceKey + ".error");
	}
}
