package com.drasatia.studio.core.performance.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.apache.commons.lang.Validate;

/**
 * Displays an indicator panel with an error section. The panel is divided into
 * a given number of equally-sized sections and a given section can be
 * highlighted as an indicator of an error state. See {@link #mErrorIndex error
 * index property}.
 */
public final class IndicatorPanel extends JPanel {
	private static final int DIAMETER = 10;

	private static final float[] GRADIENT_FRACTIONS = { 0.0F, 0.5F, 1.0F };

	private static final Color[] GRAY_GRADIENT = {
			new Color(0xF2F2F2), new Color(0xEEEEEE), new Color(0xBBBBBB) };

	private static final Color[] RED_GRADIENT = {
			new Color(0xE29E9A), new Color(0xCF4D43), new Color(0xA64B45) };

	private final int mCount;
	/**
	 * -1 means no section is highlighted. setErrorIndex accepts -1 to mCount - 1.
	 */
	private int mErrorIndex = -1;

	/**
	 * pCount must be positive: every paint divides the width by it in drawBorder.
	 */
	public IndicatorPanel(int pCount) {
		mCount = pCount;

		// The rounded background leaves the corners unpainted, so the parent must show through.
		setOpaque(false);

		// PropertyChangeSupport skips events whose old and new values are equal, so setting the
		// current index again does not repaint.
		addPropertyChangeListener("errorIndex", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				repaint();
			}
		});
	}

	/**
	 * Indicates an error by specifying which zero-origin section that requires
	 * immediate user attention.
	 */
	public void setErrorIndex(int pErrorIndex) {
		Validate.isTrue(pErrorIndex >= -1 && pErrorIndex < mCount,
			"Invalid error index: ", pErrorIndex);

		int oldIndex = mErrorIndex;
		mErrorIndex = pErrorIndex;
		firePropertyChange("errorIndex", oldIndex, pErrorIndex);
	}

	/**
	 * Returns one of
	 * <ul>
	 * <li>A zero-origin index indicating the system section that requires
	 * attention
	 * <li>Or {@literal -1} indicating no system status errors
	 * </ul>
	 */
	public int getErrorIndex() {
		return mErrorIndex;
	}

	@Override
	protected void paintComponent(Graphics pGraphics) {
		// Drawing on a copy keeps the rendering hints and paint from leaking into the caller's
		// Graphics. The finally block disposes the copy even if painting throws.
		Graphics2D g = (Graphics2D) pGraphics.create();

		try {
			// Minus 1 keeps the border's right and bottom edges inside the component.
			int w = getWidth() - 1;
			int h = getHeight() - 1;

			paintBackground(g, 0, 0, w, h);

			if (mErrorIndex >= 0) {
				// Integer division leaves the remainder to no section. For example, w = 100 and
				// mCount = 3 give 33 px sections with dividers at 33 and 66, and the last
				// section's red fill stops before x = 100.
				int sectionWidth = w / mCount;
				paintError(g, mErrorIndex * sectionWidth, 0, sectionWidth, h,
					mErrorIndex == 0, mErrorIndex == mCount - 1);
			}

			drawBorder(g, 0, 0, w, h);
		}
		finally {
			g.dispose();
		}

		// The panel is not opaque, so the UI delegate fills no background here and the custom
		// drawing stays visible.
		super.paintComponent(pGraphics);
	}

	private void drawBorder(Graphics2D pGraphics, int x, int y, int w, int h) {
		pGraphics.setColor(java.awt.Color.GRAY);
		pGraphics.drawRoundRect(x, y, w, h, DIAMETER, DIAMETER);

		int sectionWidth = w / mCount;

		for (int i = 1; i < mCount; i++) {
			int lineX = x + (i * sectionWidth);
			pGraphics.drawLine(lineX, y, lineX, y + h);
		}
	}

	private void paintBackground(Graphics2D pGraphics, int x, int y, int w,
			int h) {
		pGraphics.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		Paint paint = new LinearGradientPaint(x, y, x, y + h,
				GRADIENT_FRACTIONS, GRAY_GRADIENT);

		pGraphics.setPaint(paint);

		pGraphics.fillRoundRect(x, y, w, h, DIAMETER, DIAMETER);
	}

	private void paintError(Graphics2D pGraphics, int x, int y, int w, int h,
			boolean pFirstSection, boolean pLastSection) {
		pGraphics.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		Paint paint = new LinearGradientPaint(x, y, x, y + h,
				GRADIENT_FRACTIONS, RED_GRADIENT);
		pGraphics.setPaint(paint);

		// A lone section is fully rounded. A first section keeps round left corners and squares
		// off its right end with a DIAMETER-wide fill. A last section squares off its left end.
		// Middle sections are plain rectangles.
		if (pFirstSection && pLastSection) {
			pGraphics.fillRoundRect(x, y, w, h, DIAMETER, DIAMETER);
		}
		else if (pFirstSection) {
			pGraphics.fillRoundRect(x, y, w, h, DIAMETER, DIAMETER);
			pGraphics.fillRect(x + w - DIAMETER, y, DIAMETER, h);
		}
		else if (pLastSection) {
			pGraphics.fillRoundRect(x, y, w, h, DIAMETER, DIAMETER);
			pGraphics.fillRect(x, y, DIAMETER, h);
		}
		else {
			pGraphics.fillRect(x, y, w, h);
		}
	}
}
