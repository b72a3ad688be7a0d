/*
 * Shows a web preview in a browser component placed inside a fixed-width panel on a gray
 * background. navigate stores the URI and refresh loads it into the browser component, which is
 * also handed to the event emitter and added to the resource recorder. The preview panel's width
 * comes from DEFAULT_WIDTH, which reSize can change, and its height follows the root panel's
 * visible height. Both are recomputed when the root panel resizes and when a page load succeeds.
 * initComponents must run before initListeners and initLayout, and dispose detaches both
 * listeners.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.BrowserComponentAdapter;
import com.drasatia.studio.browser.BrowserComponentEvent;
import com.drasatia.studio.browser.spi.BrowserComponentSpi;
import com.drasatia.studio.core.preview.PreviewEventEmitter;
import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.DisposableUIInitSequence;
import com.drasatia.swing.SwingHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.logging.Logger;

import javafx.concurrent.Worker;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PreviewBrowserUI implements DisposableUIInitSequence {

    /**
     * Width of the preview panel in pixels; reSize overwrites it, so it holds the current width
     * rather than a constant.
     */
    private int DEFAULT_WIDTH = 1280;
	private int DEFAULT_HEIGHT = 1024;

    private final PreviewModel mPreviewModel;
    
    private JPanel mRootPanel;

    private JPanel mPreviewPanel;

    /**
     * Null until navigate is called; refresh reloads whatever URI is stored.
     */
    private URI mURI;

    private BrowserComponent mBrowserComponent;

    private BrowserComponentAdapter mBrowserComponentListener;

    private PropertyChangeListener mExecuteScriptMethod;

    private PropertyChangeListener mExecuteInitScript;

    private PreviewEventEmitter mEventEmitter;

    protected final static Logger mLogger = Logger.getLogger(PreviewBrowserUI.class.getName());

    private ResourceRecorder mResourceRecorder;

    private ComponentListener mRootPanelListener;

    /**
     * 
     * Constructs this UI with the given article preview model.
     * 
     * @param pPreviewModel
     *            the article preview model.
     */
    public PreviewBrowserUI(PreviewModel pPreviewModel, PreviewEventEmitter pPreviewEventEmitter, ResourceRecorder pResourceRecorder) {
        super();

        mPreviewModel = pPreviewModel;
        mResourceRecorder = pResourceRecorder;
        mEventEmitter = pPreviewEventEmitter;
        
        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
    }
    
    public void navigate(URI pURI) {
        mURI = pURI;
        refresh();
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        // JPanel's default FlowLayout keeps the preview panel at its preferred size and centres it
        // horizontally instead of stretching it.
        mRootPanel = new JPanel();
        mRootPanel.setBackground(new Color(127, 127, 127));
        mBrowserComponent = BrowserComponentSpi.createSpiBrowserComponent();
        mResourceRecorder.add(mBrowserComponent);
        
        mPreviewPanel = new JPanel(new BorderLayout());

        mEventEmitter.setBrowserComponent(mBrowserComponent);
    }

    @Override
    public void initListeners() {
        mBrowserComponentListener = new BrowserComponentAdapter() {

            @Override
            public void statusChanged(BrowserComponentEvent pEvent) {
                // Only a completed load triggers the adjustment; other worker states such as
                // RUNNING or FAILED are ignored.
                if (pEvent.getNewValue().equals(Worker.State.SUCCEEDED)) {
                	adjustViewPort();
                }
            }
        };

        mRootPanelListener = new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent pEvent) {
                adjustViewPort();
            }
        };

        mRootPanel.addComponentListener(mRootPanelListener);
        mBrowserComponent.addBrowserComponentListener(mBrowserComponentListener);
    }

    @Override
    public void initLayout() {
        mPreviewPanel.add(mBrowserComponent.getRootComponent());
        mRootPanel.add(mPreviewPanel);
    }

    @Override
    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    @Override
    public void dispose() {
        // Removes exactly the two listeners added in initListeners, so the panel and the browser
        // component stop calling back into this UI.
        mRootPanel.removeComponentListener(mRootPanelListener);
        mBrowserComponent.removeBrowserComponentListener(mBrowserComponentListener);
    }

    public void refresh() {
        mBrowserComponent.navigate(mURI);
    }
    
    /**
     * Resizes the preview panel to the given size.
     */
    public void reSize(int pWidth, int pHeight) {
    	// reSize(800, 600) gives the preview panel a preferred width of 800 on the next
    	// adjustment, which runs at once.
    	DEFAULT_WIDTH  = pWidth;
    	DEFAULT_HEIGHT = pHeight;
    	adjustViewPort();
	}
    
    /** 
     * preview panel view port adjustment
     */
    private void adjustViewPort() {
    	// Height is the root panel's visible height minus 10, matching FlowLayout's default
    	// 5-pixel gap above and below; 700 visible pixels give a 1280 x 690 preview. The maximum
    	// size is set to the same dimension, and revalidate makes the layout apply it.
    	Rectangle rectRoot = mRootPanel.getVisibleRect();
        mPreviewPanel.setPreferredSize(new Dimension(DEFAULT_WIDTH, (int)rectRoot.getHeight() - 10));
        mPreviewPanel.setMaximumSize(mPreviewPanel.getPreferredSize());
        mPreviewPanel.revalidate();
    }
}
