package com.drasatia.studio.core.performance.ui;

import javax.swing.Icon;

/**
 * Provides access to performance status UI elements like
 * {@linkplain #getText() text}, {@linkplain #getIcon() icon} and
 * {@linkplain #getErrorMessage() error message}.
 */
public interface UISource {
	/**
	 * Text and icon label this source in the details view. Only strictly positive error ratios let
	 * a source's message win there.
	 */
	String getText();

	Icon getIcon();

	/**
	 * Returns whether the source is currently in an error state.
	 */
	boolean isError();

	/**
	 * Returns how far the source is into its error range. This is different
	 * from {@link #isError()}! The latter method checks for system errors, but
	 * the implementation doesn't have to rely on the same mechanism for
	 * determining the ratio.
	 */
	double getErrorRatio();

	/**
	 * Counterpart to {@link #getText()}.
	 */
	String getErrorMessage();

	/**
	 * Refreshes the source's status.
	 */
	void refresh();
}
