/*
 * Edits a list property whose items are ContentSummary bindings, showing each item as its own
 * summary editor component. The editor type is chosen per item: simple when the content descriptor
 * has no summary descriptor, gallery when the property is a gallery, otherwise default. A map from
 * each created root component to its editor UI connects the list components back to their editors.
 * That map lets removed items be disposed, list-model changes renumber item indices, and a
 * background refresh task push fetched state and content to the right editor. A view listener
 * forwards the current view name to every editor created so far and to each created later.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.client.content.ContentNotFoundException;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.content.Option;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.editors.summary.AbstractContentSummaryPropertyEditorUI;
import com.drasatia.studio.core.editors.summary.DefaultContentSummaryPropertyEditorUI;
import com.drasatia.studio.core.editors.summary.GalleryContentSummaryPropertyEditorUI;
import com.drasatia.studio.core.editors.summary.SimpleContentSummaryPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.SwingHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class ContentSummaryListPropertyEditorUI extends AbstractContentSummaryListPropertyEditorUI implements ComponentList.ComponentFactory {
	/**
	 * Shared by all item editors; exposed through getViewPropertyChangeListener so a view selector
	 * can drive them.
	 */
	private ViewPropertyChangeListener mViewPropertyChangeListener = new ViewPropertyChangeListener();

	/* a map between a component and its editor UI */
	private final Map<Component, AbstractContentSummaryPropertyEditorUI> mEditors = new HashMap<>();

	/**
	 * <code>ContentSummaryListPropertyEditorUI</code> constructor.
	 * 
	 * @param pBinding          the binding to use, not
	 *                          <code>null</code>.
	 * @param pResourceRecorder the recorder to allow ie., child recordings, not
	 *                          <code>null</code>.
	 */
	public ContentSummaryListPropertyEditorUI(ListPropertyBinding pBinding, ResourceRecorder pResourceRecorder,
			PropertyEditorFactory pPropertyEditorFactory) {
		super(pBinding, pResourceRecorder, pPropertyEditorFactory);
		// Runs the init sequence, including the overrides below, after the superclass has stored
		// the binding, recorder and factory.
		SwingHelper.initialize(this);
	}

	/**
	 * @see com.drasatia.studio.core.binding.PropertyEditorUI#initComponents()
	 */
	public void initComponents() {
		super.initComponents();
		// A zero row count, together with horizontal wrap for galleries, lets items flow to fill
		// the width instead of a fixed number of rows, as with JList.
		mComponentList.setVisibleRowCount(0);

		if (PropertyEditorSupport.isGallery(getPropertyDescriptor())) {
			mComponentList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		}
	}

	/**
	 * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#initListeners()
	 */
	public void initListeners() {
		super.initListeners();

		// Make sure that old components are disposed of.
		mComponentList.addPropertyChangeListener("editorRemoved", new PropertyChangeListener() {
			/**
			 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
			 */
			public void propertyChange(PropertyChangeEvent pEvent) {
				// Only Component old values are handled; the editor is removed from the map and
				// disposed, and a component this class never created maps to null and is skipped.
				if (pEvent.getOldValue() instanceof Component) {
					Component component = (Component) pEvent.getOldValue();
					AbstractContentSummaryPropertyEditorUI editorUI = mEditors.remove(component);
					if (editorUI != null) {
						editorUI.dispose();
					}
				}
			}
		});

		// every time the list model changes, we must reindex the summary ui's
		mBinding.getListModel().addListDataListener(new ListDataListener() {

			@Override
			public void intervalRemoved(ListDataEvent e) {
				// Each kind of list change, whether removal, insertion or content change,
				// renumbers every item editor.
				setIndices();
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				setIndices();
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				setIndices();
			}
		});

		// If not focus owner, don't enable selection a.k.a background color.
		if (!mComponentList.isFocusOwner()) {
			// Starts with selection painted as plain panel background; the focus listener switches
			// it once the list gains focus.
			mComponentList.setSelectionBackground(UIManager.getColor("Panel.background"));
		}
	}

	public PropertyChangeListener getViewPropertyChangeListener() {
		return mViewPropertyChangeListener;
	}

	/**
	 * Renumbers each editor from its current list position; for example, after removing the first
	 * of three items the remaining two get indices 0 and 1. Components with no mapped editor are
	 * skipped.
	 */
	private void setIndices() {
		ListModel model = mComponentList.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			Component component = mComponentList.getComponentByIndex(i);
			AbstractContentSummaryPropertyEditorUI summaryPropertyEditorUI = mEditors.get(component);
			if (summaryPropertyEditorUI != null) {
				summaryPropertyEditorUI.setIndex(i);
			}
		}
	}

	/**
	 * @see com.drasatia.studio.core.editors.AbstractContentSummaryListPropertyEditorUI#createComponent(java.lang.Object)
	 */
	public JComponent createComponent(Object pModelObject) {
		AbstractContentSummaryPropertyEditorUI editorUI;
		// Every model object in this list must be a ContentSummaryBinding, or this cast fails.
		ContentSummaryBinding summaryBinding = (ContentSummaryBinding) pModelObject;

		// A missing summary descriptor takes priority over the gallery check, so a gallery
		// property without one still gets the simple editor.
		if (mBinding.getContentDescriptor().getSummaryDescriptor() == null) {
			editorUI = new SimpleContentSummaryPropertyEditorUI(summaryBinding, mResourceRecorder.createChild(),
					mPropertyEditorFactory);
		} else if (PropertyEditorSupport.isGallery(getPropertyDescriptor())) {
			editorUI = new GalleryContentSummaryPropertyEditorUI(summaryBinding, mResourceRecorder.createChild(),
					mPropertyEditorFactory);
		} else {
			editorUI = new DefaultContentSummaryPropertyEditorUI(summaryBinding, mResourceRecorder.createChild(),
					mPropertyEditorFactory);
		}

		// Initial index from the model position; later changes are handled by setIndices.
		editorUI.setIndex(mComponentList.getIndexInModel(pModelObject));
		// Registered with the recorder so the editor is released along with this editor's
		// resources.
		mResourceRecorder.add(editorUI);
		mViewPropertyChangeListener.addEditorUI(editorUI);
		// Keyed by the same root component that is returned, so later lookups from the list find
		// this editor.
		mEditors.put(editorUI.getRootComponent(), editorUI);
		return editorUI.getRootComponent();
	}

	/**
	 * @see com.drasatia.studio.core.editors.AbstractContentSummaryListPropertyEditorUI#createComponentList()
	 */
	@Override
	protected ComponentList createComponentList() {
		return new ComponentRelationList();
	}

	/**
	 * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#createFocusListener()
	 */
	protected PropertyChangeListener createFocusListener() {
		return new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pEvent) {
				// Only a non-null new focus owner changes anything: focus inside the list shows
				// the normal selection colour, focus elsewhere hides selection by using the panel
				// colour.
				Component component = (Component) pEvent.getNewValue();
				if (component != null) {
					if (component != mComponentList && !SwingUtilities.isDescendingFrom(component, mComponentList)) {
						mComponentList.setSelectionBackground(UIManager.getColor("Panel.background"));
					} else {
						mComponentList.setSelectionBackground(UIManager.getColor("List.selectionBackground"));
					}
				}
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.studio.core.editors.AbstractContentSummaryListPropertyEditorUI#createRefreshTask()
	 */
	@Override
	protected StudioTask createRefreshTask() {
		// Each refresh gets a new task built over the current list model and content service.
		return new ContentSummaryStateRefreshTask(mBinding.getListModel(), mContentService);
	}

	private class ComponentRelationList extends ComponentList {
		private final ResourceMap mResourceMap = Application.getInstance().getContext().getResourceMap();
		private String mDropText = mResourceMap.getString(ContentSummaryListPropertyEditorUI.class.getName() + ".dropZoneText");

		/**
		 * <code>ComponentRelationList</code> constructor.
		 */
		public ComponentRelationList() {
			super(ContentSummaryListPropertyEditorUI.this);
		}

		/**
		 * @see javax.swing.JComponent#getPreferredSize()
		 */
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			// Never smaller than 250 by 35; for example a preferred 100 wide by 10 high becomes
			// 250 by 35, so an empty list still leaves room for the drop zone.
			size.height = Math.max(size.height, 35);
			size.width = Math.max(size.width, 250);
			return size;
		}

		/**
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		protected void paintComponent(Graphics pG) {
			super.paintComponent(pG);
			// The drop-zone hint is drawn only while the list is enabled and empty.
			if (isEnabled() && getModel().getSize() == 0) {
				SwingHelper.paintDropZone(this, pG, mDropText, Color.LIGHT_GRAY);
			}
		}
	}

	/**
	 * Result for one item; a field stays null when its fetch did not happen or failed.
	 */
	private class Data {
		List<Link> links;
		Content content;
	}

	private class ContentSummaryStateRefreshTask extends StudioTask<Void, Map.Entry<AbstractPropertyBinding, Data>> {
		private final ArrayListListModel<AbstractPropertyBinding> mModel;
		private final DrasatiaContentService mContentService;

		/**
		 * <code>ContentSummaryStateRefreshTask</code> constructor.
		 * 
		 * @param pModel          the summary bindings to refresh.
		 * @param pContentService the service to fetch content with.
		 */
		public ContentSummaryStateRefreshTask(List<AbstractPropertyBinding> pModel, DrasatiaContentService pContentService) {
			super("broken.window", false);
			// Indices computed in process come from this model, so its order must match the
			// component list's order.
			mModel = new ArrayListListModel<AbstractPropertyBinding>(pModel);
			mContentService = pContentService;
		}

		/**
		 * @see javax.swing.SwingWorker#doInBackground()
		 */
		protected Void doInBackground() throws Exception {
			// Runs off the event thread; each binding's content link is fetched and its result
			// published one item at a time, so editors update as results arrive.
			for (AbstractPropertyBinding summaryBinding : mModel) {
				final Link contentLink = ((ContentSummary) summaryBinding.getDomainValue()).getContentLink();
				final ResourceHandle handle = new ResourceHandle(contentLink.getHref());
				final Data data = new Data();

				try {
					Option<Content> option = mContentService.getContent(handle);
					if (!option.isValid()) {
						data.content = option.some();
					}
					// Alternate links decide the editor's state later: non-empty links give true.
					data.links = mContentService.getLinksWithRelation(handle, "alternate");
				} catch (ContentNotFoundException e) {
					// ignore
				}
				// Published even after ContentNotFoundException, so such an item ends with state
				// false and null content.
				publish(new AbstractMap.SimpleEntry<AbstractPropertyBinding, Data>(summaryBinding, data));
			}

			return null;
		}

		/**
		 * @see javax.swing.SwingWorker#process(java.util.List)
		 */
		protected void process(List<Map.Entry<AbstractPropertyBinding, Data>> pEntries) {
			super.process(pEntries);
			for (Map.Entry<AbstractPropertyBinding, Data> value : pEntries) {
				// Bindings no longer in the model give -1 and are skipped.
				int index = mModel.indexOf(value.getKey());
				if (index != -1) {
					// we know the component we want.
					Component component = mComponentList.getComponentByIndex(index);
					// look up its editor.
					AbstractContentSummaryPropertyEditorUI summaryPropertyEditorUI = mEditors.get(component);
					if (summaryPropertyEditorUI != null) {
						// State is true only when at least one alternate link was found; null or
						// empty links give false.
						summaryPropertyEditorUI.setState(value.getValue().links != null && !value.getValue().links.isEmpty());
						summaryPropertyEditorUI.setContent(value.getValue().content);
					}
				}
			}
		}
	}

	private class ViewPropertyChangeListener implements PropertyChangeListener {

		private List<AbstractContentSummaryPropertyEditorUI> mEditorUIs = new ArrayList<AbstractContentSummaryPropertyEditorUI>();
		private String mView;

		@Override
		public void propertyChange(PropertyChangeEvent pEvent) {
			// Only String values are accepted; the value is kept so editors added later get the
			// same view.
			if (pEvent.getNewValue() instanceof String) {
				mView = (String) pEvent.getNewValue();
				for (AbstractContentSummaryPropertyEditorUI editorUI : mEditorUIs) {
					editorUI.setView(mView);
				}
			}
		}

		public void addEditorUI(AbstractContentSummaryPropertyEditorUI pEditorUI) {
			mEditorUIs.add(pEditorUI);

			// A newly added editor takes the last view set, if any, so it matches the ones already
			// shown.
			if (mView != null) {
				pEditorUI.setView(mView);
			}
		}
	}
}
