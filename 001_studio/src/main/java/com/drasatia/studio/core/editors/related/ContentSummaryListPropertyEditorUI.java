/*
 * Shows a list property of content summaries as a ComponentList in which each row is a
 * ContentSummaryViewUI made by the list's component factory and kept in mViewUIs under its root
 * component. Selection events pick the single selected view, whose editor component is handed to
 * the list as its UI contents. List-data events renumber the views and toggle a drop-zone label
 * that appears only for an empty list with a transfer handler. A refresh runs a background task
 * that fetches each summary's linked content and its state, then pushes them into the matching
 * views, while focus moving into the list or the selected editor switches the selection colour.
 */
package com.drasatia.studio.core.editors.related;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentSummary;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.editors.AbstractContentSummaryListPropertyEditorUI;
import com.drasatia.studio.core.editors.ElementPropertiesUI;
import com.drasatia.studio.core.editors.FieldEditorsEditorPanel;
import com.drasatia.studio.core.editors.state.StateHelper;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.search.State;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingState;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * A user interface component for a list of {@link ContentSummary} values. 
 *
 */
public final class ContentSummaryListPropertyEditorUI extends AbstractContentSummaryListPropertyEditorUI {

	/** Bound property name. */
	public static final String SELECTED_VIEW_UI_PROPERTY = "selectedViewUI";
	/** Bound property name. */
	public static final String FOCUSED_PROPERTY = "focused";

	private final ResourceMap mResourceMap = Application.getInstance().getContext()
			.getResourceMap();
	/**
	 * Maps each row's root component to the view that built it; entries are added by the component
	 * factory and removed, with dispose, when the list fires editorRemoved.
	 */
	private final Map<Component, ContentSummaryViewUI> mViewUIs = new HashMap<Component, ContentSummaryViewUI>();
	/**
	 * The view whose editor fills the list's contents slot; null unless exactly one row is
	 * selected.
	 */
	private ContentSummaryViewUI mSelectedViewUI;
	/**
	 * True while focus is inside the list or inside the selected view's editor; the focused
	 * listener turns it into the selection background.
	 */
	private boolean mFocused;
	private JLabel mDropZone;

	public ContentSummaryListPropertyEditorUI(ListPropertyBinding pBinding,
			ResourceRecorder pResourceRecorder,
			PropertyEditorFactory pPropertyEditorFactory) {
		super(pBinding, pResourceRecorder, pPropertyEditorFactory);
		SwingHelper.initialize(this);
	}

	@Override
	public void initComponents() {
		super.initComponents();

		mDropZone = new JLabel(
				mResourceMap
						.getString("com.drasatia.studio.core.editors.ContentSummaryListPropertyEditorUI.dropZoneText"));
		mDropZone.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	public void initListeners() {
		super.initListeners();

		// A view is chosen only when exactly one index is selected and it lies inside the model,
		// so no selection or a multiple selection clears it; every view then gets its own selected
		// flag, so each row of a multiple selection is still highlighted.
		mComponentList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent pEvent) {
				ContentSummaryViewUI viewUI = null;

				if (mComponentList.getSelectedIndices().length == 1) {
					int index = mComponentList.getSelectedIndex();
					if (index >= 0
							&& index < mComponentList.getModel().getSize()) {
						Component selectedComponent = mComponentList
								.getComponentByIndex(index);
						viewUI = mViewUIs.get(selectedComponent);
					}
				}
				setSelectedViewUI(viewUI);

				for (Map.Entry<Component, ContentSummaryViewUI> entry : mViewUIs
						.entrySet()) {
					int index = mComponentList.getIndexOfComponent(entry
							.getKey());
					boolean selected = mComponentList.isSelectedIndex(index);
					entry.getValue().setSelected(selected);
				}
			}
		});

		// Keeps the list's contents in step with the selected view, passing null when nothing is
		// selected.
		addPropertyChangeListener(SELECTED_VIEW_UI_PROPERTY,
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						((CustomComponentList) mComponentList)
								.setContents(mSelectedViewUI == null ? null
										: mSelectedViewUI.getEditorComponent());
					}
				});

		// Removing an editor drops its entry and disposes its view, so mViewUIs does not keep rows
		// the list has removed.
		mComponentList.addPropertyChangeListener("editorRemoved",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						Component component = (Component) pEvent
								.getOldValue();
						if (component != null) {
							ContentSummaryViewUI viewUI = mViewUIs
									.remove(component);
							if (viewUI != null) {
								viewUI.dispose();
							}
						}
					}
				});

		// The drop zone copies the list's transfer handler, so it has to be recomputed whenever
		// that handler is replaced.
		mComponentList.addPropertyChangeListener("transferHandler",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						updateDropZone();
					}
				});

		// Any model change can shift row positions and emptiness, so all three event kinds
		// recompute indices and the drop zone.
		mBinding.getListModel().addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent pEvent) {
				updateIndices();
				updateDropZone();
			}

			@Override
			public void intervalRemoved(ListDataEvent pEvent) {
				updateIndices();
				updateDropZone();
			}

			@Override
			public void contentsChanged(ListDataEvent pEvent) {
				updateIndices();
				updateDropZone();
			}
		});

		// The list shows the look-and-feel selection colour while focused and light gray
		// otherwise.
		addPropertyChangeListener(FOCUSED_PROPERTY,
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						mComponentList.setSelectionBackground(mFocused ? UIManager
								.getColor("List.selectionBackground")
								: Color.LIGHT_GRAY);
					}
				});

		mDropZone.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent pEvent) {
				maybeShowPopup(pEvent,
						mDropZone.contains(pEvent.getPoint()));
			}

			@Override
			public void mouseReleased(MouseEvent pEvent) {
				maybeShowPopup(pEvent, mDropZone.contains(pEvent.getPoint()));
			}

			// The popup offering the file selector action appears only for a platform popup
			// trigger inside the label; press and release are both checked because platforms
			// differ on which of them is the trigger.
			private void maybeShowPopup(MouseEvent pEvent, boolean pShow) {
				if (pEvent.isPopupTrigger() && pShow) {
					JPopupMenu contextMenu = new JPopupMenu();
					contextMenu.add(mFileSelectorAction);
					contextMenu.show(pEvent.getComponent(), pEvent.getX(),
							pEvent.getY());
				}
			}
		});
	}

	@Override
	public void initLayout() {
		super.initLayout();
		mComponentList.setAlternateBackground(UIManager
				.getColor("List.alternateBackground"));
	}

	@Override
	public void initState() {
		super.initState();
		// Seeds the focus flag and the drop zone from the current state, since the listeners only
		// react to later changes.
		setFocused(mComponentList.isFocusOwner());
		updateDropZone();
	}

	public JComponent getDropZone() {
		return mDropZone;
	}

	@Override
	protected ComponentList createComponentList() {
		return new CustomComponentList(new ComponentList.ComponentFactory() {
			@Override
			public JComponent createComponent(Object pModelObject) {
				// The position is read before the view exists so the new view starts with its
				// index; the view is registered with the resource recorder and in mViewUIs before
				// its root is returned, which the selection, removal and refresh code rely on for
				// lookup.
				int index = mComponentList.getIndexInModel(pModelObject);
				ContentSummaryBinding binding = (ContentSummaryBinding) pModelObject;
				ContentSummaryViewUI viewUI = new ContentSummaryViewUI(binding,
						mResourceRecorder.createChild(),
						mPropertyEditorFactory);
				mResourceRecorder.add(viewUI);
				mViewUIs.put(viewUI.getRootComponent(), viewUI);
				viewUI.setIndex(index);
				return viewUI.getRootComponent();
			}
		});
	}

	@Override
	protected PropertyChangeListener createFocusListener() {
		return new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				Component component = (Component) pEvent.getNewValue();
				if (component != null) {
					// The selected editor lives outside the list, so focus counts as inside when
					// the new owner descends from either; a null new value leaves the flag
					// unchanged.
					setFocused(SwingUtilities.isDescendingFrom(component,
							mComponentList)
							|| (mSelectedViewUI != null && SwingUtilities
									.isDescendingFrom(component,
											mSelectedViewUI.getEditorComponent())));
				}
			}
		};
	}

	@Override
	public void refresh() {
		// Refreshes only when the binding is bound and the list is showing; for example an unbound
		// binding with a showing list still skips.
		if (!(mBinding.getState() == BindingState.UNBOUND
				|| !mComponentList.isShowing())) {
			super.refresh();
		}
	}

	@Override
	protected StudioTask createRefreshTask() {
		return new RefreshTask(mBinding.getListModel());
	}

	/**
	 * Swaps the selection and fires the change, which the listener set up in initListeners turns
	 * into new list contents.
	 */
	private void setSelectedViewUI(ContentSummaryViewUI pSelectedViewUI) {
		ContentSummaryViewUI mSelectedViewUI = this.mSelectedViewUI;
		this.mSelectedViewUI = pSelectedViewUI;
		firePropertyChange(SELECTED_VIEW_UI_PROPERTY, mSelectedViewUI,
				pSelectedViewUI);
	}

	/**
	 * The label shares the list's handler so drops on it act like drops on the list; it shows only
	 * for an empty model with a handler, so one item or no handler hides it.
	 */
	private void updateDropZone() {
		TransferHandler transferHandler = mComponentList.getTransferHandler();
		mDropZone.setTransferHandler(transferHandler);
		mDropZone.setVisible(transferHandler != null
				&& mBinding.getListModel().isEmpty());
	}

	private void setFocused(boolean pFocused) {
		Boolean b = mFocused;
		this.mFocused = pFocused;
		firePropertyChange(FOCUSED_PROPERTY, b, Boolean.valueOf(pFocused));
	}

	/**
	 * Components the list reports at a negative position keep their old index.
	 */
	private void updateIndices() {
		for (Map.Entry<Component, ContentSummaryViewUI> entry : mViewUIs
				.entrySet()) {
			int index = mComponentList.getIndexOfComponent(entry.getKey());
			if (index >= 0) {
				entry.getValue().setIndex(index);
			}
		}
	}

	private class RefreshTask extends
			StudioTask<Void, ContentSummaryListPropertyEditorUI.Result> {

		private final Logger mLogger = Logger.getLogger(getClass().getName());
		private final List<AbstractPropertyBinding> mBindings;

		public RefreshTask(List<AbstractPropertyBinding> pBindings) {
			super("com.drasatia.studio.core.editors.related.ContentSummaryListPropertyEditorUI.RefreshTask",
					false);
			// Copies the bindings so later changes to the model list do not affect the background
			// loop.
			this.mBindings = new ArrayList<AbstractPropertyBinding>(pBindings);
		}

		@Override
		protected Void doInBackground() throws Exception {
			// Cancellation is checked before each item, so a cancelled task stops after the lookup
			// in progress; each result is published as soon as it is ready rather than at the end.
			for (AbstractPropertyBinding binding : mBindings) {
				if (isCancelled()) {
					return null;
				} else {
					ContentSummary contentSummary = (ContentSummary) binding
							.getValue();
					URI contentURI = contentSummary.getContentLink().getHref();
					Content content = getContent(contentURI);
					State state = StateHelper.getState(content);
					publish(new Result(binding, content, state));
				}
			}
			return null;
		}

		/**
		 * Any failure is logged at INFO with the root cause's message, or the exception's own when
		 * there is no root cause, and yields null, so one failing link does not end the loop and a
		 * Result with null content is still published.
		 */
		private Content getContent(URI pContentURI) {
			try {
				return mContentService.getContent(pContentURI);
			} catch (Exception e) {
				Throwable rootCause = ExceptionUtils.getRootCause(e);
				if (rootCause == null) {
					rootCause = e;
				}
				if (mLogger.isLoggable(Level.INFO)) {
					mLogger.info(String
							.format("Unable to refresh content for URI '%s' : %s. Will try again later.",
									pContentURI,
									rootCause.getLocalizedMessage()));
				}
				return null;
			}
		}

		@Override
		protected void process(List<Result> pResults) {
			super.process(pResults);

			// Results are matched back by binding position; a binding no longer in the model, or a
			// row without a view, is skipped because the list may have changed while the task ran.
			for (Result result : pResults) {
				int index = mComponentList.getIndexInModel(result.getBinding());
				if (index >= 0) {
					Component component = mComponentList
							.getComponentByIndex(index);
					ContentSummaryViewUI viewUI = mViewUIs.get(component);
					if (viewUI != null) {
						viewUI.setContent(result.getContent());
						viewUI.setState(result.getState());
					}
				}
			}
		}
	}

	/**
	 * Exposes the selected editor as UI content, with the enclosing FieldEditorsEditorPanel as
	 * context, and fires contents when the editor changes.
	 */
	private static class CustomComponentList extends ComponentList implements
			ElementPropertiesUI.Provider {

		private JComponent mContents;

		public CustomComponentList(
				ComponentList.ComponentFactory pComponentFactory) {
			super(pComponentFactory);
		}

		@Override
		public Object getContext() {
			return SwingUtilities.getAncestorOfClass(FieldEditorsEditorPanel.class, this);
		}

		@Override
		public JComponent getUIContent() {
			return mContents;
		}

		private void setContents(JComponent pContents) {
			JComponent mContents = this.mContents;
			this.mContents = pContents;
			firePropertyChange("contents", mContents, pContents);
		}
	}

	/**
	 * Immutable carrier from the background task to process.
	 */
	private static class Result {
		private final AbstractPropertyBinding mBinding;
		private final Content mContent;
		private final State mState;

		private Result(AbstractPropertyBinding pBinding,
				Content pContent, State pState) {
			this.mBinding = pBinding;
			this.mContent = pContent;
			this.mState = pState;
		}

		/** Returns the binding associated with this result. */
		public AbstractPropertyBinding getBinding() {
			return mBinding;
		}

		/** Returns the content that possibly have been published by the task. */
		public Content getContent() {
			return mContent;
		}

		/** Returns the state of the content. */
		public State getState() {
			return mState;
		}
	}
}
