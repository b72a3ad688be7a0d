/*
 * Builds the preview editor view as a split pane. The left side is a browser showing the preview
 * URI, and the right side is a scrollable configuration panel; both share one preview model and
 * one event emitter. Model listeners reload the browser when either preview URL property changes,
 * and resize it when the browser dimension changes. The init methods depend on order: initModels
 * must create the emitter before initComponents passes it to both children, and initComponents
 * must build the split pane before initLayout sets its UI and sides.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.studio.core.editors.PreviewBrowserUI;
import com.drasatia.studio.core.editors.SideBarSplitPane;
import com.drasatia.studio.core.editors.action.ToggleSideBarAction;
import com.drasatia.studio.core.preview.GetPreviewURITask;
import com.drasatia.studio.core.preview.PreviewEventEmitter;
import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.DisposableUIInitSequence;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.panel.DraggableSplitPaneUI;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

public class PreviewUI implements DisposableUIInitSequence {

	private PreviewBrowserUI mPreviewBrowserUI;

    private SideBarSplitPane mSplitPane;

	private RightConfigPanelUI mRightConfigPanelUI;

    private final ToggleSideBarAction mToggleAction;

	/**
	 * Owns child recorders created for the browser, the config panel and their plugins; disposeAll
	 * in dispose releases everything recorded here.
	 */
	private ResourceRecorder mResourceRecorder;

	private final PreviewModel mPreviewModel;

	/**
	 * Passed through to the right panel, which hands it to the refresh action.
	 */
	private final CompositeBinding<Object> mRootBinding;
	
	/**
	 * Kept in a field so dispose can remove the same instance from both URL properties it was
	 * added to.
	 */
	private PropertyChangeListener mPreviewURIChangeListener;

	private PropertyChangeListener mPreviewDimensionChangeListener;
	

	 protected Logger mLogger = Logger.getLogger(getClass().getName());	 
	 
	 private PreviewEventEmitter mPreviewEventEmitter;

	public PreviewUI(ToggleSideBarAction pToggleAction, ResourceRecorder pResourceRecorder,
					 PreviewModel pPreviewModel, CompositeBinding<Object> pRootBinding) {
		mToggleAction = pToggleAction;
		mResourceRecorder = pResourceRecorder;
		mPreviewModel = pPreviewModel;
		mRootBinding = pRootBinding;
		// The init methods read the four fields assigned above, so those assignments must come
		// before this call.
		SwingHelper.initialize(this);
	}

	public void dispose() {
		// Removes listeners before disposing resources, pairing each removal with the property
		// name used in initListeners.
		mPreviewModel.removePropertyChangeListener("previewUrl", mPreviewURIChangeListener);
		mPreviewModel.removePropertyChangeListener("previewContentUrl", mPreviewURIChangeListener);
		mPreviewModel.removePropertyChangeListener("browserDimension" ,mPreviewDimensionChangeListener);
		mResourceRecorder.disposeAll();
		mPreviewEventEmitter.dispose();
	}

	public void initModels() {
		mPreviewEventEmitter = new PreviewEventEmitterImpl();
	}

	public void initCommands() {
	}

	public void initComponents() {
		mPreviewBrowserUI = new PreviewBrowserUI(mPreviewModel, mPreviewEventEmitter, mResourceRecorder.createChild());
		mRightConfigPanelUI = new RightConfigPanelUI(mPreviewModel, mPreviewEventEmitter,mResourceRecorder.createChild(),
													 mRootBinding);
		final JScrollPane scrollPane = SwingHelper.scroll(mRightConfigPanelUI.getRootComponent());
		scrollPane.setName("ScrollPanel");
		scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Registers the new pane with the shared toggle action.
		mSplitPane = new SideBarSplitPane(mToggleAction, false);
		mToggleAction.addSideBarSpiltPane(mSplitPane);
		// Recorded so that disposeAll in dispose also disposes both child views.
		mResourceRecorder.add(mPreviewBrowserUI);
		mResourceRecorder.add(mRightConfigPanelUI);
	}

	public void initListeners() {
		mPreviewURIChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				if (mLogger.isDebugEnabled()){
					mLogger.debug("Previewing :: "+mPreviewModel.getPreviewURI());
				}
				// Both URL properties trigger the same reload, and the event's old and new values
				// are not read.
				reloadPreviewBrowser();
			}
		};
		mPreviewModel.addPropertyChangeListener("previewContentUrl", mPreviewURIChangeListener);
		mPreviewModel.addPropertyChangeListener("previewUrl", mPreviewURIChangeListener);
		mPreviewDimensionChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				// Null or non-Dimension values are ignored. For example, a new Dimension(375, 667)
				// resizes the browser to width 375 and height 667.
				if(pEvent.getNewValue() instanceof Dimension){
					if(mLogger.isDebugEnabled()){
						mLogger.debug("Device Dimension changed to :: "+pEvent.getNewValue());
					}
					mPreviewBrowserUI.reSize(((Dimension)pEvent.getNewValue()).width,(((Dimension)pEvent.getNewValue()).height));
				}
			}
		};
		mPreviewModel.addPropertyChangeListener("browserDimension", mPreviewDimensionChangeListener);
	}

	private void reloadPreviewBrowser() {
		// The task's own result is not read; on success the browser navigates to whatever URI the
		// model holds at that moment.
		GetPreviewURITask getPreviewURITask = new GetPreviewURITask(mPreviewModel);
		getPreviewURITask.addTaskListener(new TaskListener.Adapter<URI, URI>(){

			@Override
			public void succeeded(final TaskEvent<URI> pTaskEvent) {
				mPreviewBrowserUI.navigate(mPreviewModel.getPreviewURI());
			}
		});
		// The Swing Application Framework runs the task in the background, so the succeeded
		// callback fires later, after the task finishes.
		getPreviewURITask.execute();
	}

	public void initLayout() {

        // Adds a one-pixel gray top line to the divider on top of its default border, matching the
        // top borders given to both sides below.
        mSplitPane.setUI(new DraggableSplitPaneUI(Color.GRAY, Color.LIGHT_GRAY) {
            @Override
            protected void installDefaults() {
                super.installDefaults();
                divider.setBorder(
                  BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
                    divider.getBorder()
                  )
                );
            }
        });

		final JScrollPane leftComponent = SwingHelper.scroll(mPreviewBrowserUI.getRootComponent());
		final JScrollPane rightComponent = SwingHelper.scroll(mRightConfigPanelUI.getRootComponent());
		leftComponent.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
		rightComponent.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
		rightComponent.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The minimum width equals the panel's preferred width, so dragging the divider cannot
		// squeeze the config panel narrower than its content; the minimum height is zero.
		rightComponent.setMinimumSize(new Dimension(rightComponent.getPreferredSize().width, 0));

		mSplitPane.setLeftComponent(leftComponent);
		mSplitPane.setRightComponent(rightComponent);
	}
	

	public void initState() {

	}

	/**
	 * Returns null until initComponents has built the split pane.
	 */
	public JComponent getRootComponent() {
		return mSplitPane;
	}
}
