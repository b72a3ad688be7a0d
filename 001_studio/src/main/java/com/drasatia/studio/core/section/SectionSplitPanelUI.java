/*
 * Shows a vertical split with a section tree above and a three-tab panel below (inboxes, index
 * pages, lists) for the single section selected in the tree. Each selection rebuilds the
 * index-page and list tables from the section's link properties and starts a RefreshTask. The task
 * reloads the section and records, per link URI, whether the server allows PUT, and optionally
 * whether the page holds a lock. Those flags, kept in mReadOnlyURIs, together with the hover
 * fields written by the mouse listener, decide which row buttons and actions are enabled. Table
 * actions register under the same keys as the studio's delegating actions and as the button column
 * names, so popups, buttons and keys reach the same action.
 */
package com.drasatia.studio.core.section;

import com.drasatia.client.content.ContentEvent;
import com.drasatia.client.content.ContentListener;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.dnd.DefaultContentReference;
import com.drasatia.studio.core.editors.EditorsAreaUI;
import com.drasatia.studio.core.editors.IndexPageContentEditor;
import com.drasatia.studio.core.inbox.InboxPanelUI;
import com.drasatia.studio.core.schedule.DefaultTaskScheduler;
import com.drasatia.studio.core.schedule.TaskScheduler;
import com.drasatia.studio.core.tasks.AbstractContentTask;
import com.drasatia.studio.core.tasks.PopulateMetadataTask;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.EditorEvent;
import com.drasatia.studio.editors.EditorListener;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.AutoActivateHandler;
import com.drasatia.swing.DelegatingAction;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.panel.RoundedPanel;
import com.drasatia.swing.table.AbstractTableColumn;
import com.drasatia.swing.table.DefaultTableColumnConfiguration;
import com.drasatia.swing.table.TableColumnConfiguration;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.abdera.model.Feed;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.httpcache4j.HTTPMethod;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.jdesktop.swingx.JXPanel;

public class SectionSplitPanelUI implements UIInitSequence {
	
	private static final String RESOURCE_PREFIX = 
			"com.drasatia.studio.core.section.SectionSplitPanelUI";
	private static final String REFRESH_TASK_ID = 
			RESOURCE_PREFIX + ".RefreshTask";
	/**
	 * Refresh period in milliseconds, read from a system property. A missing or unparsable value
	 * falls back to 5000, and anything lower than 1000 is raised to 1000; for example "300" gives
	 * 1000 and "abc" gives 5000.
	 */
	private static final int SYNC_INTERVAL = Math.max(
			1000, NumberUtils.toInt(
					System.getProperty(RESOURCE_PREFIX + ".refreshInterval"), 5000));
	/**
	 * Tab positions used by insertTab, setComponentAt and the visibility checks; initComponents
	 * inserts the tabs in this order, so the three values must stay 0, 1 and 2.
	 */
	private static final int INBOX_INDEX = 0;
	private static final int INDEX_PAGE_INDEX = 1;
	private static final int LIST_INDEX = 2;
	private static final int RADIUS = 6;
	/**
	 * Column name returned by DefaultLinkTitleColumn.getName, which lets the name-cell renderer be
	 * attached with JTable.getColumn.
	 */
	private static final String NAME_COLUMN = 
			RESOURCE_PREFIX + ".sectionTabsPanel.name";
	
	private JSplitPane mSplitPane;
	private SectionTreeUI mSectionTree;
	private InboxPanelUI mInboxPanelUI;
	private JTabbedPane mSectionTabsPanel;
	private Action mCreateNewIndexPageAction;
	private Action mCreateNewListAction;
	private Content mCurrentSection;
	private final ContentStudio mContentStudio = ContentStudio.getInstance();
    private ApplicationContext mContext;
    /**
     * View row under the mouse, or -1 after the mouse leaves. It is shared by every table this
     * class builds, so mTableName is needed to tell which table it belongs to.
     */
    private int mRow;
    /**
     * True while the mouse moves over one of the tables. ButtonColumn, JTableButtonRenderer and
     * the hover background in createTable all read it.
     */
    private boolean mHover;
    /**
     * Name of the table the mouse is over, compared with JTable.getName to limit hover effects to
     * that one table.
     */
    private String mTableName; 
    /**
     * Passes a per-cell flag from DefaultLinkTitleColumn.getValue to TableNameColumnRenderer,
     * which shows "*" from it and then clears it. It works only because the value is read just
     * before that cell is rendered.
     */
    private boolean mChanged;
    /**
     * Read-only flag per link URI, merged in by RefreshTask.succeeded. isReadOnly treats a missing
     * URI as read-only, so items stay locked until the first refresh for their section finishes.
     * In this class entries are only added or overwritten.
     */
    private final Map<URI, Boolean> mReadOnlyURIs;
    /**
     * Created once, on the first open through OpenSelectedAction, and registered with the editor
     * container a single time. Later opens reuse it.
     */
    private EditorListener mActivePageEditorListener;
	
	public SectionSplitPanelUI() {
		mContext = mContentStudio.getContext();
        mReadOnlyURIs = new HashMap<>();
		mSectionTree = new SectionTreeUI(4);
		// Hands this object, as a UIInitSequence, to the studio helper that drives the init
		// callbacks below.
		SwingHelper.initialize(this);
	}
	
	@Override
	public void initModels() {
		// Do nothing.
	}
	
	@Override
	public void initCommands() {
		// Both create actions take the tree itself, not a section; they are only placed in the
		// popup menus of the index-page and list tables.
		mCreateNewListAction = new CreateNamedContentFromSectionAction(
				mSectionTree, 
				"com.drasatia.list", 
				RESOURCE_PREFIX + ".CreateNewListAction", 
				true);
		mCreateNewIndexPageAction = new CreateNamedContentFromSectionAction(
				mSectionTree, 
				"com.drasatia.index-page", 
				RESOURCE_PREFIX + ".CreateNewIndexPageAction", 
				true);
	}
	
	@Override
	public void initComponents() {
		// The tab panel starts disabled and the inbox panel hidden, because no section is selected
		// yet; handleSectionSelection changes both.
		mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mSplitPane.setName(RESOURCE_PREFIX + ".SectionSplitPanel");
		mInboxPanelUI = new InboxPanelUI();
		mInboxPanelUI.setVisible(false);
		mSectionTabsPanel = new JTabbedPane();
		mSectionTabsPanel.setEnabled(false);
		mSectionTabsPanel.setName(RESOURCE_PREFIX + ".sectionTabsPanel");
		
		ResourceMap resourceMap = ContentStudio.getInstance().getContext().getResourceMap();
		
		// Inboxes tab.
		
		JPanel inboxTab = new JPanel(new BorderLayout());
		inboxTab.add(mInboxPanelUI, BorderLayout.CENTER);
		inboxTab.setOpaque(false);
		
		// Only the inbox tab gets its content now. The index-page and list tabs start empty and
		// are filled by setIndexPagesTab and setListsTab when a section is chosen.
		insertTab(resourceMap.getString("com.drasatia.studio.core.section.inboxes"), 
				  inboxTab, INBOX_INDEX);
		insertTab(resourceMap.getString("com.drasatia.studio.core.section.indexpages"), 
				  null, INDEX_PAGE_INDEX);
		insertTab(resourceMap.getString("com.drasatia.studio.core.section.lists"), 
				  null, LIST_INDEX);
	}
	
    /**
     * Inserts a tab whose header is a plain JLabel. Because the label replaces the default tab
     * header, an AutoActivateHandler on it selects the tab at pIndex when triggered.
     */
    private void insertTab(String pTitle, Component pComponent, int pIndex){
        mSectionTabsPanel.insertTab(pTitle, null, pComponent, null, pIndex);
        final JLabel label = new JLabel(pTitle);
        mSectionTabsPanel.setTabComponentAt(pIndex, label);
        new AutoActivateHandler(label, new ActionListener(){
            public void actionPerformed(ActionEvent pEvent){
                mSectionTabsPanel.setSelectedIndex(pIndex);
            }
        });
    }
	
	public void initListeners() {
	    JTree tree = mSectionTree.getRootComponent();
	    // Sends tree model changes to SectionUpdatedTreeModelListener, which re-applies the
	    // current section when its own node changes.
	    SwingHelper.addStickyTreeModelListeners(
	            tree, 
	            new SectionUpdatedTreeModelListener());
	    
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent pEvent) {
				// Exactly one selected node selects its section. An empty selection or a multiple
				// selection clears the current section.
				if (tree.getSelectionCount() == 1) {
					TreePath selectionPath = tree.getSelectionPath();
					SectionNode sectionNode = (SectionNode) selectionPath.getLastPathComponent();
					handleSectionSelection(sectionNode.getSection());
				} else {
					handleSectionSelection(null);
				}
			}
		});
		
        mSectionTabsPanel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent pEvent) {
                // Same visibility rule as in setInboxesTab: the inbox panel shows only with a
                // current section while the inbox tab is selected.
                mInboxPanelUI.setVisible(mCurrentSection != null &&  
                        mSectionTabsPanel.getSelectedIndex() == INBOX_INDEX);
            }
        });
        
        ContentStudio.getInstance()
			.getContentService()
			.addContentListener(new ContentListener.Stub() {
				// Creating or updating content of these three types makes the tree update its
				// selected section. Events for other types are ignored.
				private Set<String> mTypesThatTriggerUpdates =
						new TreeSet<String>(Arrays.asList(
							new String[]{"com.drasatia.index-page",
										 "com.drasatia.inbox",
										 "com.drasatia.list"}));
				@Override
				public void contentCreated(ContentEvent pEvent) {
					// Creation gets the same handling as an update.
					contentUpdated(pEvent);
				}
				@Override
				public void contentUpdated(ContentEvent pEvent) {
					if (mTypesThatTriggerUpdates.contains(
							pEvent.getContent().getDescriptor().getContentType())) {
						mSectionTree.updateSelectedSection();
					}
				}
			});
        
	}
	
	/** Selects the supplied section in the section tree. */
	public void setSection(Content pSection){
	    mSectionTree.setSelectedSection(pSection);
	}
	
	@Override
	public void initLayout() {
        // The tree scrolls on its own in the top pane; the tab panel, with a dialog-unit border,
        // fills the bottom pane.
        mSectionTabsPanel.setBorder(Borders.DLU4_BORDER);
        mSplitPane.setBorder(Borders.EMPTY_BORDER);
        mSplitPane.setContinuousLayout(true);
        mSplitPane.setTopComponent(
            SwingHelper.scroll(
                mSectionTree.getRootComponent()));
        mSplitPane.setBottomComponent(mSectionTabsPanel);
	}
	
    @Override
    public void initState() {
        // Registers a repeating refresh under REFRESH_TASK_ID every SYNC_INTERVAL milliseconds on
        // the secondary task service. The factory runs at each interval and returns null while the
        // panel is not showing or no section is selected, so no RefreshTask is built for that
        // round.
        DefaultTaskScheduler
            .getInstance()
            .schedule(
                REFRESH_TASK_ID,
                new TaskScheduler.TaskFactory() {
                    @Override
                    public Task<?, ?> createTask() {
                        if (!getRootComponent().isShowing() || 
                             mCurrentSection == null) {
                            return null;
                        }
                        // The section is read when the task is created, so each round refreshes
                        // whatever section is current at that moment.
                        return new RefreshTask(mCurrentSection).getTask();
                    }
                }, 
                SYNC_INTERVAL, 
                mContentStudio.getSecondaryTaskService());		
    }
	
	@Override
	public JComponent getRootComponent() {
		return mSplitPane;
	}
	
    /**
     * Updates the selected section of this UI component if it corresponds to 
     * the supplied changed node.
     */
    private void updateSelectedSectionIfCurrent(Content pSection) {
        // Only Resource instances are compared, by the URI of their handles. When either section
        // is not a Resource, nothing happens.
        if (mCurrentSection instanceof Resource && 
            pSection instanceof Resource) {
            URI currentSectionURI = ((Resource) mCurrentSection).getHandle().getURI();
            URI changedNodeURI = ((Resource) pSection).getHandle().getURI();
            if (currentSectionURI.equals(changedNodeURI)) {
                // Re-selecting ensures that any updates made to the selected 
                // section node take effect on this UI component.
                handleSectionSelection(pSection);
            }
        }
    }
	
	@SuppressWarnings("unchecked")
	private void handleSectionSelection(Content pSection) {
		// The previous section is kept because setInboxesTab compares its inbox links with the new
		// section's.
		Content oldSection = mCurrentSection;
		mCurrentSection = pSection;
		// A section that SectionTreeUI reports as inaccessible is treated as no selection, so its
		// tabs are cleared rather than built.
		if (pSection != null && !SectionTreeUI.isAccessible(pSection)) {
		    mCurrentSection = null;
		}
		
		if (mCurrentSection != null) {
			setIndexPagesTab(mCurrentSection);
			setListsTab(mCurrentSection);
			mSectionTabsPanel.setEnabled(true);
		} else {
			// Dropping the components leaves the two tabs empty, so no table of an earlier section
			// stays visible.
			mSectionTabsPanel.setComponentAt(LIST_INDEX, null);
			mSectionTabsPanel.setComponentAt(INDEX_PAGE_INDEX, null);
			mSectionTabsPanel.setEnabled(false);
		}
		setInboxesTab(oldSection);
		
        // Starts a RefreshTask for the new section. That task updates the section object and
        // mReadOnlyURIs; it does not rebuild these tables, which read the read-only flags whenever
        // their cells are rendered.
        refresh();
	}
	
	@SuppressWarnings("unchecked")
	private void setIndexPagesTab(Content pSection) {
	    // Splits the INDEX_PAGES links into the one whose href equals ACTIVE_INDEX_PAGE and all
	    // others. For links A, B and C with B active, the active table gets [B] and the archive
	    // gets [A, C], sorted by title.
	    List<Link> indexPages = (List<Link>) pSection.getProperty(ContentDescriptorArchetypes.INDEX_PAGES.getName());
	    URI activeIndexPageURI = (URI) pSection.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
	    boolean hasDraftIndexPage = hasDraftIndexPage(pSection);
		
	    List<Link> activeIndexPages = new ArrayList<Link>();
	    List<Link> archiveIndexPages = new ArrayList<Link>();
	    for (Link indexPage: indexPages) {
	        if (indexPage.getHref().equals(activeIndexPageURI)) {
	            activeIndexPages.add(indexPage);
	        } else {
	            archiveIndexPages.add(indexPage);
	        }
	    }
	    
	    // Archive order is by title, ignoring case, with null titles treated as empty strings so
	    // they sort first.
	    Collections.sort(archiveIndexPages, new Comparator<Link>() {
			@Override
			public int compare(Link l1, Link l2) {
				return StringUtils.defaultString(l1.getTitle())
						.compareToIgnoreCase(StringUtils.defaultString(l2.getTitle()));
			}
		});  
	    
	    // The same column configuration is used for both tables. With a draft, the "remove" button
	    // column is added before the active table is built; without one, it is added only after
	    // the active table and before the archive table.
	    DefaultTableColumnConfiguration<Link> columnConfiguration = new DefaultTableColumnConfiguration<Link>();
	    columnConfiguration.addColumn(new IconColumn(
	    		mContext.getResourceMap().getIcon(RESOURCE_PREFIX + ".indexPageIcon"),
	    		mContext.getResourceMap().getIcon(RESOURCE_PREFIX + ".indexPageLiveIcon"),
	    		mContext.getResourceMap().getIcon(RESOURCE_PREFIX + ".indexPageDraftIcon")
	    ));
	    columnConfiguration.addColumn(
	    		new DefaultLinkTitleColumn(ContentDescriptorArchetypes.INDEX_PAGES));
		columnConfiguration.addColumn(new ButtonColumn("rename", 
				mContext.getResourceMap().getIcon(
				"com.drasatia.studio.icons.small.page-icon-rename"),
				StringUtils.remove(mContext.getResourceMap().getString(
				"actions.rename.Action.text"),"&")));
		columnConfiguration.addColumn(new ButtonColumn("publish",
				mContext.getResourceMap().getIcon(
				"com.drasatia.studio.icons.small.page-icon-publish"),
				mContext.getResourceMap().getString(
				"actions.publish.Action.text")));
		if (hasDraftIndexPage) {
		    columnConfiguration.addColumn(
		    		new ButtonColumn("remove", 
				    mContext.getResourceMap().getIcon(
					"com.drasatia.studio.icons.small.page-icon-delete"),
					mContext.getResourceMap().getString(
					"actions.delete.Action.text")));
		}
	    
        // These keys match those that OpenSelectedAction, DeleteSelectedItemAction,
        // PublishSelectedItemAction and RenameSelectedItemAction put into each table's action map.
        DelegatingAction delegatedOpenAction = 
                (DelegatingAction) ContentStudio
                    .getInstance()
                    .getDelegatingActions()
                        .get("openSelected");
        DelegatingAction delegatedDeleteAction =
                (DelegatingAction) ContentStudio
                    .getInstance()
                    .getDelegatingActions()
                        .get("remove");
        DelegatingAction delegatedPublishAction =
                (DelegatingAction) ContentStudio
                    .getInstance()
                    .getDelegatingActions()
                        .get("publish");
        DelegatingAction delegatedRenameAction = 
                (DelegatingAction) ContentStudio
                    .getInstance()
                    .getDelegatingActions()
                        .get("rename");
	    
	    // Five column widths: icon, growing title, and three right-aligned 20px button columns.
	    JTable indexPageTableActive = 
	            createTable(
	                INDEX_PAGE_INDEX,
                    activeIndexPages, 
                    columnConfiguration, 
                    "20px, 50px:grow, r:20px, r:20px, r:20px");
	    // The action objects are not stored here; each constructor registers itself in the table's
	    // action map and selection listeners, which keep it alive.
	    createActionsFor(indexPageTableActive);
	    indexPageTableActive.setComponentPopupMenu(
	            createPopup(
	        		delegatedOpenAction,
					mCreateNewIndexPageAction,
					delegatedRenameAction, 
					delegatedPublishAction,
					delegatedDeleteAction));
	    
	    if (!hasDraftIndexPage) {
	        columnConfiguration.addColumn(
	        		new ButtonColumn("remove", 
			        mContext.getResourceMap().getIcon(
			        "com.drasatia.studio.icons.small.page-icon-delete"),
					mContext.getResourceMap().getString(
					"actions.delete.Action.text")));    
	    }
	    JTable indexPageTableArchive = 
	            createTable(
	                INDEX_PAGE_INDEX,
                    archiveIndexPages, 
                    columnConfiguration, 
                    "20px, 50px:grow, r:20px, r:20px, r:20px");
	    createActionsFor(indexPageTableArchive);
	    indexPageTableArchive.setComponentPopupMenu(
	            createPopup(
        			delegatedOpenAction,
                    mCreateNewIndexPageAction,
                    delegatedRenameAction,
                    delegatedPublishAction,
                    delegatedDeleteAction));
	    
	    // Both tables get the same base name from createTable, for example
	    // "...sectionTabsPanel.1". The suffixes make the names differ, so hover state set on one
	    // table does not highlight the other.
	    indexPageTableActive.setName(indexPageTableActive.getName() + ".indexPageTableActive");
	    indexPageTableArchive.setName(indexPageTableArchive.getName() + ".indexPageTableArchive");
	    
	    // JTable.getColumn throws for an unknown column name, so "remove" gets a renderer on the
	    // active table only when a draft made that column exist before the table was built.
	    if (hasDraftIndexPage) {
	        addTableButtonColumnCellRenderer(indexPageTableActive);
	    } else {
		    TableCellRenderer buttonCellRenderer = new JTableButtonRenderer();
		    indexPageTableActive.getColumn("rename").setCellRenderer(buttonCellRenderer);
		    indexPageTableActive.getColumn("publish").setCellRenderer(buttonCellRenderer);
	    }
	    
	    addTableButtonColumnCellRenderer(indexPageTableArchive);
	    
	    // Looked up by the same string that NAME_COLUMN holds, the name of the title column.
	    indexPageTableActive.getColumn(
	        RESOURCE_PREFIX + ".sectionTabsPanel.name").setCellRenderer(
            new TableNameColumnRenderer());
	    indexPageTableArchive.getColumn(
	        RESOURCE_PREFIX + ".sectionTabsPanel.name").setCellRenderer(
            new TableNameColumnRenderer());
	    
	    // Separate listener instances serve mouse and motion events. The motion one never gets
	    // click events, so each click is handled once.
	    indexPageTableActive.addMouseListener(new JTableButtonMouseListener(
	    		indexPageTableActive));
	    indexPageTableArchive.addMouseListener(new JTableButtonMouseListener(
	    		indexPageTableArchive));
	    indexPageTableActive.addMouseMotionListener(new JTableButtonMouseListener(
	    		indexPageTableActive));
	    indexPageTableArchive.addMouseMotionListener(new JTableButtonMouseListener(
	    		indexPageTableArchive));
	    
	    // Sizes the tab panel to the split pane's current size at the moment the tab is rebuilt.
	    mSectionTabsPanel.setPreferredSize(
	    		getRootComponent().getSize());
	    
        // Rows: 1 active-page label, 3 and 5 padding around the active table in row 4, 7 archive
        // label, 9 and 11 padding around the archive table in row 10. Rows that get no component
        // collapse, since "p" sizes to their contents.
        JPanel panel = new JPanel(new FormLayout("3dlu, f:p:g", "p, 4dlu, p, f:p, p, 8dlu, p, 4dlu, p, f:p, p"));
        CellConstraints cc = new CellConstraints();
        panel.add(new JLabel(
        		mContext.getResourceMap().getString(
        		"com.drasatia.studio.core.section.SectionSplitPanelUI.activePage")), 
        		cc.xy(2,1));
        // Each table spans both columns, starting in the 3dlu indent column, and is vertically
        // centred in its row.
        panel.add(indexPageTableActive, cc.xyw(1, 4, 2, "d,c"));
        panel.add(indexPageTableArchive, cc.xyw(1, 10, 2, "d,c"));
       
        // Padding panels are only added around a table that has rows, so an empty active section
        // takes no extra space.
        if (indexPageTableActive.getRowCount() != 0) {
        	// Add visual separation between active page and archive.
            panel.add(createPaddingPanelFor(indexPageTableActive), cc.xyw(1, 3, 2));
            panel.add(createPaddingPanelFor(indexPageTableActive), cc.xyw(1, 5, 2));
        }
        
        if (indexPageTableArchive.getRowCount() != 0 ) {
            panel.add(new JLabel(
            		mContext.getResourceMap().getString(
            		"com.drasatia.studio.core.section.SectionSplitPanelUI.PageArchive")), 
            		cc.xy(2, 7));
            // Add visual separation.
            panel.add(createPaddingPanelFor(indexPageTableArchive), cc.xyw(1, 9, 2));
            panel.add(createPaddingPanelFor(indexPageTableArchive), cc.xyw(1, 11, 2));
        }
	    // Replaces any earlier content of the index-page tab with the newly built panel.
	    mSectionTabsPanel.setComponentAt(
	    		INDEX_PAGE_INDEX, SwingHelper.scroll(panel));
	}

	@SuppressWarnings("unchecked")
	private void setListsTab(Content pSection) {
	    // The lists tab shows an icon and an editable title for each LISTS link. It has no button
	    // columns, and its rows can be dragged.
	    List<Link> lists = (List<Link>) pSection.getProperty(ContentDescriptorArchetypes.LISTS.getName());
		DefaultTableColumnConfiguration<Link> columnConfiguration = new DefaultTableColumnConfiguration<Link>();
		columnConfiguration.addColumn(new IconColumn(
		  		mContext.getResourceMap().getIcon(
		  		RESOURCE_PREFIX + ".listIcon")));
		columnConfiguration.addColumn(
				new DefaultLinkTitleColumn(ContentDescriptorArchetypes.LISTS));
		
		// createTable accepts a null list and then leaves the model empty.
		JTable listTable = createTable(LIST_INDEX, lists, columnConfiguration, "20px, default:grow");
		listTable.setDragEnabled(true);
        // Drag exports the selected row as a content reference of type "com.drasatia.list"
        // carrying only the link's href and title. Only COPY is offered, so a drop never removes
        // the list from here.
        listTable.setTransferHandler(new TransferHandler() {
            @Override
            protected Transferable createTransferable(JComponent pComponent) {
                Link link = ((ArrayListTableModel<Link>) listTable.getModel()).get(
                		listTable.convertRowIndexToModel(listTable.getSelectedRow()));
                DefaultContentReference reference = new DefaultContentReference(
                        "com.drasatia.list", 
                        link.getHref().toString(), link.getTitle(),
                        null, null, null, null, null, null, null, null, null, null, false);
                return new ContentSummaryTransferable(reference);
            }
            @Override
            public int getSourceActions(JComponent pComponent) {
                return COPY;
            }
        });
		// Lists get open, delete (acting on LISTS) and rename. There is no publish action, and the
		// popup offers none.
		new OpenSelectedAction(listTable);
		new DeleteSelectedItemAction(
				listTable, ContentDescriptorArchetypes.LISTS);
		new RenameSelectedItemAction(listTable);
        DelegatingAction delegatedOpenAction =
                (DelegatingAction) ContentStudio
                    .getInstance()
                    .getDelegatingActions()
                        .get("openSelected");
        DelegatingAction delegatedDeleteAction =
                (DelegatingAction) ContentStudio
                    .getInstance()
                    .getDelegatingActions()
                        .get("remove");
        DelegatingAction delegatedRenameAction = 
                (DelegatingAction) ContentStudio
                    .getInstance()
                    .getDelegatingActions()
                        .get("rename");
		listTable.setComponentPopupMenu(createPopup(
				delegatedOpenAction,
				mCreateNewListAction, 
				delegatedRenameAction, 
				delegatedDeleteAction));
		
		mSectionTabsPanel.setComponentAt(
				LIST_INDEX, SwingHelper.scroll(listTable));
	}
	
	/**
	 * Reports whether two sections differ in the links under pProperty. Both null gives false, and
	 * exactly one null gives true. Otherwise lists of different sizes differ, and equal-size lists
	 * are compared position by position by link equality and title, so [A, B] against [B, A]
	 * counts as changed.
	 */
	private boolean linksHaveChanged(Content pOldSection, Content pNewSection, PropertyDescriptor pProperty) {
	    // Return early.
	    if (pNewSection == null && pOldSection == null) {
	        return false;
	    } if (pNewSection == null || pOldSection == null) {
	        return true;
	    }
	    
	    // Do comparison.
	    @SuppressWarnings("unchecked")
	    List<Link> oldInboxes = (List<Link>) pOldSection.getProperty(pProperty);
        @SuppressWarnings("unchecked")
        List<Link> newInboxes = (List<Link>) pNewSection.getProperty(pProperty);
        if (oldInboxes.size() != newInboxes.size()) {
            return true;
        }
        for (int i = 0; i < newInboxes.size(); i++) {
            EqualsBuilder inboxes = new EqualsBuilder();
            inboxes.append(oldInboxes.get(i), newInboxes.get(i));
            inboxes.append(oldInboxes.get(i).getTitle(), newInboxes.get(i).getTitle());
            if (!inboxes.isEquals()) {
                return true;
            }
        }
	    return false;
	}
	
	private void createActionsFor(JTable pTable) {
		new OpenSelectedAction(pTable);
		new RenameSelectedItemAction(pTable);
		new PublishSelectedItemAction(pTable);
		new DeleteSelectedItemAction(
				pTable, ContentDescriptorArchetypes.INDEX_PAGES);
	}
	
	private void setInboxesTab(Content pOldSection) {
		// The inbox panel is passed the current section only when linksHaveChanged reports the
		// INBOXES links as equal, which includes both sections being null.
		if (!linksHaveChanged(pOldSection, mCurrentSection, ContentDescriptorArchetypes.INBOXES)) {
			mInboxPanelUI.setSection(mCurrentSection);
		}
		mInboxPanelUI.setVisible(mCurrentSection != null && 
				mSectionTabsPanel.getSelectedIndex() == INBOX_INDEX);
	}
	
	private boolean isMirrorSection(Content pSection) {
		// A section counts as mirrored when MIRRORED_SECTION has any non-null value. Delete,
		// rename and publish are disabled for such sections.
		return pSection.getProperty(ContentDescriptorArchetypes.MIRRORED_SECTION.getName()) != null;
	}
	
	/** Creates a popup menu of the supplied actions; a <code>null</code> action adds a separator. */
	private JPopupMenu createPopup(Action... pActions) {
		JPopupMenu menu = new JPopupMenu();
		for (Action action : pActions) {
			if (action == null) {
				menu.addSeparator();
			} else {
				menu.add(action);
			}
		}
		return menu;
	}
	
	/**
	 * Creates an empty rounded padding panel matching the supplied table.
	 */
	private JPanel createPaddingPanelFor(JTable pTable) {
	    // Height is half the table's row height, for example 8 pixels for a 16-pixel row. Width is
	    // the table's current width, which can be 0 before the table has been laid out.
	    JXPanel paddingPanel = new RoundedPanel(RADIUS);
        paddingPanel.setPreferredSize(
            new Dimension(
                pTable.getWidth(), 
                pTable.getRowHeight()/2));  
        paddingPanel.setForeground(pTable.getBackground());
        paddingPanel.setBackground(pTable.getBackground());
        paddingPanel.setOpaque(false);
        return paddingPanel;
	}
		
	/**
	 * Adds the cell renderer for the button columns of the table.
	 */
	private void addTableButtonColumnCellRenderer (JTable pTable) {
		// One renderer instance serves all three columns. Each getColumn call throws if that
		// column is missing, so this is only called for tables that have rename, publish and
		// remove.
		TableCellRenderer buttonCellRenderer = new JTableButtonRenderer();
		pTable.getColumn("rename").setCellRenderer(buttonCellRenderer);
		pTable.getColumn("publish").setCellRenderer(buttonCellRenderer);
		pTable.getColumn("remove").setCellRenderer(buttonCellRenderer);
	}
	
    private JTable createTable(int pIndex, List<Link> pLinks, TableColumnConfiguration<Link> pColumnConfiguration, String pColumnSpecs){
        ArrayListTableModel<Link> tableModel = new ArrayListTableModel<Link>(pColumnConfiguration);
        if (pLinks != null) {
        	tableModel.addAll(pLinks);
        }
        // Each table overrides editing and rendering to suit the button and hover behaviour used
        // by this panel.
        JTable table = new JTable(tableModel) {
			@Override
			public boolean editCellAt(int pRowIndex, int pColumnIndex, 
					                  EventObject pEvent) {
				// Editing starts only when the triggering event is an ActionEvent, as passed by
				// RenameSelectedItemAction. Clicks and typing therefore never open the title
				// editor directly.
				return pEvent instanceof ActionEvent && 
					   super.editCellAt(pRowIndex, pColumnIndex, pEvent);
			}
			
			@Override
			public Component prepareRenderer(final TableCellRenderer pRenderer,
					                         final int pRow, final int pColumn) {
				Component renderer = super.prepareRenderer(pRenderer, pRow, pColumn);
				// The hovered row is painted with the look-and-feel hover colour unless it is
				// selected. The name check keeps other tables with the same row number from being
				// highlighted.
				if (mRow == pRow && mHover && 
					getName().equals(mTableName)) {
					renderer.setBackground(isRowSelected(mRow)? 
						getSelectionBackground() :
						UIManager.getColor("List.hoverBackground"));
				} else {
					renderer.setBackground(isRowSelected(pRow)? 
		                    	   getSelectionBackground() : 
		                    	   getBackground());
				}
	            return renderer;
			}
		};
		// Removes ENTER and SHIFT+ENTER from the table's input map chain, so those keys no longer
		// trigger the table's inherited row-navigation binding.
		removeEnterAsNavigationKey(table); 
        // Column widths are applied through the header before the header is removed further down.
        SwingHelper.configureColumnSizes(table.getTableHeader(), pColumnSpecs);
        table.setSurrendersFocusOnKeystroke(true);
        // Base name such as "...sectionTabsPanel.2" for the lists table. It is compared with
        // mTableName to place hover effects.
        table.setName(RESOURCE_PREFIX + ".sectionTabsPanel." + pIndex);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension());
        table.setTableHeader(null);
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        table.setFillsViewportHeight(true);
        SwingHelper.addSelectionColorFocusListener(table);
        // A popup trigger first selects the row under it, so the popup actions act on that row.
        SwingHelper.ensureItemUnderPopupTriggerIsSelected(table, true);
        maybeAddTableCellRendererForIcon(table);
        return table;
    }
    
    /**
     * Removes ENTER and SHIFT+ENTER as navigation keys of the table.
     */
    private void removeEnterAsNavigationKey(JTable pTable) {
		removeKeyFromInputMap(
				pTable, KeyStroke.getKeyStroke(Event.ENTER, 0));
		removeKeyFromInputMap(
				pTable, KeyStroke.getKeyStroke(Event.ENTER, InputEvent.SHIFT_DOWN_MASK));
    }
    
    private static void removeKeyFromInputMap(
    		JComponent pComponent, KeyStroke pKeyStroke) {
    	// InputMap.get falls back to parent maps, so childKey is the binding that currently
    	// applies. The loop climbs while the parent still resolves the key to that same binding,
    	// then removes it from the highest such map. For example, when only the grandparent
    	// defines ENTER, the child, parent and grandparent all return it, and the entry is removed
    	// from the grandparent.
    	InputMap inputMap = pComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    	Object childKey = inputMap.get(pKeyStroke);
    	InputMap parent;
		for (parent = null; (parent = inputMap.getParent()) != null && 
    			parent.get(pKeyStroke) == childKey;) {
    		inputMap = parent;
    	}
    	inputMap.remove(pKeyStroke);
    }    
    
    /**
	 * On Linux, adds a default renderer for <code>Icon</code> table cell 
	 * values if the table has no default editor for them.
	 */
	private void maybeAddTableCellRendererForIcon(JTable pTable) {
		// Only on Linux, and only when the table has no default editor for Icon, does this add a
		// renderer that puts the cell value on the label as its icon.
		if (Platform.get() == Platform.Linux &&
			pTable.getDefaultEditor(Icon.class) == null) {
			pTable.setDefaultRenderer(
					Icon.class, 
					new DefaultTableCellRenderer(){
						@Override
						public Component getTableCellRendererComponent(JTable pTable, Object pValue,
								boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
						    Component cellRenderer = super.getTableCellRendererComponent(
								pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
		                    if (cellRenderer instanceof JLabel) {
		                        ((JLabel) cellRenderer).setIcon(((Icon) pValue));
		                    }
		                    return cellRenderer;
					}});
		}
	}	
	
	/**
	 * Checks whether the supplied section has a draft index page.
	 */
	private boolean hasDraftIndexPage(Content pSection) {
	    boolean hasDraftIndexPage = false;
	    Object hasDraftPagePropertyValue = pSection.getProperty(
	    		ContentDescriptorArchetypes.DRAFT_PAGE_EXISTS);
	    // Any value that is not a Boolean, including null, means no draft page.
	    if (hasDraftPagePropertyValue != null && 
	    	hasDraftPagePropertyValue instanceof Boolean) {
	        hasDraftIndexPage = (Boolean) hasDraftPagePropertyValue;
	    }
	    return hasDraftIndexPage;
	}
	
	/**
	 * Opens the selected links in the editor container. It is enabled only while a row is
	 * selected, starts disabled, and also runs on a left double-click with a null event.
	 */
	private class OpenSelectedAction extends StudioAction {
		private final JTable mTable;
		
		protected OpenSelectedAction(JTable pTable) {
			super("com.drasatia.studio.core.section.SectionSplitPanelUI.openAction");
			mTable = pTable;
			mTable.getActionMap().put("openSelected", this);
			mTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent pEvent) {
					if (!pEvent.getValueIsAdjusting()) {
						setEnabled(mTable.getSelectedRowCount() > 0);
					}
				}
			});
            mTable.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent pEvent) {
                    if (SwingHelper.isLeftDoubleClick(pEvent)) {
                        actionPerformed(null);
                    }
                }
            });
            setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// Selection is single, so at most one link is opened per call.
			for (int row : mTable.getSelectedRows()) {
			    final Link link = ((ArrayListTableModel<Link>) mTable.getModel()).get(
						mTable.convertRowIndexToModel(row));
				if (link != null) {
					final ContentEditorContainer editorContainer = ContentStudio.getInstance().getContentEditorContainer();
					editorContainer.open(link.getHref(), link.getTitle());
					
					if (mActivePageEditorListener == null) {
						mActivePageEditorListener = new EditorListener() {
								@Override
								public void editorOpened(EditorEvent pEvent) {
									// Reads the current section when an editor opens, not when the
									// listener was registered. If the editor for the active index
									// page is an IndexPageContentEditor, it is marked as the
									// active page.
									URI activeIndexPageURI = mCurrentSection == null ? null : (URI) mCurrentSection.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
									if (activeIndexPageURI != null) {
										ContentEditor editor = editorContainer.getContentEditorFor(activeIndexPageURI);
										if (editor != null && editor instanceof IndexPageContentEditor) {
											IndexPageContentEditor indexPageContentEditor = (IndexPageContentEditor) editor;
											indexPageContentEditor.setActivePage(true);
										}									
									}
								}
								
								@Override
								public boolean canClose(EditorEvent pEvent) {
									return true;
								}
								
								@Override
								public void editorClosed(EditorEvent pEvent) {
								}
							};
						editorContainer.addEditorListener(mActivePageEditorListener);
					}
			    }
			}
		}
	}
	
	/**
	 * Deletes the selected link's content after confirmation. It acts on INDEX_PAGES or LISTS,
	 * depending on the descriptor it was built with, and registers itself as "remove".
	 */
	private class DeleteSelectedItemAction extends StudioAction {
		
		private static final String DELETE_ITEM = 
		        RESOURCE_PREFIX + ".DeleteSelectedItemAction";
		private JTable mTable;
		private final PropertyDescriptor mPropertyDescriptor;
		
		private DeleteSelectedItemAction(
				JTable pTable, PropertyDescriptor pPropertyDescriptor) {
			super(DELETE_ITEM);
			mTable = pTable;
			mPropertyDescriptor = pPropertyDescriptor;
            mTable.getSelectionModel().addListSelectionListener(
                    new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent pEvent) {
                            if (!pEvent.getValueIsAdjusting()) {
                                setEnabled(mTable.getSelectedRow() != -1);
                            }
                        }
                    });
			mTable.getActionMap().put("remove", this);
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			Link currentLink = ((ArrayListTableModel<Link>) mTable.getModel()).get(
					mTable.convertRowIndexToModel(mTable.getSelectedRow()));
			if (currentLink != null) {
			    boolean reallyDelete = false;
			    URI activeIndexPageURI = (URI) mCurrentSection.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
                // For the active page, confirmation is asked only when a draft exists. Without a
                // draft, reallyDelete stays false and nothing is deleted. Any other link gets the
                // standard confirm dialog, titled "Untitled" when it has no title.
                if (currentLink.getHref().equals(activeIndexPageURI)) {
                    if (hasDraftIndexPage(mCurrentSection)) {
                        reallyDelete = getConfirmationForDeletingDraftIndexPage();
                    }
                } else {
    			    reallyDelete = ContentStudio.showConfirm(
                    DELETE_ITEM, null, 
                    new Object[] {currentLink.getTitle() != null ? currentLink.getTitle() : "Untitled"});
                }
			    if (reallyDelete) {
			        // The task gets the current section as it is at confirmation time; its
			        // constructor removes non-active links from that section right away.
			        new DeleteItemTask(mCurrentSection, mPropertyDescriptor, currentLink).execute();
			    }
			}
		}

		private boolean getConfirmationForDeletingDraftIndexPage() {
		    // Only the OK button counts as consent; cancel or closing the dialog returns false.
		    return JOptionPane.showConfirmDialog(
	            ContentStudio.getInstance().getMainFrame().getRootPane(), 
	            mContext.getResourceMap().getString(
	            RESOURCE_PREFIX + ".DeleteSelectedItemAction.draftPage.message"), 
	            mContext.getResourceMap().getString(
	            RESOURCE_PREFIX + ".DeleteSelectedItemAction.title"), 
	            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
		}
		
		@Override
		public boolean isEnabled() {
			// On top of having a selection, the action needs a section that is not mirrored, a row
			// that is not the live active page, and a link known to be writable. A URI with no
			// refresh result yet counts as read-only.
			return super.isEnabled() && 
				   !isMirrorSection(mCurrentSection) &&
				   !isActiveIndexPage() &&
				   !isReadOnly(
					(getSelectedItem(mTable).getHref()));
		}
		
		private boolean isActiveIndexPage() {
			// True only for the active page while no draft exists. With a draft, the active row
			// stays deletable and the draft confirmation applies.
			Link link = ((ArrayListTableModel<Link>) mTable.getModel()).get(
					mTable.convertRowIndexToModel(mTable.getSelectedRow()));
			if (link != null) {
			    URI activeIndexPageURI = (URI) mCurrentSection.getProperty(
                        ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
                if (!hasDraftIndexPage(mCurrentSection) &&
                    link.getHref().equals(activeIndexPageURI)) {
			        return true;
			    }
			} 
			return false;
		}
	}

	/**
	 * Starts in-place editing of the title, which is column 1 after the icon column. It registers
	 * as "rename" and is enabled with a selection in a non-mirrored section on a writable link.
	 */
	private class RenameSelectedItemAction extends AbstractAction {
		
		private static final String RENAME_INBOX = 
		        RESOURCE_PREFIX + ".RenameSelectedItemAction";
		private JTable mTable;
		
		private RenameSelectedItemAction(JTable pTable) {
			super(RENAME_INBOX);
			mTable = pTable;
            mTable.getSelectionModel().addListSelectionListener(
                    new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent pEvent) {
                            if (!pEvent.getValueIsAdjusting()) {
                            	int row = mTable.getSelectedRow();
                                setEnabled(row != -1);
                            }
                        }
                    });
			mTable.getActionMap().put("rename", this);
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
		    // Does nothing without a selection or while an edit is already running.
		    if (mTable.getSelectedRow() == -1 || mTable.isEditing()) {
		        return;
		    } else {
    			// The editor is prepared first so its component orientation can be set before
    			// editCellAt shows it. The ActionEvent is passed through because the table's
    			// editCellAt accepts only that kind of event.
    			SwingHelper.fixComponentOrientation(
    				mTable.prepareEditor(
    					mTable.getCellEditor(mTable.getSelectedRow(), 1), 
    					mTable.getSelectedRow(), 1));
    			mTable.editCellAt(mTable.getSelectedRow(), 1, pEvent);
		    }
		}
		
		@Override
		public boolean isEnabled() {
			return super.isEnabled() &&
				   !isMirrorSection(mCurrentSection) &&
				   !isReadOnly(
				(getSelectedItem(mTable).getHref()));
		}
	}
	
	/**
	 * Publishes the selected index page. It registers as "publish" and has the same enablement
	 * rules as rename.
	 */
	private class PublishSelectedItemAction extends AbstractAction {
		
		private static final String PUBLISH_ITEM = 
		        RESOURCE_PREFIX + ".PublishSelectedItemAction";
		private JTable mTable;
		
		private PublishSelectedItemAction(JTable pTable) {
			super(PUBLISH_ITEM);
			mTable = pTable;
			mTable.getSelectionModel().addListSelectionListener(
		            new ListSelectionListener() {
		                public void valueChanged(ListSelectionEvent pEvent) {
		                    if (!pEvent.getValueIsAdjusting()) {
		                    	int row = mTable.getSelectedRow();
		                        setEnabled(row != -1);
		                    }
		                }
		            });			
			mTable.getActionMap().put("publish", this);
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			Link link = getSelectedItem(mTable);
			if (link != null) {
			    EditorsAreaUI editorContainer = (EditorsAreaUI) ContentStudio.getInstance().getContentEditorContainer();
			    IndexPageContentEditor contentEditor = (IndexPageContentEditor) editorContainer.getContentEditorFor(link.getHref());
			    // When the page's editor is open and its save action is enabled, the editor
			    // publishes itself, taking its unsaved state with it. Otherwise the stored page is
			    // published in the background by PublishItemTask.
			    if ((contentEditor != null) && contentEditor.getSaveAction().isEnabled()) {
			        contentEditor.publish(pEvent);
			    } else {
					new PublishItemTask(link).execute();
				}
			} 
		}
		
		@Override
		public boolean isEnabled() {
			return super.isEnabled() &&
				   !isMirrorSection(mCurrentSection) &&
				   !isReadOnly(
				(getSelectedItem(mTable).getHref()));
		}
	}
	
    /**
     * Icon per row: the active index page shows the draft icon when a draft exists and the live
     * icon otherwise; every other link shows the normal icon.
     */
    private class IconColumn extends AbstractTableColumn<Link> {
    	private final Icon mIcon;
    	private final Icon mLiveIcon;
    	private final Icon mDraftIcon;
    	
    	private IconColumn(Icon pIcon) {
    		this(pIcon, null, null);
    	}
    	
    	public IconColumn(Icon pNormalIcon, Icon pLiveIcon, Icon pDraftIcon) {
			mIcon = pNormalIcon;
			mLiveIcon = pLiveIcon;
			mDraftIcon = pDraftIcon;
		}
    	
		@Override
		public Class<?> getType() {
			return Icon.class;
		}
		@Override
		public Object getValue(Link pLink) {
		    // The active page is read from the current section on each call, so icons follow the
		    // section after it changes.
		    URI activePageURI = (URI) mCurrentSection.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
		    if (pLink.getHref().equals(activePageURI)) {
		        if (hasDraftIndexPage(mCurrentSection)) {
		            return mDraftIcon;
		        } else {
		            return mLiveIcon;
		        }
		    }
			return mIcon;
		}
    }
    
    private class DefaultLinkTitleColumn extends AbstractTableColumn<Link> {
        private final PropertyDescriptor mPropertyDescriptor;
        
        public DefaultLinkTitleColumn(PropertyDescriptor pPropertyDescriptor) {
            mPropertyDescriptor = pPropertyDescriptor;
        }

		@Override 
		public String getName() {
			return NAME_COLUMN;
		}
		
		@Override
		public Class<String> getType() {
			return String.class;
		}
		
		@Override
		public boolean isEditable() {
			return true;
		}
		
		@Override
		public void setValue(Link pLink, Object pValue) {
			// A rename task is started only when the edited text differs from the current title. A
			// null title against any typed text counts as a change.
			if (!pValue.equals(pLink.getTitle())) {
				new RenameItemTask(pLink, (String) pValue).execute(mContext.getTaskService());
			}
		}
		
        @Override
        public Object getValue(Link pLink) {
            String title = pLink.getTitle();
            // A blank title is shown as the localized ".unnamed" text.
            if (StringUtils.isBlank(title)) {
                ResourceMap resourceMap = mContext.getResourceMap();
                return resourceMap.getString(RESOURCE_PREFIX + ".unnamed");
            } else {
            	ContentEditor contentEditor = ContentStudio.getInstance().getContentEditorContainer()
            			.getContentEditorFor(pLink.getHref());
            	// When the link has an open editor, its changed state is stored in mChanged for
            	// the name renderer. Without an editor, mChanged keeps whatever value it had,
            	// which the renderer resets to false after each cell.
            	if (contentEditor != null) mChanged = contentEditor.isChanged();
                return title;
            }
        }
    }
    
    /**
     * Each getValue call returns a new borderless, transparent, non-focusable JButton. It gets its
     * icon, tooltip and click handler only while the mouse is over a table and the link is
     * writable, so clicking a disabled button does nothing.
     */
    private class ButtonColumn extends AbstractTableColumn<Link> {
    	private String mName;
    	private Icon mIcon;
    	private String mToolTipText;
    	
    	private ButtonColumn(String pName, Icon pIcon, String pToolTipText) {
    	    mName = pName;
    		mIcon = pIcon;
    		mToolTipText = pToolTipText;
    	}
    	
		@Override
		public String getName() {
			return mName;
		}
		
		@Override
		public Class<?> getType() {
			return JButton.class;
		}
		
		@Override
		public Object getValue(Link pLink) {
			JButton button = new JButton();
			if (isEnabled(pLink)) {
				button.setIcon(mIcon);
				button.setToolTipText(mToolTipText);
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						((Action) ContentStudio.getInstance().getDelegatingActions().get(mName)).actionPerformed(e);
					}
				});
			}
			button.setBorder(BorderFactory.createEmptyBorder());
			button.setOpaque(false);
			button.setFocusable(false);
			button.setFocusPainted(false);
			button.setContentAreaFilled (false);
			
			return button;
		}
		
		private boolean isEnabled(Link pLink) {
			// mHover is true for hover over any of the tables; the renderer then narrows the icon
			// to the hovered row.
			return !isReadOnly(pLink.getHref()) && mHover;
		}
    }
    
    /**
     * Loads the linked content, sets its NAME to the new title and saves it. On success the tabs
     * are rebuilt for whatever section is current by then.
     */
    private class RenameItemTask extends StudioTask<Void, Void> {
        private final Link mPoolLink;
        private final String mNewName;

        public RenameItemTask(Link pItemLink, String pNewName) {
            super(RESOURCE_PREFIX + ".renameInboxTask", false);
            mPoolLink = pItemLink;
            mNewName = pNewName;
        }
        
        @Override
        protected Void doInBackground() throws Exception {
        	DrasatiaContentService contentService = ContentStudio.getInstance().getContentService();
            Content poolContent = contentService.getContent(mPoolLink.getHref());
            poolContent.setProperty(ContentDescriptorArchetypes.NAME, mNewName);
            ContentStudio.getInstance().getContentService().saveContent(poolContent, null);
            return null;
        }
        
        @Override
        protected void succeeded(Void pResult) {
            super.succeeded(pResult);
            handleSectionSelection(mCurrentSection);
        }
    }
    
    /**
     * Makes the page live: the activate date is set to now, the expire date is cleared and TYPE is
     * set to "frontpage" before saving. On success the tabs are rebuilt.
     */
    private class PublishItemTask extends StudioTask<Void, Void> {
        private final Link mPageLink;

        public PublishItemTask(Link pItemLink) {
            super(RESOURCE_PREFIX + ".publishPage", false);
            mPageLink = pItemLink;
        }
        
        @Override
        protected Void doInBackground() throws Exception {
        	DrasatiaContentService contentService = ContentStudio.getInstance().getContentService();
            Content page = contentService.getContent(mPageLink.getHref());
            page.setProperty(ContentDescriptorArchetypes.ACTIVATE_DATE, new Date());
            page.setProperty(ContentDescriptorArchetypes.EXPIRE_DATE, null);
            page.setProperty(ContentDescriptorArchetypes.TYPE, "frontpage");
            contentService.saveContent(page, null);
            return null;
        }
        
        @Override
        protected void succeeded(Void pResult) {
            super.succeeded(pResult);
            handleSectionSelection(mCurrentSection);
        }
    }
    
    private class DeleteItemTask extends StudioTask<Void, Void> {
        private final Content mSection;
		private final PropertyDescriptor mPropertyDescriptor;
        private final Link mLink;
		/**
		 * Links as they were before the optimistic removal; failed and cancelled put them back.
		 */
		private List<Link> mBefore;
		private URI mOldActiveIndexPageURI;
		private URI mNewActiveIndexPageURI;
		private Object mUpdatedLinks;

        @SuppressWarnings("unchecked")
        public DeleteItemTask(Content pSection, PropertyDescriptor pPropertyDescriptor, Link pItemLink) {
            super(RESOURCE_PREFIX + ".deleteInboxTask", false);
            mSection = pSection;
            mPropertyDescriptor = pPropertyDescriptor;
            mLink = pItemLink;
            mBefore = (List<Link>) pSection.getProperty(pPropertyDescriptor.getName());
            // The active page URI comes from the current section. It is kept so succeeded can tell
            // whether the active page itself was deleted.
            mOldActiveIndexPageURI = (URI) mCurrentSection.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
            mNewActiveIndexPageURI = mOldActiveIndexPageURI;
            // A link other than the active page is removed from the section at once, so the table
            // no longer lists it when the tabs are rebuilt. The active page stays listed until the
            // server answers.
            if (!pItemLink.getHref().equals(mOldActiveIndexPageURI)) {
	            // "Optimistically" update this on the UI, don't wait for round-trip.
	            List<Link> after = new ArrayList<Link>(mBefore);
	            after.remove(pItemLink);
				pSection.setProperty(pPropertyDescriptor.getName(), after);
            }
        }
        
        @Override
        protected Void doInBackground() throws Exception {
        	DrasatiaContentService contentService = ContentStudio.getInstance().getContentService();
        	// Delete the actual item.
            contentService.deleteContent(mLink.getHref(), null, null);
            Content updatedSectionContent = contentService.getContent(contentService.getContentURI(mSection));
            // Fetch the latest section content, so that our local copy is in sync.
            mUpdatedLinks = updatedSectionContent.getProperty(mPropertyDescriptor);
            new PopulateMetadataTask().execute();
            mNewActiveIndexPageURI = (URI) updatedSectionContent.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
            return null;
        }
        
        @Override
        protected void succeeded(Void pResult) {
            super.succeeded(pResult);
            // Overwrites the local links with the server's list, then closes any open editor for
            // the deleted content.
            mSection.setProperty(mPropertyDescriptor, mUpdatedLinks);
            // Close editor if any.
			EditorsAreaUI editorContainer = (EditorsAreaUI) ContentStudio.getInstance().getContentEditorContainer();
			ContentEditor contentEditor = editorContainer.getContentEditorFor(mLink.getHref());
            if (contentEditor != null) {
                editorContainer.close(contentEditor, true);
            }
			// When the deleted link was the active page and a draft existed, the draft flag is
			// cleared and the active page URI is taken from the reloaded section.
			if (hasDraftIndexPage(mCurrentSection) && 
				mLink.getHref().equals(mOldActiveIndexPageURI)) {
			    mSection.setProperty(ContentDescriptorArchetypes.DRAFT_PAGE_EXISTS, false);
			    mSection.setProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE, mNewActiveIndexPageURI);
			}
			handleSectionSelection(mCurrentSection);
        }
        
        @Override
        protected void failed(Throwable pCause) {
            super.failed(pCause);
			mSection.setProperty(mPropertyDescriptor.getName(), mBefore);
        }

        @Override
        protected void cancelled() {
            super.cancelled();
			mSection.setProperty(mPropertyDescriptor.getName(), mBefore);
        }
    }
    
    /**
     * A task that fetches the section from the server together with the 
     * read-only state of its index pages and lists and, when the index page 
     * tab is selected, the locked state of its writable index pages.
     */
    private class RefreshTask extends AbstractContentTask<RefreshTask.Result, Void> {
        /**
         * Section object that succeeded syncs. It can differ from mCurrentSection if the selection
         * changed while the task ran.
         */
        private final Content mSection;
        private final URI mSectionURI;
        private final boolean mCheckLocks;

        public RefreshTask(Content pSection) {
            super(REFRESH_TASK_ID);
            mSection = Objects.requireNonNull(pSection, "Section is null");
            mSectionURI = getContentService().getContentURI(pSection);
            // Locks are checked only when the index-page tab, index 1, is selected when the task
            // is created, so each round on the other tabs saves one request per writable page.
            mCheckLocks = mSectionTabsPanel.getSelectedIndex() == 1;
        }

        @Override
        protected Result doInBackground() throws Exception {
        	Content section = getContentService().getContent(mSectionURI);
            @SuppressWarnings("unchecked")
            List<Link> pages = (List<Link>) section.getProperty(ContentDescriptorArchetypes.INDEX_PAGES);
            @SuppressWarnings("unchecked")
            List<Link> lists = (List<Link>) section.getProperty(ContentDescriptorArchetypes.LISTS);
            // One request per page and list link. A URI is read-only when the server does not list
            // PUT among its supported methods; for example GET and PUT gives false, GET alone
            // gives true.
            Map<URI, Boolean> readOnlyURIs = getReadOnlyURIs(Iterables.concat(pages, lists));
            if (mCheckLocks) {
                // Collections2.filter gives a live view over pages. The map is changed only after
                // getLockedPages has finished iterating it, so the filter sees the unmodified map.
                Collection<Link> writablePages= Collections2.filter(pages, new Predicate<Link>() {
                    @Override
                    public boolean apply(Link pLink) {
                        Boolean readOnly = readOnlyURIs.get(pLink.getHref());
                        // Only links known to be writable are checked for locks; links missing
                        // from the map are skipped.
                        return readOnly != null && !readOnly;
                    }
                });
                List<URI> lockedPages = getLockedPages(writablePages);
                for (URI lockedPage : lockedPages) {
                    readOnlyURIs.put(lockedPage, true);
                }
            }
            return new Result(section, readOnlyURIs);
        }
        
        private List<URI> getLockedPages(Iterable<Link> pPages) throws IOException {
            DrasatiaContentService contentService = getContentService();
            Client client = getClient();
            List<URI> lockedPages = new ArrayList<URI>();
            for (Link link : pPages) {
                // Each page is loaded to read its LOCK_URI. A page without one is never counted as
                // locked.
                Content page = contentService.getContent(link.getHref());
                String lockURI = (String) page.getProperty(ContentDescriptorArchetypes.LOCK_URI);
                if (lockURI != null) {
                    ResourceHandle handle = new ResourceHandle(URI.create(lockURI));
                    List<String> contentTypes = Collections.singletonList("application/atom+xml");
                    Resource resource = client.read(handle, contentTypes);
                    Feed feed = (Feed) resource.getData();
                    // A lock feed with at least one entry marks the page as locked, and
                    // doInBackground then records it as read-only.
                    if (feed != null && !feed.getEntries().isEmpty()) {
                        lockedPages.add(link.getHref());
                    }
                }
            }
            return lockedPages;
        }
        
        private Map<URI, Boolean> getReadOnlyURIs(Iterable<Link> pLinks) throws IOException {
            Client client = getClient();
            Map<URI, Boolean> readOnlyURIs = new HashMap<URI, Boolean>();
            for (Link link : pLinks) {
                URI uri = link.getHref();
                ResourceHandle handle = new ResourceHandle(uri);
                Set<HTTPMethod> methods = client.getSupportedMethods(handle);
                readOnlyURIs.put(uri, !methods.contains(HTTPMethod.PUT));
            }
            return readOnlyURIs;
        }
        
        @Override
        protected void succeeded(Result pResult) {
            super.succeeded(pResult);
            // Copies the fetched state into the section object the task was created with, then
            // merges the read-only flags into the shared map.
            mSection.sync(pResult.mSection);
            mReadOnlyURIs.putAll(pResult.mReadOnlyURIs);
        }
        
        /**
         * Carries the fetched section and the per-URI read-only flags from the background thread
         * to succeeded.
         */
        public class Result {
            private final Content mSection;
            private final Map<URI, Boolean> mReadOnlyURIs;

            public Result(Content pSection, Map<URI, Boolean> pReadOnlyURIs) {
                mSection = pSection;
                mReadOnlyURIs = pReadOnlyURIs;
            }
        }
    }
    
    private class SectionUpdatedTreeModelListener implements TreeModelListener {

        @Override
        public void treeNodesChanged(TreeModelEvent e) {
            // Only the first changed child of the event is checked against the current section.
            Content changedNode = ((SectionNode) e.getChildren()[0]).getSection();
            updateSelectedSectionIfCurrent(changedNode);
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            // Do nothing.
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
            // Do nothing.
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            // Do nothing.
        }
    }
    /**
     * Renderer to draw a button in a <code>JTable</code> cell.
     */
    private class JTableButtonRenderer implements TableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(final JTable pTable, 
													   final Object pValue, 
													   final boolean isSelected, 
													   final boolean pHasfocus, 
													   final int pRow, 
													   final int pColumn) {
			// The button is wrapped in a new panel so it fills the cell, and the panel takes the
			// button's tooltip.
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout(0,0));
			if (pValue != null && pValue instanceof JButton) {
				JButton button = (JButton) pValue;
				buttonPanel.add(button, BorderLayout.CENTER);
				buttonPanel.setToolTipText(button.getToolTipText());
				// The icon is removed unless this exact row of this exact table is under the
				// mouse, so button icons appear on only one row at a time.
				if (mRow != pRow || !pTable.getName().equals(mTableName) || !mHover) {
				    button.setIcon(null);
				}
			}
			return buttonPanel;
		}
	}
    
    /** Renders the name cell, with a "*" indicator when the item's open editor has changes. */
    private class TableNameColumnRenderer implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(final JTable pTable,
													   final Object pValue,
													   final boolean pIsSelected, 
													   final boolean pHasFocus,
													   final int pRow, 
													   final int pColumn) {
			String textValue = (String) pValue; 
			JPanel panel = new JPanel();
			JLabel label = new JLabel(textValue);
			// The "*" label follows the title and is shown only when mChanged says the link's open
			// editor has unsaved changes.
			JLabel editIndicatorLabel = new JLabel("*");
			label.setBorder(BorderFactory.createEmptyBorder());
			
			int cellWidth = pTable.getColumnModel().getColumn(pColumn).getWidth();
			int cellHeight = pTable.getRowHeight();
			int editIndicatorLabelWidth = editIndicatorLabel.getPreferredSize().width;
			FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
			int textWidth = 0;
			if (textValue != null) {
				textWidth = fontMetrics.stringWidth(textValue);
			}
			// The title label is sized so that long text leaves room for the "*" inside the
			// column.
			Dimension dimension = calculatePreferredSize(cellWidth, cellHeight, 
					textWidth, editIndicatorLabelWidth);
			label.setPreferredSize(dimension);
			
			editIndicatorLabel.setVisible(mChanged);
			// Clearing the flag stops it from carrying over to the next cell rendered.
			mChanged = false;
			
			panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			panel.add(label);
			panel.add(editIndicatorLabel);
			
			if (pIsSelected) {
				Color foreground = pTable.getSelectionForeground();
				label.setForeground(foreground);
				editIndicatorLabel.setForeground(foreground);
			}
			
			return panel;
		}
    }
    
    /**
     * Calculates the name label's preferred size. Text that does not fit in 
     * the cell is given the cell width minus room for the edit indicator.
     */
    private Dimension calculatePreferredSize(int pCellWidth, int pCellHeight, 
    										 int pTextWidth, 
    										 int pEditIndicatorLabelWidth) {
    	int width;
    	// For a 100-pixel cell with a 6-pixel indicator, text 120 pixels wide gets 94 pixels and
    	// text 60 pixels wide keeps 60. The height is always the row height.
    	if (pCellWidth <= pTextWidth) {
    		width = pCellWidth - pEditIndicatorLabelWidth;
    	} else {
    		width = pTextWidth;
    	}
    	return new Dimension(width, pCellHeight);
    }
    
    /** Translates a click event on a cell into a click action on a 
    	button in that cell */
    private class JTableButtonMouseListener extends MouseAdapter {
        private final JTable mTable;
		
		public JTableButtonMouseListener(JTable pTable) {
			mTable = pTable;
		}
		
        /**
         * Records which table and row the mouse is over and repaints that table, so hover colours,
         * button icons and button listeners follow the mouse.
         */
        public void mouseMoved(final MouseEvent e) {
            mRow = mTable.rowAtPoint(e.getPoint());
            mHover = true;
            mTableName = mTable.getName();
            mTable.repaint();
        }
        
        public void mouseExited(final MouseEvent e) {
            // Clears the hover state, so every button drops its icon and handler on the next
            // repaint.
            mHover = false;
            mRow = -1;
            mTableName = null;
            mTable.repaint();
        }
		
		public void mouseClicked(final MouseEvent e) {
			// Both lookups return -1 outside the table's cells, and the bounds check skips such
			// clicks.
			int column = mTable.getColumnModel().getColumnIndexAtX(e.getX());
			int row = mTable.rowAtPoint(e.getPoint());
			if (row < mTable.getRowCount() && row >=0 && 
				column < mTable.getColumnCount() && column >= 0) {
				Object value = mTable.getValueAt(row, column);
				// The cell value is the button ButtonColumn built. Clicking it runs the delegating
				// action only when that button was given a listener, that is, while the link is
				// writable and hovered.
				if (value instanceof JButton) {
					((JButton)value).doClick();
				}
			}
		}
	}
    
    /**
     * A true argument repaints the index-page tab, so title cells read each editor's changed state
     * again and show or hide the "*". A false argument does nothing.
     */
    public void setEditHappened(boolean pEditHappened) {
        if (pEditHappened) {
        	Component indexPageTab = mSectionTabsPanel.getComponentAt(INDEX_PAGE_INDEX);
        	if (indexPageTab != null) {
        		indexPageTab.repaint();
        	}
        }
    }
    
    private boolean isReadOnly(URI pURI) {
        Boolean readOnly = mReadOnlyURIs.get(pURI);
        // A URI with no recorded result counts as read-only, so only an explicit false makes it
        // writable.
        return readOnly == null || readOnly;
    }
    
	@SuppressWarnings("unchecked")
	private Link getSelectedItem(JTable pTable) {
        ArrayListTableModel<Link> model = (ArrayListTableModel<Link>) pTable.getModel();
	    // The selected view row is mapped to the model before the link is fetched.
	    int index = pTable.convertRowIndexToModel(pTable.getSelectedRow());
	    return (Link) model.get(index);
	}
	
    private void refresh() {
        if (mCurrentSection != null) {
            // Runs on the secondary task service, the same one the periodic refresh uses.
            new RefreshTask(mCurrentSection).execute(mContentStudio.getSecondaryTaskService());
        }
    }
	
}
