/*
 * Edits a list content through an ItemList displayed in a ResultList. initComponents builds the
 * result list and wires drag-and-drop insertion, delete, pin and refresh actions to it. The header
 * shows the enlarged list name, kept in step with the title property, beside a section label
 * giving the parent section title and the current item count. activated puts the list into its
 * loading state. refreshRelatedContent, when the content has a changelog URI, runs a
 * RefreshListTask on the "secondary" task service; that task syncs the items, may discard undo
 * history, and clears the loading state. Closing a persisted editor removes the scheduled task
 * keyed by the content URI plus ".sync".
 */
package com.drasatia.studio.core.editors.list;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.action.ActionEventWithParameter;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.core.itemlist.DeleteItemListItemsAction;
import com.drasatia.studio.core.itemlist.ItemList;
import com.drasatia.studio.core.itemlist.ItemListTransferHandler;
import com.drasatia.studio.core.itemlist.SyncItemsOfItemListTask;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.studio.core.schedule.DefaultTaskScheduler;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskService;

/**
 * A content editor for the list content.
 * 
 */
public class ListContentEditor extends AbstractContentEditor {
	
	private static final String RESOURCE_PREFIX = ListContentEditor.class
			.getName();
	/**
	 * Resource key for the section label text; it is formatted with the section title and the
	 * current item count as arguments.
	 */
	private static final String SECTION_NAME_LABEL_KEY = RESOURCE_PREFIX
			.concat(".sectionNameLabel.text");
	
	/**
	 * Both lists are created in initComponents; getHeaderComponent and getEditor dereference
	 * mResultList, so they depend on initComponents having run first.
	 */
	private ResultList mResultList;
	private ItemList mItemList;
	
	/**
	 * Create a list content editor for the specified content.
	 */
	public ListContentEditor(Content pContent, ContentEditorContainer pContainer) {
		super(pContent, pContainer);
		setName(ListContentEditor.class.getName());
		
		SwingHelper.initialize(this);
		// Resources are injected into the named components of the root component, such as the list
		// name label named in createNamePanel.
		getResourceMap().injectComponents(getRootComponent());
	}
	
	/**
	 * Uses the application-wide resource map, so every key read here carries the class-name prefix
	 * to stay distinct.
	 */
	protected final ResourceMap getResourceMap() {
		return Application.getInstance().getContext().getResourceMap();
	}
	
	@Override
	protected PropertyEditorSupport createPropertyEditorSupport(
			ResourceRecorder pResourceRecorder) {
		// Keeps the default property editor support but leaves the title editor unstyled, because
		// the header panel renders the title itself.
		return new PropertyEditorSupport(getContent(), getTitleProperty(), pResourceRecorder,
				getContainer().getPropertyEditorFactory()) {
			/**
			 * Does nothing: the title is handled by this class.
			 */
			@Override
			protected void styleTitlePropertyEditorUI(
					PropertyEditorUI pTitlePropertyEditorUI) {
			}
		};
	}
	
	/**
	 * No locks are registered for this editor.
	 */
	@Override
	protected void registerLocks(LockManager pLockManager) {
		// NOP
	}
	
	/**
	 * Specify the title of the list editor.
	 * <p>
	 * The title includes both the title of the parent section and the
	 * specified title.
	 */
	@Override
	protected void setTitle(String pTitle) {
		// Assumes the content has a parent link, since its title is read without a null check;
		// e.g. parent "Sports" and title "Top stories" give "Sports: Top stories".
		Link parent = (Link) getContent().getProperty(
				ContentDescriptorArchetypes.PARENT.getName());
		super.setTitle(parent.getTitle() + ": " + pTitle);
	}
	
	@Override
	public void initComponents() {
		super.initComponents();
		mResultList = new ListResultList();
		mResultList.setDragEnabled(true);
		mResultList.setDropMode(DropMode.INSERT);

		// The ItemList must exist before the transfer handler and the delete and pin actions,
		// because each of them is given it.
		mItemList = new ItemList(getContent(), mResultList, RESOURCE_PREFIX, true);
		mResultList.setTransferHandler(new ItemListTransferHandler(mItemList, true));
		mResultList.getActionMap().put("remove", new DeleteItemListItemsAction(RESOURCE_PREFIX, mItemList));
		mResultList.getActionMap().put("com.drasatia.studio.core.search.DetailsCellRenderer.PinAction", new PinAction(mItemList));
		// The refresh entry routes an item list refresh to refreshRelatedContent, so it reloads
		// through RefreshListTask.
		mResultList.getActionMap().put("com.drasatia.studio.core.itemlist.ItemList.refresh", new StudioAction("") {
			public void actionPerformed(ActionEvent pEvent) {
				refreshRelatedContent();
			}
		});
	}
	
	private JPanel createNamePanel() {
		// The cast selects String.valueOf(Object), so a missing title is shown as the text "null".
		String title = String.valueOf((Object) getContent().getProperty(getTitleProperty()));
		final JLabel listNameLabel = new JLabel(title, SwingConstants.LEFT);
		float fontSize = listNameLabel.getFont().getSize();
		// Scales the default label font, e.g. 12 points becomes 21 points.
		fontSize *= 1.75f;
		listNameLabel.setFont(listNameLabel.getFont().deriveFont(fontSize));
		listNameLabel.setName(ListContentEditor.class.getName() + ".listNameLabel");
		// Keeps the label text in step with later edits of the title property.
		getContent().addPropertyChangeListener(getTitleProperty().getName(), new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pEvent) {
				listNameLabel.setText(String.valueOf((Object) getContent().getProperty(getTitleProperty())));
			}
		});
		Link parent = (Link) getContent().getProperty(ContentDescriptorArchetypes.PARENT.getName());
		JLabel sectionNameLabel = getSectionNameLabel(parent);
		FlowLayout flow = new FlowLayout(FlowLayout.LEADING, 0, 0);
		// Aligning on baseline lets the large name label and the smaller section label share one
		// text line.
		flow.setAlignOnBaseline(true);
		JPanel panel = new JPanel(flow);
		panel.add(listNameLabel);
		panel.add(Box.createHorizontalStrut(Sizes.dialogUnitXAsPixel(5, panel)));
		panel.add(sectionNameLabel);
		return panel;
	}

	private JLabel getSectionNameLabel(Link pParentSection) {
		final String sectionName = pParentSection.getTitle();
		// The initial count is the model size at creation, e.g. section "News" with 3 items
		// formats the key with "News" and 3.
		final JLabel sectionNameLabel = new JLabel(getResourceMap().getString(SECTION_NAME_LABEL_KEY, sectionName, mResultList.getModel().getSize()));
		mResultList.getModel().addListDataListener(createListDataListener(sectionNameLabel, sectionName));
		// When the result list gets a new model, a listener is attached to it too, so the count
		// keeps following the displayed model.
		mResultList.addPropertyChangeListener("model", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pEvt) {
				mResultList.getModel().addListDataListener(createListDataListener(sectionNameLabel, sectionName));
			}
		});
		return sectionNameLabel;
	}

	/**
	 * Only additions and removals refresh the count; contentsChanged leaves the label as it is.
	 */
	private ListDataListener createListDataListener(final JLabel pSectionNameLabel, final String pSectionName) {
		return new ListDataListener() {
			public void intervalRemoved(ListDataEvent pE) {
				pSectionNameLabel.setText(getResourceMap().getString(SECTION_NAME_LABEL_KEY, pSectionName, mResultList.getModel().getSize()));
			}
			public void intervalAdded(ListDataEvent pE) {
				pSectionNameLabel.setText(getResourceMap().getString(SECTION_NAME_LABEL_KEY, pSectionName, mResultList.getModel().getSize()));
			}
			public void contentsChanged(ListDataEvent pE) {
				;
			}
		};
	}

	private JPanel createHeaderPanel() {
		JPanel namePanel = createNamePanel();
		// The first column takes its preferred width and the second grows, so the view selector
		// sits at the far right.
		JPanel headerPanel = new JPanel(new FormLayout("p, f:d:g", "p"));
		// Draws a one-pixel gray line under the header, inside padding of four dialog units.
		headerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY), Borders.DLU4_BORDER));
		CellConstraints cc = new CellConstraints();
		
		headerPanel.add(namePanel, cc.xy(1, 1));
		
		headerPanel.add(mResultList.getViewSelectorPanel(), cc.xy(2, 1, "right, default")); //$NON-NLS-1$

		return headerPanel;
	}
	
	@Override
	public void activated() {
		super.activated();
		// Loading is cleared only when a RefreshListTask succeeds.
		mResultList.setLoading(true);
	}
	
	public void refreshRelatedContent() {
		super.refreshRelatedContent();
		URI changelogURI = (URI) getContent().getProperty(ContentDescriptorArchetypes.CHANGELOG);
		// Without a changelog URI no refresh task runs, and the loading state set on activation
		// stays on.
		if (changelogURI != null) {
			TaskService taskService = Application.getInstance().getContext().getTaskService("secondary");
			new RefreshListTask(changelogURI).execute(taskService);
		}
	}
	
	@Override
	protected PropertyDescriptor getTitleProperty() {
		return getContentDescriptor().getPropertyDescriptor(ContentDescriptorArchetypes.NAME.getName());
	}
	
	@Override
	public void closed() {
		super.closed();
		if (getContent() != null && isPersisted()) {
			// Only persisted content has a scheduled sync task to remove.
			DefaultTaskScheduler.getInstance().remove(getContentURI() + ".sync", false);
		}
	}

	private class RefreshListTask extends SyncItemsOfItemListTask {
		private final List<URI> mOldItemsURIs;
		public RefreshListTask(URI pChangelogURI) {
			super(mItemList, pChangelogURI);
			// Snapshots the item URIs when the task is created, before the sync runs, so they can
			// be compared with the result.
			mOldItemsURIs = getURIs(mItemList.getModel());
		}
		@Override
		protected void succeeded(Void pResult) {
			super.succeeded(pResult);
			List<URI> newItemsURIs = getURIs(mItemList.getModel());
			// List equality depends on order, so [a, b] against [b, a] also discards the undo
			// history.
			if (!mOldItemsURIs.equals(newItemsURIs)) {
				// discard the edits if the items or their order has changed
				DefaultUndoManager.getDefaultUndoManager(getContent()).discardAllEdits();
			}
			mResultList.setLoading(false);
		}
		private List<URI> getURIs(List<ContentReference> pContentReferences) {
			List<URI> uris = new ArrayList<URI>();
			for (ContentReference contentReference : pContentReferences) {
				// Each reference's URI string is parsed; a malformed one makes URI.create throw
				// IllegalArgumentException.
				uris.add(URI.create(contentReference.getURI()));
			}
			return uris;
		}
	}
	
	private static class PinAction extends StudioAction {
		
		private final ItemList mItemList;
		
		public PinAction(ItemList pItemList) {
			super(ListContentEditor.class.getName() + ".PinAction");
			mItemList = pItemList;
		}
		
		/**
		 * Expects a {@link ActionEventWithParameter} event with a
		 * {@link HandleContentReference} passed as parameter. 
		 */
		public void actionPerformed(ActionEvent pEvent) {
			// Events without a parameter, or with a parameter of another type, are ignored.
			if (pEvent instanceof ActionEventWithParameter) {
				Object parameter = ((ActionEventWithParameter) pEvent).getParameter();
				if (parameter instanceof HandleContentReference) {
					HandleContentReference contentReference = (HandleContentReference) parameter;
					mItemList.changePin(contentReference);
				}
			}
		}
		
	}
	
	protected JComponent getHeaderComponent() {
		// A new header panel, with new listeners, is built on each call.
		return createHeaderPanel();
	}
	
	protected JComponent getEditor() {
		return SwingHelper.scroll(mResultList);
	}
	
	protected JComponent getFooterComponent() {
		return createFooterBar();
	}
	
}
