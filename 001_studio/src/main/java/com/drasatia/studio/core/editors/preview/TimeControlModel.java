/*
 * Holds a title, a preview label, a time of day and a date as plain mutable properties with no
 * validation; each stays null until set.
 */
package com.drasatia.studio.core.editors.preview;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class TimeControlModel {
	
	private String mTitle;
	private String mPreviewLabel;
	/**
	 * Joda LocalTime and LocalDate carry no time zone, and the two are stored separately without
	 * being combined here.
	 */
	private LocalTime mTime;
	private LocalDate mDate;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(final String pTitle) {
		mTitle = pTitle;
	}

	public String getPreviewLabel() {
		return mPreviewLabel;
	}

	public LocalTime getTime() {
		return mTime;
	}

	public void setTime(final LocalTime pTime) {
		mTime = pTime;
	}

	public void setPreviewLabel(final String pPreviewLabel) {
		mPreviewLabel = pPreviewLabel;
	}

	public LocalDate getDate() {
		return mDate;
	}

	public void setDate(final LocalDate pDate) {
		mDate = pDate;
	}
}
