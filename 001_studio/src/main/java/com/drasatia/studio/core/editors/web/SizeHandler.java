/*
 * Sizes a Swing panel that holds a browser component from the inline style width and height of an
 * element in the loaded page. Each call to the wrapper's getPreferredSize starts a background task
 * and returns the last size stored in a client property. When the task finds a different size, it
 * stores it and revalidates, so layout asks again. Storing the property also fires a property
 * change that callers can listen to. A negative default width or height is never queried from the
 * page and follows the panel's current size instead.
 */
package com.drasatia.studio.core.editors.web;

import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.core.StudioTask;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdesktop.application.Application;

public final class SizeHandler {
    /**
     * This is the client property key on the wrapper panel. putClientProperty fires a property
     * change under this name.
     */
    public static final String SIZE_PROPERTY = "BrowserComponent.size";
    private final JComponent mComponent;
    private final BrowserComponent mBrowserComponent;
    private final String mElementId;
    private final Dimension mDefaultDimension;

    private SizeHandler(final JComponent pComponent, final BrowserComponent pBrowserComponent, final String pElementId,
            final Dimension pDefaultDimension) {
        mComponent = Objects.requireNonNull(pComponent, "Component is null");
        mBrowserComponent = Objects.requireNonNull(pBrowserComponent, "BrowserComponent is null");
        mElementId = Objects.requireNonNull(pElementId, "Element id null null");
        // The default is copied, so later edits to the caller's Dimension do not change it.
        mDefaultDimension = new Dimension(Objects.requireNonNull(pDefaultDimension, "Default dimension is null"));

        // register initial information
        mComponent.putClientProperty(SIZE_PROPERTY, mDefaultDimension);
    }

    public void calculateSize() {
        // The script query runs on the application's task service named secondary, not on the
        // calling thread.
        new CalculateTask().execute(Application.getInstance().getContext().getTaskService("secondary"));
    }

    private class CalculateTask extends StudioTask<Dimension, Void> {
        public CalculateTask() {
            super("com.drasatia.studio.core.editors.web.SizeHandler.CalculateTask", false);
        }

        @Override
        protected Dimension doInBackground() throws Exception {
            // Only positive defaults are queried. A default of (-1, 30) keeps width -1 and asks
            // the page only for the height.
            final Dimension dimension = new Dimension(mDefaultDimension);

            if (mDefaultDimension.width > 0) {
                dimension.width = getStyleProperty("width", mDefaultDimension.width);
            }

            if (mDefaultDimension.height > 0) {
                dimension.height = getStyleProperty("height", mDefaultDimension.height);
            }

            return dimension;
        }

        @Override
        protected void succeeded(final Dimension pDimension) {
            super.succeeded(pDimension);

            final Dimension oldSize = (Dimension) mComponent.getClientProperty(SIZE_PROPERTY);

            // The size is stored and revalidated only when it differs. Each revalidate leads to
            // getPreferredSize, which starts another calculation, and an unchanged size ends that
            // cycle.
            if (!pDimension.equals(oldSize)) {
                mComponent.putClientProperty(SIZE_PROPERTY, pDimension);
                mComponent.revalidate();
            }
        }
    }

    private int getStyleProperty(final String pProperty, final int pDefaultValue) {
        // With element id viewport and property height the script reads that element's
        // style.height, or yields null when no element has that id.
        final String script = String.format(
                "document.getElementById('%1$s') ? document.getElementById('%1$s').style.%2$s : null", mElementId,
                pProperty);

        // A null result becomes the text "null", which then fails to parse and gives the default.
        String result = String.valueOf((Object) mBrowserComponent.executeJavaScriptWithResult(script));
        result = StringUtils.removeEndIgnoreCase(result, "px");

        // For example "250px" gives 250, while "", "null" or "50%" fail to parse and return the
        // default.
        return NumberUtils.toInt(result, pDefaultValue);
    }

    public static JPanel wrap(final BrowserComponent pBrowserComponent, final String pElementId,
            final Dimension pDefaultDimension) {
        return new WrapperPanel(pBrowserComponent, pElementId, pDefaultDimension);
    }

    private static class WrapperPanel extends JPanel {
        private final SizeHandler mSizeHandler;

        private WrapperPanel(final BrowserComponent pBrowserComponent, final String pElementId,
                final Dimension pDefaultDimension) {
            mSizeHandler = new SizeHandler(this, pBrowserComponent, pElementId, pDefaultDimension);

            setLayout(new BorderLayout());
            add(pBrowserComponent.getRootComponent(), BorderLayout.CENTER);
        }

        @Override
        public Dimension getPreferredSize() {
            // This starts a new background calculation but returns the size stored by an earlier
            // one.
            mSizeHandler.calculateSize();

            Dimension size = (Dimension) getClientProperty(SIZE_PROPERTY);

            // The property is null when a caller has cleared it, as PopupHandler does.
            if (size == null) {
                size = mSizeHandler.mDefaultDimension;
            }

            // The size is copied so the adjustments below never change the stored property or the
            // defaults.
            size = new Dimension(size);

            // A negative width follows the panel's actual width, so (-1, 30) on a panel 200 wide
            // gives 200 x 30.
            if (size.width < 0) {
                size.width = getWidth();
            }

            if (size.height < 0) {
                size.height = getHeight();
            }

            return size;
        }
    }

}
