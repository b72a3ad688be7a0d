/*
 * Builds a Swing JTree of content sections whose model comes from the studio metadata and is
 * replaced whenever the metadata's "sections" property changes. Mouse and selection listeners
 * drive the actions: a selection change sets which popup actions are enabled, a popup trigger
 * fetches the section's operation links before the menu is shown, and a click in the right-hand
 * 16-pixel column opens the section editor. Content service events for created, updated and
 * deleted sections refetch the affected parent and start an ExpandSectionNodeTaskImpl, which
 * applies child inserts, updates and deletes to the DefaultTreeModel and notifies it. A static set
 * of children URIs stops a second expand task for the same parent while one is still running. The
 * renderer reads mHoverRow to draw the edit icon, and drags export the selected sections as links
 * only.
 */
package com.drasatia.studio.core.section;

import com.drasatia.client.content.ContentEvent;
import com.drasatia.client.content.ContentListener;
import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.action.AddSectionsAction;
import com.drasatia.studio.core.action.DeleteAction;
import com.drasatia.studio.core.dnd.LinkTransferable;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.ConfirmationUI;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.studio.core.menu.ContentTypeMenu;
import com.drasatia.studio.core.tasks.AbstractContentTask;
import com.drasatia.studio.core.tasks.ExpandSectionNodeTask;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.studio.core.tasks.HttpMethodSupportVerifierTask;
import com.drasatia.studio.core.tasks.RefreshSectionNodeTask;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.drasatia.swing.dnd.DefaultTransferHandler;
import com.google.common.base.Predicates;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.beans.AbstractBean;

/**
 * Extends AbstractBean for its property change support, which carries the "hoverRow" property that
 * triggers row repaints, and implements UIInitSequence so the tree, actions and listeners are set
 * up in separate init phases.
 */
public class SectionTreeUI extends AbstractBean implements UIInitSequence {

    /**
     * Shared no-op action installed under clipboard keys; because isEnabled is overridden to
     * return false, it stays disabled even if setEnabled(true) is later called on it.
     */
    private static final AbstractAction ALWAYS_DISABLED_ACTION = new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent pEvent) {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    };

    /**
     * Loaded once when the class initializes, so an Application instance must already exist before
     * SectionTreeUI is first used; the renderer shows or hides this icon per row.
     */
    private static final Icon EDIT_ICON =
        Application.getInstance().getContext().getResourceMap().getIcon
        ("com.drasatia.studio.core.section.SectionTreeUI.editIcon");

    private JTree mSectionTree;
    private OpenActiveIndexPageForSectionAction mOpenSelectedAction;
    private Action mOpenSectionEditorAction;
    private DeleteAction mDeleteSectionAction;
    private Action mCreateNewSectionAction;
    private Action mCreateNewIndexPageAction;
    private Action mCreateNewInboxAction;
    private Action mCreateNewListAction;
    private Action mAddSectionsActions;
    private JMenu mNewMenu;
    private ContentTypeMenu mContentTypeMenu;
    /**
     * Items added to mPopupMenu for the operation links of the section last right-clicked; they
     * are kept here so they can be removed before the next popup is built.
     */
    private List<JMenuItem> mOperationMenuItems = new ArrayList<JMenuItem>();
    private JPopupMenu mPopupMenu;
    private DefaultTreeModel mTreeModel;
    /**
     * A TreeSelectionModel mode constant passed by the caller and applied to the tree's selection
     * model in initComponents.
     */
    private final int mSelectionMode;
    /**
     * Row index under the mouse, or -1 when the mouse is outside the rows; the renderer draws the
     * edit icon only on this row.
     */
    private int mHoverRow = -1;
    /**
     * Children URIs that currently have an expand task running. Being static, the set is shared by
     * every SectionTreeUI instance, so two trees showing the same parent do not start parallel
     * refreshes of it.
     */
    private static final Set<URI> mSubSectionRefreshTasks =
        new HashSet<>();

    private final ResourceMap mResourceMap;
    private final ContentStudio mContentStudio;

    /**
     * The resource map, studio and selection mode are assigned before this object is passed to
     * SwingHelper.initialize, because the UIInitSequence methods (such as initComponents) read
     * them.
     */
    public SectionTreeUI(final int pSelectionMode) {
        mResourceMap = Application.getInstance().getContext().getResourceMap();
        mContentStudio = ContentStudio.getInstance();
        mSelectionMode = pSelectionMode;
        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
    }

    @Override
    public void initCommands() {
        mOpenSectionEditorAction = new OpenSectionAction();
        // Created with no target URIs; the selection listener later sets the single selected
        // section's URI, or null, on every selection change.
        mDeleteSectionAction = new DeleteAction(null, "com.drasatia.studio.core.section.SectionTreeUI.delete");
        // Deletion from the tree runs without this action's own confirmation step.
        mDeleteSectionAction.setConfirmation(false);
    }

    @Override
    public void initComponents() {
        mSectionTree = new JTree();
        mSectionTree.setVisibleRowCount(10);
        // The root node is hidden and root handles are shown, so the first visible level is the
        // root's children; decorateIfPublicationNode relies on this to treat those top-level nodes
        // as publications.
        mSectionTree.setRootVisible(false);
        mSectionTree.setShowsRootHandles(true);

        final SectionTreeCellRenderer renderer = new SectionTreeCellRenderer(mContentStudio);
        mSectionTree.setCellRenderer(renderer);

        mSectionTree.setExpandsSelectedPaths(true);

        // Initialize Drag and Drop.
        mSectionTree.setTransferHandler(new CustomTransferHandler());
        // Dragging is export-only: CustomTransferHandler refuses every import and offers only
        // COPY.
        mSectionTree.setDragEnabled(true);

        mSectionTree.getSelectionModel().setSelectionMode(mSelectionMode);

        // No click count equals -1, so clicks never toggle expansion; this leaves the double-click
        // free to open the active index page.
        mSectionTree.setToggleClickCount(-1);

        // Clipboard keystrokes on the tree are mapped to the always-disabled action, so copy, cut
        // and paste do nothing here while drag export still works.
        disableActions(mSectionTree, "copy", "cut", "paste");

        mOpenSelectedAction = new OpenActiveIndexPageForSectionAction();
        // Keyboard bindings of the tree that refer to these action map keys now run the index-page
        // and delete actions.
        mSectionTree.getActionMap().put("openSelected", mOpenSelectedAction);
        mSectionTree.getActionMap().put("deleteContent", mDeleteSectionAction);

        mNewMenu = new JMenu("new");
        mContentTypeMenu = new ContentTypeMenu(mNewMenu,
                                                    mContentStudio.getMetadata(),
                                                    mContentStudio.getRecentlyUsedContentTypes(),
                                                    new CreateNewContentFromSectionTreeAction(this));
        // Content types matching the LEGACY archetype predicate are left out of the "new" submenu.
        mContentTypeMenu.setPredicate(Predicates.not(ContentDescriptorArchetypes.LEGACY));
        mNewMenu.setName("com.drasatia.studio.core.ContentStudio.menus.new");
        mResourceMap.injectComponent(mNewMenu);

        mCreateNewSectionAction = new CreateSectionAction(this, mContentStudio);
        mCreateNewIndexPageAction =
            new CreateNamedContentFromSectionAction(this,
                                                    "com.drasatia.index-page",
                                                    "com.drasatia.studio.core.section.CreateNewIndexPageAction",
                                                    true);
        mCreateNewInboxAction =
            new CreateNamedContentFromSectionAction(this,
                                                    "com.drasatia.inbox",
                                                    "com.drasatia.studio.core.section.CreateNewInboxAction",
                                                    false);
        mCreateNewListAction =
            new CreateNamedContentFromSectionAction(this,
                                                    "com.drasatia.list",
                                                    "com.drasatia.studio.core.section.CreateNewListAction",
                                                    true);
        mAddSectionsActions = new AddSectionsAction(mSectionTree);


        // Popup menu - shown when clicking on a node in the section tree.
        mPopupMenu = new JPopupMenu();

        // Fixed popup order: 0 new menu, 1 separator, 2 open index page, 3 open section, 4 delete,
        // 5 separator. PopulateOperationMenuItemsTask inserts operation items starting at index 5,
        // which puts them right after delete.
        mPopupMenu.add(mNewMenu);
        mPopupMenu.addSeparator();
        mPopupMenu.add(mOpenSelectedAction);
        mPopupMenu.add(mOpenSectionEditorAction);
        mPopupMenu.add(mDeleteSectionAction);
        mPopupMenu.addSeparator();
        mPopupMenu.add(mCreateNewSectionAction);
        mPopupMenu.add(mCreateNewIndexPageAction);
        mPopupMenu.add(mCreateNewInboxAction);
        mPopupMenu.add(mCreateNewListAction);
        mPopupMenu.addSeparator();
        mPopupMenu.add(mAddSectionsActions);
    }

    @Override
    public void initListeners() {

        SwingHelper.ensureItemUnderPopupTriggerIsSelected(mSectionTree, true);

        mSectionTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent pEvent) {
                // A double-click opens the index page only when it hits the one selected path; any
                // other double-click is still checked as a possible popup trigger.
                if (SwingHelper.isLeftDoubleClick(pEvent)) {
                    final TreePath path =
                            mSectionTree.getPathForLocation(pEvent.getX(), pEvent.getY());
                    if (path != null &&
                        mSectionTree.getSelectionCount() == 1 &&
                        path == mSectionTree.getSelectionPath()) {
                        openActiveIndexPageForSelectedSection();
                    } else {
                        maybeShowPopup(pEvent);
                    }
                } else {
                    maybeShowPopup(pEvent);
                }
            }

            @Override
            public void mousePressed(final MouseEvent pEvent) {
                maybeShowPopup(pEvent);
            }

            @Override
            public void mouseReleased(final MouseEvent pEvent) {
                maybeShowPopup(pEvent);
            }

            // Called from press, release and click because the platform decides which of these
            // events reports isPopupTrigger. Nothing happens when the trigger lands outside any
            // row.
            private void maybeShowPopup(final MouseEvent pEvent) {
                final TreePath path =
                        mSectionTree.getPathForLocation(pEvent.getX(), pEvent.getY());
                if (pEvent.isPopupTrigger() && path != null) {
                    final SectionNode sectionNode = (SectionNode) path.getLastPathComponent();
                    if (sectionNode != null) {
                        final Content section = sectionNode.getSection();
                        // The "new" submenu is told the section's publication so the content types
                        // it offers match that publication.
                        mContentTypeMenu
                                .setPublication(((Link) section.getProperty(ContentDescriptorArchetypes.PUBLICATION)));

                        // Remove all menu items related to the previously
                        // selected section.
                        for (final JMenuItem menuItem : mOperationMenuItems) {
                            mPopupMenu.remove(menuItem);
                        }

                        // Clearing after removal keeps the list in step with the menu; the task
                        // below fills it again for the current section.
                        mOperationMenuItems.clear();

                        // The popup is shown only from succeeded, after the operation items are in
                        // place, and at the coordinates of the original mouse event.
                        new PopulateOperationMenuItemsTask(section) {
                            @Override
                            protected void succeeded(final List<Link> pLinks) {
                                super.succeeded(pLinks);
                                mPopupMenu.show(mSectionTree, pEvent.getX(), pEvent.getY());
                            }
                        }.execute(mContentStudio.getSecondaryTaskService());
                    }
                }
            }
        });

        mSectionTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(final TreeSelectionEvent pEvent) {
                // All flags start false and sectionURI null, so with zero or several selected rows
                // every action below ends up disabled and the delete action gets null URIs.
                boolean enableActions = false;
                boolean hasIndexPage = false;
                boolean mirror = false;
                boolean sectionAdmin = false;
                URI sectionURI = null;
                if (mSectionTree.getSelectionCount() == 1) {
                    final TreePath selectionPath = mSectionTree.getSelectionPath();
                    final SectionNode sectionNode = (SectionNode) selectionPath.getLastPathComponent();
                    if (sectionNode != null) {
                        final Content section = sectionNode.getSection();
                        sectionURI = mContentStudio.getContentService().getContentURI(section);
                        // Accessibility (an INDEX_PAGES property is present) gates everything;
                        // having an index page, being a mirror and being writable refine the
                        // individual actions.
                        enableActions = isAccessible(section);
                        hasIndexPage =
                            section.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE) != null;
                        mirror = isMirror(section);
                        sectionAdmin = !isReadOnly(section);
                    }
                }

                // Rules: the "new" menu and content-creation actions need an accessible non-mirror
                // section; open index page needs an active index page; editing, deleting and
                // creating sub-sections need a section that is not read-only.
                mNewMenu.setEnabled(enableActions && !mirror);
                mOpenSelectedAction.setEnabled(enableActions && hasIndexPage);
                mOpenSectionEditorAction.setEnabled(enableActions && sectionAdmin);
                // The delete target is updated even when deletion ends up disabled, so it never
                // points at a previously selected section.
                mDeleteSectionAction.setContentURIs(sectionURI == null ?
                                                    null : Collections.singletonList(sectionURI));
                mDeleteSectionAction.setEnabled(enableActions && sectionAdmin && (sectionURI != null));
                mCreateNewSectionAction.setEnabled(enableActions && sectionAdmin);
                mCreateNewIndexPageAction.setEnabled(enableActions && !mirror);
                mCreateNewInboxAction.setEnabled(enableActions && !mirror);
                mCreateNewListAction.setEnabled(enableActions && !mirror);

                // Deletion is first enabled optimistically; the server is then asked whether the
                // section URI supports DELETE, and a false answer disables the action once the
                // check finishes.
                if (mDeleteSectionAction.isEnabled()) {
                    new HttpMethodSupportVerifierTask(sectionURI, "DELETE") {
                        @Override
                        protected void succeeded(final Boolean pResult) {
                            super.succeeded(pResult);
                            if (!pResult) {
                                mDeleteSectionAction.setEnabled(false);
                            }

                        }
                    }.execute(mContentStudio.getSecondaryTaskService());
                }
            }
        });

        // A separate listener refreshes the selected section's data from the server on each
        // selection change, apart from the enablement logic above.
        mSectionTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(final TreeSelectionEvent pE) {
                updateSelectedSection();
            }


        });

        mContentStudio.getMetadata().addPropertyChangeListener
                ("sections", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(final PropertyChangeEvent pEvent) {
                        // Selection is saved by row number because the old nodes are not part of
                        // the new model; afterwards the same row positions are reselected,
                        // whichever sections now sit there.
                        final int[] selection = mSectionTree.getSelectionRows();
                        mTreeModel = (DefaultTreeModel) pEvent.getNewValue();
                        mSectionTree.setModel(mTreeModel);
                        // Rows are expanded from the last to the first, because expanding row i
                        // adds rows only below it, which leaves the indexes of rows 0 to i-1 still
                        // to be visited unchanged; rows added by an expansion are not expanded by
                        // this loop.
                        for (int i = mSectionTree.getRowCount() - 1; i >= 0; i--) {
                            mSectionTree.expandRow(i);
                        }
                        if (selection != null) {
                            mSectionTree.setSelectionRows(selection);
                        }
                    }
                });

        // Each expansion starts loading the node's children and, one level further, the children
        // of each direct child.
        mSectionTree.addTreeWillExpandListener(new SectionTreeWillExpandListener());

        SwingHelper.bindAction(mAddSectionsActions, mSectionTree,
                               new int[] { 0 });
        SwingHelper.bindAction(mOpenSectionEditorAction, mSectionTree,
                               new int[] { 0 });

        // Show an edit icon up in the corner of the tree cell.
        final MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseMoved(final MouseEvent pEvent) {
                // Every mouse move updates the hover row, which fires "hoverRow" and repaints the
                // old and new rows.
                setHoverRow(mSectionTree.getRowForLocation(pEvent.getX(), pEvent.getY()));
            }


            @Override
            public void mouseEntered(final MouseEvent pEvent) {
                setHoverRow(mSectionTree.getRowForLocation(pEvent.getX(), pEvent.getY()));
            }


            @Override
            public void mouseExited(final MouseEvent pEvent) {
                // Leaving the tree resets the hover row to -1, so no row keeps the edit icon.
                setHoverRow(-1);
            }


            @Override
            public void mouseClicked(final MouseEvent pEvent) {
                final int row = mSectionTree.getRowForLocation(pEvent.getX(), pEvent.getY());
                if (row != -1) {
                    final Rectangle rowBounds = mSectionTree.getRowBounds(row);
                    // Distance from the click to the right edge of the row. For example, bounds
                    // x=20 and width=180 give a right edge at 200; a click at x=190 gives 10,
                    // inside the 16-pixel edit column, while a click at x=150 gives 50 and is
                    // ignored.
                    final double diff =
                            (rowBounds.getX() + rowBounds.getWidth()) - pEvent.getX();
                    if (diff <= 16) {
                        final TreePath path = mSectionTree.getPathForRow(row);
                        final SectionNode node = (SectionNode) path.getLastPathComponent();
                        final Content section = node.getSection();
                        // Opening from the edit column follows the same rules the renderer uses to
                        // show the icon: the section must be accessible and not read-only.
                        if (section != null && isAccessible(section) && !isReadOnly(section)) {
                            openSection(section);
                        }
                    }
                }
            }
        };

        mSectionTree.addMouseMotionListener(mouseAdapter);
        mSectionTree.addMouseListener(mouseAdapter);

        // Both the old and the new hover row are repainted so the icon is removed from one and
        // drawn on the other; repaintRow ignores -1.
        addPropertyChangeListener("hoverRow", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                final Integer oldValue = (Integer) pEvent.getOldValue();
                repaintRow(oldValue);
                final Integer newValue = (Integer) pEvent.getNewValue();
                repaintRow(newValue);
            }
        });

        // Keeps the tree in step with changes made anywhere through the content service; only
        // events about sections change nodes.
        mContentStudio.getContentService().addContentListener(new ContentListener.Stub() {
            @Override
            public void contentCreated(final ContentEvent pEvent){
                final Content content = pEvent.getContent();
                // A new section's parent is fetched by its link; when the parent is in the tree,
                // it is marked as a branch if it was a leaf, so it gets an expand handle, and its
                // children are reloaded with force set to true.
                if (isSection(content)) {
                    mContentStudio.getRecentlyUsedSections().add(content);
                    final Link parentLink =
                    (Link) content.getProperty(ContentDescriptorArchetypes.PARENT);
                    if (parentLink != null) {
                        new GetContentTask(parentLink.getHref(), "") {
                            @Override
                            protected void succeeded(final Content pParent) {
                                final SectionNode parentNode = findSectionNode(
                                        (DefaultMutableTreeNode) mTreeModel.getRoot(),
                                        pParent);
                                if (parentNode != null) {
                                    if (parentNode.isLeaf()) {
                                        parentNode.setType(SectionNode.Type.BRANCH);
                                        mTreeModel.nodeChanged(parentNode);
                                    }
                                    fireExpandSectionNodeTaskFor(parentNode, true);
                                }
                            }
                        }.execute(mContentStudio.getSecondaryTaskService());
                    }
                }
            }

            @Override
            public void contentUpdated(final ContentEvent pEvent) {
                // Updated sections are matched by URI. With an unchanged parent the existing
                // section object is synced in place and its node repainted; with a different
                // parent both old and new parents are reloaded.
                final Content content = pEvent.getContent();
                if (isSection(content)) {
                    mContentStudio.getRecentlyUsedSections().add(content);
                    final SectionNode sectionNode =
                            findSectionNode((DefaultMutableTreeNode) mTreeModel.getRoot(),
                                            content);
                    if (sectionNode != null) {
                        final Content oldSection = sectionNode.getSection();
                        final Link oldParent =
                                (Link) oldSection.getProperty(ContentDescriptorArchetypes.PARENT);
                        final Link newParent =
                                (Link) content.getProperty(ContentDescriptorArchetypes.PARENT);
                        // Objects.equals treats two missing parent links as equal, so a section
                        // with no parent before or after is synced rather than moved.
                        if (Objects.equals(oldParent, newParent)) {
                            oldSection.sync(content);
                            mTreeModel.nodeChanged(sectionNode);
                        } else {
                            sectionMoved(oldParent, newParent);
                        }
                    }
                }
            }

            // The old parent is reloaded so the moved section disappears from it; the new parent
            // is marked as a branch if needed and reloaded so the section appears there. Either
            // parent is skipped when its link is null or its node is not in the tree.
            private void sectionMoved(final Link pOldParent,
                                      final Link pNewParent) {
                if (pOldParent != null) {
                    new GetContentTask(pOldParent.getHref(), "") {
                        @Override
                        protected void succeeded(final Content pParent) {
                            final SectionNode parentNode =
                                    findSectionNode((DefaultMutableTreeNode) mTreeModel.getRoot(),
                                                    pParent);
                            if (parentNode != null) {
                                fireExpandSectionNodeTaskFor(parentNode, true);
                            }
                        }
                    }.execute(mContentStudio.getSecondaryTaskService());
                }

                if (pNewParent != null) {
                    new GetContentTask(pNewParent.getHref(), "") {
                        @Override
                        protected void succeeded(final Content pParent) {
                            final SectionNode newParentNode =
                                    findSectionNode((DefaultMutableTreeNode) mTreeModel.getRoot(),
                                                    pParent);
                            if (newParentNode != null) {
                                if (newParentNode.isLeaf()) {
                                    newParentNode.setType(SectionNode.Type.BRANCH);
                                    mTreeModel.nodeChanged(newParentNode);
                                }
                                fireExpandSectionNodeTaskFor(newParentNode, true);
                            }
                        }
                    }.execute(mContentStudio.getSecondaryTaskService());
                }
            }

            @Override
            public void contentDeleted(final ContentEvent pEvent) {
                // Deleted content is located by the URI of the event's resource handle, since the
                // deleted content object itself is not read here; a URI that is not in the tree
                // ends the handler.
                final URI sectionURI = pEvent.getResourceHandle().getURI();
                final SectionNode sectionNode =
                        findSectionNode((DefaultMutableTreeNode) mTreeModel.getRoot(),
                                        sectionURI);
                if (sectionNode == null) {
                    return;
                }

                // The deleted node is deselected first so the selection listeners reset the
                // actions rather than keep pointing at the removed section.
                final TreePath path = new TreePath(sectionNode.getPath());
                if (mSectionTree.isPathSelected(path)) {
                    mSectionTree.removeSelectionPath(path);
                }

                final SectionNode parentNode = (SectionNode) sectionNode.getParent();
                if (parentNode == null) {
                    return;
                }

                final Content parentSection = parentNode.getSection();
                final URI parentURI =
                        mContentStudio.getContentService().getContentURI(parentSection);
                if (parentURI != null) {
                    // The parent is fetched again and its children reloaded with force, which lets
                    // the expand task report the deleted child as removed.
                    new GetContentTask(parentURI, "") {
                        @Override
                        protected void succeeded(final Content pParent) {
                            final SectionNode parentNode =
                                    findSectionNode((DefaultMutableTreeNode) mTreeModel.getRoot(),
                                                    pParent);
                            if (parentNode != null) {
                                if (parentNode.isLeaf()) {
                                    parentNode.setType(SectionNode.Type.BRANCH);
                                    mTreeModel.nodeChanged(parentNode);
                                }
                                fireExpandSectionNodeTaskFor(parentNode, true);
                            }
                        }
                    }.execute(mContentStudio.getSecondaryTaskService());
                }
            }
        });
    }

    /**
     * Opens the section in an editor, titled with its display name, and records it as recently
     * used.
     */
    private void openSection(final Content pSection) {
        final URI contentURI = mContentStudio.getContentService().getContentURI(pSection);
        final String title = (String) pSection.getProperty(ContentDescriptorArchetypes.DISPLAY_NAME);
        mContentStudio.getContentEditorContainer().open(contentURI, title);
        mContentStudio.getRecentlyUsedSections().add(pSection);
    }

    /**
     * Only sections that are Resource instances are refreshed; the fetch goes through the handle's
     * toUnconditional form, and the result is synced into the existing section object so the node
     * keeps its identity.
     */
    public void updateSelectedSection() {
        final SectionNode selected = (SectionNode)mSectionTree.getLastSelectedPathComponent();
        if (selected != null && selected.getSection() instanceof Resource) {
            final Resource resource = (Resource) selected.getSection();
            new GetContentTask(resource.getHandle().toUnconditional(), "") {
                @Override
                protected void succeeded(final Content pResult) {
                    // The server may not provide this value, so check for null before syncing.
                    if (pResult != null) {
                        selected.getSection().sync(pResult);
                        mTreeModel.nodeChanged(selected);
                    }
                }
            }.execute(mContentStudio.getSecondaryTaskService());
        }
    }

    /**
     * Collects the handles of the children now under pParent, in child order, so the expand task
     * can compare them with the server's list; each child section must be a ContentResourceAdapter
     * or the cast fails.
     */
    private List<ResourceHandle> getExistingChildResourceHandles(final SectionNode pParent) {
        final List<SectionNode> children = pParent.getChildren();
        final List<ResourceHandle> resourceHandles = new ArrayList<ResourceHandle>();

        for (final SectionNode child : children) {
            final Content childSection = child.getSection();
            resourceHandles.add(((ContentResourceAdapter) childSection).getHandle());
        }

        return resourceHandles;
    }

    @Override
    public void initLayout() {
    }

    @Override
    public void initState() {
        // Sets the initial model; the "sections" listener replaces it whenever the metadata
        // publishes a new tree.
        mTreeModel = mContentStudio.getMetadata().getSectionsTree();
        mSectionTree.setModel(mTreeModel);
    }

    @Override
    public JTree getRootComponent() {
        return mSectionTree;
    }

    public int getHoverRow() {
        return mHoverRow;
    }

    /**
     * The old value is boxed before the field changes so the event carries both rows, which the
     * hoverRow listener repaints.
     */
    public void setHoverRow(final int pHoverRow) {
        final Integer integer = mHoverRow;
        this.mHoverRow = pHoverRow;
        firePropertyChange("hoverRow", integer, pHoverRow);
    }

    /**
     * -1 means no row, so nothing is repainted; otherwise only that row's bounds are repainted
     * instead of the whole tree.
     */
    private void repaintRow(final int pRow) {
        if (pRow != -1) {
            final Rectangle rowBounds = mSectionTree.getRowBounds(pRow);
            mSectionTree.repaint(rowBounds);
        }
    }


    /**
     * Replaces each named entry in the component's action map; keys that were not present are
     * simply added.
     */
    private void disableActions(final JComponent pComponent, final String... pActionKeys) {
        for (final String actionKey : pActionKeys) {
            pComponent.getActionMap().put(actionKey, ALWAYS_DISABLED_ACTION);
        }
    }

    private void openActiveIndexPageForSelectedSection() {
        final SectionNode sectionNode = getSelectedSectionNode();
        // The enabled state of the action is checked so a double-click follows the same rule as
        // the menu item: the section must be accessible and have an active index page. The editor
        // title comes from a resource string formatted with the node.
        if (sectionNode != null && mOpenSelectedAction.isEnabled()) {
            final Content section = sectionNode.getSection();
            mContentStudio.getContentEditorContainer().open
                ((URI) section.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE),
                 mResourceMap.getString
                 ("com.drasatia.studio.core.search.SectionTreeUI.openActiveIndexPageForSectionMessage",
                  sectionNode));
        }
    }

    /**
     * A content counts as a section only when its descriptor's content type is exactly
     * "com.drasatia.section"; null is never a section.
     */
    private boolean isSection(final Content pSection) {
        return pSection != null && pSection.getDescriptor().getContentType().equals
            ("com.drasatia.section");
    }

    SectionNode getSelectedSectionNode() {
        return (SectionNode) mSectionTree.getLastSelectedPathComponent();
    }

    /**
     * A non-section clears the selection. A section that is already selected is left alone, so no
     * new selection events fire; one not found in the tree leaves the selection unchanged.
     */
    public void setSelectedSection(final Content pSection) {
        if (!isSection(pSection)) {
            mSectionTree.setSelectionPath(null);
        } else {
            final SectionNode selectedSectionNode = getSelectedSectionNode();
            if (selectedSectionNode == null || !pSection.equals(selectedSectionNode.getSection())) {
                final SectionNode sectionNode =
                    findSectionNode((DefaultMutableTreeNode) mTreeModel.getRoot(), pSection);
                if(sectionNode != null) {
                    final TreePath treePath = new TreePath(sectionNode.getPath());
                    mSectionTree.setSelectionPath(treePath);
                }
            }
        }
    }

    /**
     * Resolves the content to its URI and then searches by URI, so a fresher copy of a section
     * still matches its node.
     */
    private SectionNode findSectionNode(final DefaultMutableTreeNode pSectionTreeNode,
                                        final Content pSectionToFind) {
        final DrasatiaContentService contentService = mContentStudio.getContentService();
        final URI sectionURI = contentService.getContentURI(pSectionToFind);
        return findSectionNode(pSectionTreeNode, sectionURI);
    }

    /**
     * Depth-first search in pre-order from pSectionTreeNode; the first node whose section URI
     * equals pSectionURI is returned, and null means no match or a null start node.
     */
    private SectionNode findSectionNode(final DefaultMutableTreeNode pSectionTreeNode,
                                        final URI pSectionURI) {
        if (pSectionTreeNode == null) {
            return null;
        }

        if (isSameSection(pSectionTreeNode, pSectionURI)) {
            return (SectionNode) pSectionTreeNode;
        }

        // The children enumeration is copied to a list so it can be used in the for-each loop.
        final List<DefaultMutableTreeNode> children = Collections.list((java.util.Enumeration) pSectionTreeNode.children());
        for (final DefaultMutableTreeNode sectionNode : children) {
            final SectionNode node = findSectionNode(sectionNode, pSectionURI);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Nodes that are not SectionNode, such as a plain root, never match.
     */
    private boolean isSameSection(final DefaultMutableTreeNode pNode, final URI pSectionURI) {
        if (!(pNode instanceof SectionNode)) {
            return false;
        }

        final DrasatiaContentService contentService = mContentStudio.getContentService();
        return contentService.getContentURI(((SectionNode) pNode).getSection()).equals(pSectionURI);
    }

    /**
     * Builds a chain of new section nodes under pRoot from a list of sections and returns its top
     * node, or null when pRoot is null.
     */
    public DefaultMutableTreeNode getSelectedSectionNode
        (final DefaultMutableTreeNode pRoot, final List<Content> pContents) {
        if (pRoot == null) {
            return null;
        }

        return createSectionNode(pRoot, pContents);
    }

    /**
     * Walks pAncestorSections from the second-to-last element down to index 0, creating each node
     * under the previous one, and returns the first node created. Example: [s0, s1, s2] gives
     * index 3, so i starts at 1; s1 is created under pTreeNode and returned, then s0 under s1. The
     * last element is never made into a node, and with fewer than two elements the loop does not
     * run and null is returned.
     */
    private DefaultMutableTreeNode createSectionNode(final DefaultMutableTreeNode pTreeNode,
                                                     final List<Content> pAncestorSections) {
        final int index = pAncestorSections.size();
        DefaultMutableTreeNode rootTree = pTreeNode;
        int i = index - 2;
        SectionNode node = null;
        for (; i >= 0; i--) {
            final SectionNode result = new SectionNode(rootTree, pAncestorSections.get(i), 
                                                       SectionNode.Type.BRANCH);
            // Only the deepest node, the one for element 0, gets a type-only refresh; its listener
            // applies the reported deletes and updates to the model.
            if (i == 0) {
                final RefreshSectionNodeTask refreshSectionNodeTask =
                        new RefreshSectionNodeTask(result,
                                                    RefreshSectionNodeTask.Scope.REFRESH_TYPE_ONLY);
                refreshSectionNodeTask.addTaskListener(new SectionNodeChangeTaskListener());
                refreshSectionNodeTask.execute();
            }

            if (i == (index - 2)) {
                node = result;
            }
            rootTree = result;
        }
        return node;
    }

    /**
     * Checks the node's user object, so nodes that do not hold Content are never mirrors.
     */
    private boolean isMirrorSection(final DefaultMutableTreeNode pTreeNode) {
        final Object userObject = pTreeNode.getUserObject();
        return userObject instanceof Content && isMirror((Content) userObject);
    }

    /**
     * A section is a mirror when its MIRRORED_SECTION property, looked up by name, is present.
     */
    private boolean isMirror(final Content pContent) {
        return pContent.getProperty(ContentDescriptorArchetypes.MIRRORED_SECTION.getName()) != null;
    }

    private class CustomTransferHandler extends DefaultTransferHandler {
        @Override
        public boolean canImport(final TransferSupport pSupport) {
            // Drops onto the tree are always refused.
            return false;
        }

        @Override
        protected Transferable createTransferable(final JComponent pComponent) {
            Transferable transferable = null;
            if (pComponent == getRootComponent()) {
                final JTree sectionTree = (JTree)pComponent;

                final List<Link> links = new ArrayList<>();
                final TreePath[] paths = sectionTree.getSelectionPaths();
                for (final TreePath path : paths) {
                    final Content section = ((SectionNode)path.getLastPathComponent()).getSection();
                    if (isAccessible(section) && !isMirror(section)) {
                        final URI sectionURI = mContentStudio.getContentService().getContentURI(section);
                        final Link sectionLink = new Link(sectionURI, "edit",
                                                          section.getDescriptor().getContentType(),
                                                          (String) section.getProperty(ContentDescriptorArchetypes.DISPLAY_NAME));
                        links.add(sectionLink);
                    }
                }

                // Returning null when no selected section qualifies means no drag starts.
                if (links.isEmpty()) {
                    return null;
                }

                transferable = new LinkTransferable(links);
            }
            return transferable;
        }

        @Override
        public int getSourceActions(final JComponent pComponent) {
            // Sections can only be copied out of the tree, never moved.
            return TransferHandler.COPY;
        }
    }

    private class OpenActiveIndexPageForSectionAction extends StudioAction {

        public OpenActiveIndexPageForSectionAction() {
            super("com.drasatia.studio.core.section.SectionTreeUI.openActiveIndexPageForSelectedSection");
        }

        @Override
        protected boolean hasPermission(List<String> pRoles) {
            // Opening the active index page needs no role check; the selection listener still
            // controls whether it is enabled.
            return true;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            openActiveIndexPageForSelectedSection();
        }
    }

    private class OpenSectionAction extends StudioAction {
        public OpenSectionAction() {
            super("com.drasatia.studio.core.section.SectionTreeUI.openSection");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Acts on the last selected node; the selection listener enables this action only for
            // a single accessible section that is not read-only.
            final Content section = getSelectedSectionNode().getSection();
            openSection(section);
        }
    }

    /**
     * The renderer itself is the label inside mRootPanel, which is returned as the cell, so the
     * section text and the edit-icon column are laid out together.
     */
    private class SectionTreeCellRenderer extends DefaultTreeCellRenderer {
        private final Application mApplication;
        private final JLabel mEditIconLabel;
        private final JPanel mRootPanel;

        public SectionTreeCellRenderer(final Application pApplication) {
            mApplication = pApplication;
            setClosedIcon(pApplication.getContext().getResourceMap().getIcon
                          ("com.drasatia.studio.core.section.SectionTreeUI.sectionIcon"));
            setOpenIcon(getClosedIcon());
            setLeafIcon(getClosedIcon());

            mEditIconLabel = new JLabel(EDIT_ICON);
            // Two columns: a left-aligned growing column for the label and a fixed 16-pixel column
            // for the edit icon, the width the click handler measures from the row's right edge.
            mRootPanel = new JPanel(new FormLayout("l:d:g, 16px", "d"));
            final CellConstraints cellConstraints = new CellConstraints();
            mRootPanel.add(this,            cellConstraints.xy(1, 1));
            mRootPanel.add(mEditIconLabel,  cellConstraints.xy(2, 1));
            mRootPanel.setOpaque(false);
        }

        @Override
        public Component getTreeCellRendererComponent(final JTree pTree,
                                                      final Object pValue,
                                                      final boolean pSelected,
                                                      final boolean pExpanded,
                                                      final boolean pLeaf,
                                                      final int pRow,
                                                      final boolean pHasFocus) {
            // The superclass sets text, icon and selection colors from the node first; the steps
            // below then adjust text, icon and enabled state.
            super.getTreeCellRendererComponent(pTree, pValue, pSelected, pExpanded, pLeaf, pRow,
                                               pHasFocus);
            final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) pValue;
            Content section = null;
            Link publication = null;
            Link mirroredSection = null;
            Link mirroredPublication = null;
            if (treeNode.getUserObject() instanceof Content) {
                section = (Content) treeNode.getUserObject();
                publication =
                        (Link) section.getProperty(ContentDescriptorArchetypes.PUBLICATION);

                mirroredSection =
                        (Link) section.getProperty(ContentDescriptorArchetypes.MIRRORED_SECTION);

                mirroredPublication =
                        (Link) section.getProperty(ContentDescriptorArchetypes.MIRRORED_PUBLICATION);
            }

            // A selected row is painted light gray when the renderer's focus flag is off and with
            // the look-and-feel's tree selection color when it is on.
            if (pSelected && !hasFocus) {
                setBackgroundSelectionColor(Color.LIGHT_GRAY);
            } else if (pSelected && hasFocus) {
                setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
            }

            // Runs before the mirror check, so a top-level mirror gets the publication suffix in
            // its text before the mirror label is formatted from that text.
            decorateIfPublicationNode(treeNode, publication);

            // For mirrors, one of four label keys is chosen by whether the display name matches
            // the mirrored section's title and whether the publication title matches the mirrored
            // publication's title; the label is formatted from the current text, the mirrored
            // section title and the mirrored publication title.
            if (SectionTreeUI.this.isMirrorSection(treeNode)) {
                final boolean sameName =
                        section.getProperty(ContentDescriptorArchetypes.DISPLAY_NAME).
                                equals(mirroredSection.getTitle());
                final boolean samePublication =
                        publication.getTitle().equals(mirroredPublication.getTitle());

                final String key;
                // Key selection: same name and same publication gives A, same name only gives B,
                // same publication only gives C, neither gives D.
                if (sameName) {
                    if (samePublication) {
                        key = "com.drasatia.studio.core.section.SectionTreeUI.mirrorLabel.A";
                    } else {
                        key = "com.drasatia.studio.core.section.SectionTreeUI.mirrorLabel.B";
                    }
                } else {
                    if (samePublication) {
                        key = "com.drasatia.studio.core.section.SectionTreeUI.mirrorLabel.C";
                    } else {
                        key = "com.drasatia.studio.core.section.SectionTreeUI.mirrorLabel.D";
                    }
                }

                setText(mApplication.getContext().getResourceMap().getString
                        (key, getText(), mirroredSection.getTitle(),
                         mirroredPublication.getTitle()));
                setIcon(mApplication.getContext().getResourceMap().getIcon
                        ("com.drasatia.studio.core.section.SectionTreeUI.mirrorIcon"));

            }

            // Sections that are not accessible, or nodes without a section, are drawn disabled.
            setEnabled(section != null && isAccessible(section));

            setToolTipText(getText());

            // The edit icon is shown only on the hover row of an enabled cell whose section is not
            // read-only.
            final boolean showEditIcon =
                    pRow == mHoverRow && isEnabled() && !isReadOnly(section);
            mEditIconLabel.setIcon(showEditIcon ? EDIT_ICON : null);

            // The panel is revalidated so that changing the text or removing the icon is laid out
            // again before the cell is painted.
            mRootPanel.revalidate();

            return mRootPanel;
        }

        private void decorateIfPublicationNode
                (final DefaultMutableTreeNode pTreeNode, final Link pPublication) {
            // A node whose parent has no parent is a child of the hidden root, so this applies to
            // the first visible level: it gets the publication icon and the publication title in
            // parentheses.
            if (pTreeNode.getParent() != null &&
                pTreeNode.getParent().getParent() == null && pPublication != null) {
                setIcon(mApplication.getContext().getResourceMap().getIcon
                        ("com.drasatia.studio.core.section.SectionTreeUI.publicationIcon"));
                setText(getText() + " (" + pPublication.getTitle() + ")");
            }
        }
    }

    /**
     * Accessibility rests on the presence of the INDEX_PAGES property; it gates enabling,
     * rendering, dragging and opening throughout this class.
     */
    public static boolean isAccessible(final Content pSection) {
        return pSection.getProperty(ContentDescriptorArchetypes.INDEX_PAGES) != null;
    }

    /**
     * Defers to the content service, which decides whether the current user may change the
     * section.
     */
    private boolean isReadOnly(final Content pSection) {
        return mContentStudio.getContentService().isReadonlyContent(pSection);
    }


    /**
     * Starts an expand task for pParent's children URI unless one for that URI is already running.
     * The URI is added to the shared set before the task starts and is removed in the task's
     * finished method.
     */
    private void fireExpandSectionNodeTaskFor(final SectionNode pParent, final boolean pForce) {
        final Content content = pParent.getSection();
        // The children URI comes from the section's CHILDREN property, read as a string.
        URI uriToChildren = URI.create((String) content.getProperty(ContentDescriptorArchetypes.CHILDREN));

        if (mSubSectionRefreshTasks.contains(uriToChildren)) {
            return;
        } else {
            mSubSectionRefreshTasks.add(uriToChildren);
        }

        // The current child handles are captured before the task runs, as the baseline the task
        // compares the server's children against.
        final List<ResourceHandle> oldChildrenResourceHandles =
                getExistingChildResourceHandles(pParent);
        ExpandSectionNodeTaskImpl contentsTask =
                new ExpandSectionNodeTaskImpl(uriToChildren, oldChildrenResourceHandles, pParent,
                                              uriToChildren, pForce);
        contentsTask.execute();
    }

    private class SectionTreeWillExpandListener implements TreeWillExpandListener {

        @Override
        public void treeWillExpand(final TreeExpansionEvent event) throws ExpandVetoException {
            final SectionNode sectionNode = (SectionNode) event.getPath().getLastPathComponent();
            // The expanding node is loaded with force off, and so is each of its direct children,
            // so their own children are loaded before the user opens them.
            fireExpandSectionNodeTaskFor(sectionNode, false);
            final List<SectionNode> children = sectionNode.getChildren();
            for (SectionNode child : children) {
                fireExpandSectionNodeTaskFor(child, false);
            }
        }

        @Override
        public void treeWillCollapse(final TreeExpansionEvent event) throws ExpandVetoException {
        }
    }

    /**
     * Applies the child diff produced by ExpandSectionNodeTask to mParent and notifies mTreeModel.
     * mIndex is a field rather than a local because process may be called several times with
     * successive chunks of one walk through the children.
     */
    private class ExpandSectionNodeTaskImpl extends ExpandSectionNodeTask {
        private int mIndex;
        private final SectionNode mParent;
        private final URI mURIToChildren;

        public ExpandSectionNodeTaskImpl(final URI pChildrenURI,
                                         final List<ResourceHandle> pOldResourceHandles,
                                         final SectionNode pParent,
                                         final URI pURIToChildren,
                                         final boolean pForce) {
            super(pChildrenURI, pOldResourceHandles, pForce);
            this.mParent = pParent;
            this.mURIToChildren = pURIToChildren;
            this.mIndex = 0;
        }

        /**
         * Each operation refers to the child at mIndex: NO_OP and UPDATE move past that child,
         * INSERT adds one and moves past it, DELETE removes one and stays, as the next child
         * shifts into that position.
         */
        @Override
        protected void process(final List<ContentWithOperation> pChildren) {
            super.process(pChildren);
            final List<Integer> insertedIndexes = new ArrayList<>();
            final List<Integer> removedIndexes = new ArrayList<>();
            final List<TreeNode> removedNodes = new ArrayList<>();
            final List<Integer> updatedIndexes = new ArrayList<>();

            for (final ContentWithOperation contentWithOperation : pChildren) {
                final Content content = contentWithOperation.getContent();
                final NodeOperation operation = contentWithOperation.getOperation();
                final SectionNode.Type type = contentWithOperation.getType();

                if (operation == NodeOperation.NO_OP) {
                    mIndex++;
                    continue;
                }

                // An INSERT without content is skipped without moving mIndex. The constructor's
                // result is not kept, so the constructor itself places the node under mParent at
                // mIndex, which the inserted-index notification below relies on.
                if (operation == NodeOperation.INSERT) {
                    if (content != null) {
                        new SectionNode(mParent, content, type, mIndex);
                        insertedIndexes.add(mIndex);
                        mIndex++;
                    }
                } else if (operation == NodeOperation.DELETE) {
                    // The removed node is kept for the removal event. Adding the count of earlier
                    // removals turns the current position back into the child's index before any
                    // removal: two deletes at mIndex 0 over [a, b, c] report indexes 0 and 1.
                    removedNodes.add(mParent.getChildAt(mIndex));
                    mParent.remove(mIndex);
                    removedIndexes.add(mIndex + removedIndexes.size());
                } else if (operation == NodeOperation.UPDATE) {
                    // An UPDATE without content still counts as changed, so the node is repainted
                    // with its existing section.
                    SectionNode node = (SectionNode) mParent.getChildAt(mIndex);
                    if (content != null) {
                        node.setSection(content);
                        node.setType(type);
                    }
                    updatedIndexes.add(mIndex);
                    mIndex++;
                }
            }

            // Inserts, changes and removals are reported in that order, after the changes are made
            // to mParent, so listeners see a model already consistent with each notification.
            int[] indexes;
            indexes = getIntArrayFromList(insertedIndexes);
            mTreeModel.nodesWereInserted(mParent, indexes);

            indexes = getIntArrayFromList(updatedIndexes);
            mTreeModel.nodesChanged(mParent, indexes);

            indexes = getIntArrayFromList(removedIndexes);
            Object[] removed = removedNodes.toArray();
            // nodesWereRemoved is called only when there is something to report.
            if (removed.length > 0 && indexes.length > 0) {
                mTreeModel.nodesWereRemoved(mParent, indexes, removed);
            }
        }

        /**
         * Copies the boxed indexes into an int array; null or empty input gives an empty array.
         */
        private int[] getIntArrayFromList(final List<Integer> pInsertedIndexes) {
            if (pInsertedIndexes == null || pInsertedIndexes.size() == 0) {
                return new int[0];
            }

            final int[] result = new int[pInsertedIndexes.size()];
            for (int i = 0; i < pInsertedIndexes.size(); i++) {
                result[i] = pInsertedIndexes.get(i);
            }

            return result;
        }

        @Override
        protected void succeeded(final Void result) {
            super.succeeded(result);
        }

        @Override
        protected void finished() {
            // Frees the children URI whatever the outcome, so later events can start a new expand
            // task for the same parent.
            mSubSectionRefreshTasks.remove(mURIToChildren);
        }
    }

    /**
     * Listener for RefreshSectionNodeTask; only process acts, applying each published change to
     * the tree, and the other callbacks do nothing.
     */
    private class SectionNodeChangeTaskListener implements TaskListener<Void, SectionNodeWithOperation> {
        @Override
        public void doInBackground(final TaskEvent<Void> event) {
        }

        @Override
        public void process(final TaskEvent<List<SectionNodeWithOperation>> listTaskEvent) {
            final List<SectionNodeWithOperation> changes = listTaskEvent.getValue();
            for (final SectionNodeWithOperation contentWithOperation : changes) {
                updateTreeWith(contentWithOperation);
            }
        }

        @Override
        public void succeeded(final TaskEvent<Void> voidTaskEvent) {
        }

        @Override
        public void failed(final TaskEvent<Throwable> event) {
        }

        @Override
        public void cancelled(final TaskEvent<Void> event) {
        }

        @Override
        public void interrupted(final TaskEvent<InterruptedException> event) {
        }

        @Override
        public void finished(final TaskEvent<Void> event) {
        }

    }

    /**
     * DELETE removes the node from the model with notification and UPDATE repaints it; any other
     * operation is ignored.
     */
    private void updateTreeWith(final SectionNodeWithOperation sectionNodeWithOperation) {
        switch (sectionNodeWithOperation.getOperation()) {
            case DELETE:
                mTreeModel.removeNodeFromParent(sectionNodeWithOperation.getSectionNode());
                break;
            case UPDATE:
                mTreeModel.nodeChanged(sectionNodeWithOperation.getSectionNode());
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the section's links with the operation relation in the background and turns each
     * into a popup menu item.
     */
    private class PopulateOperationMenuItemsTask extends AbstractContentTask<List<Link>, Void> {
        private final Content mSection;

        public PopulateOperationMenuItemsTask(final Content pSection) {
            super("com.drasatia.studio.core.section.SectionTreeUI.PopulateOperationMenuItemsTask");
            this.mSection = Objects.requireNonNull(pSection, "Section is null");
        }

        @Override
        protected List<Link> doInBackground() throws Exception {
            final DrasatiaContentService contentService = getContentService();
            final URI sectionURI = contentService.getContentURI(mSection);
            return contentService.getLinksWithRelation
                    (new ResourceHandle(sectionURI), "http://www.vizrt.com/types/relation/operation");
        }

        @Override
        protected void succeeded(final List<Link> pLinks) {
            super.succeeded(pLinks);
            // Add operation menu items.
            int index = 5;
            // Items are inserted from index 5 onward, just after the delete item, in the order the
            // server returns the links, and each is recorded in mOperationMenuItems for removal
            // before the next popup.
            for (final Link link : pLinks) {
                final JMenuItem menuItem = new JMenuItem(new OperationAction(mSection, link));
                mPopupMenu.add(menuItem, index++);
                mOperationMenuItems.add(menuItem);
            }
        }
    }

    /**
     * Menu action that applies one operation link to one section; its name is the link's title.
     */
    private class OperationAction extends StudioAction {
        private final Content mSection;
        private final Link mLink;

        public OperationAction(final Content pSection, final Link pLink) {
            super("com.drasatia.studio.core.section.SectionTreeUI.OperationAction");
            this.mSection = Objects.requireNonNull(pSection, "Section is null");
            this.mLink = Objects.requireNonNull(pLink, "Link is null");

            putValue(Action.NAME, mLink.getTitle());

            // Disabled at once when not exactly one row is selected or the section is read-only;
            // otherwise it starts enabled and is disabled if the server reports that the link does
            // not support POST.
            final boolean enabled =
                    mSectionTree.getSelectionCount() == 1 && !isReadOnly(mSection);

            if (!enabled) {
                setEnabled(false);
            } else {
                new HttpMethodSupportVerifierTask(mLink.getHref(), "POST") {
                    @Override
                    protected void succeeded(final Boolean pResult) {
                        super.succeeded(pResult);
                        if (!pResult) {
                            OperationAction.this.setEnabled(false);
                        }
                    }
                }.execute(mContentStudio.getSecondaryTaskService());
            }
        }

        @Override
        public void actionPerformed(final ActionEvent pEvent) {
            final URI sectionURI = mContentStudio.getContentService().getContentURI(mSection);
            final ContentEditor editor =
                    mContentStudio.getContentEditorContainer().getContentEditorFor(sectionURI);
            LockManager lockManager = null;

            // When the section is open in an AbstractContentEditor, that editor's lock manager is
            // passed on so the operation can send the locks it already holds; otherwise none are
            // sent.
            if (editor instanceof AbstractContentEditor) {
                lockManager = ((AbstractContentEditor) editor).getLockManager();
            }

            new OperationTask(mSection, mLink, lockManager).execute();
        }
    }

    /**
     * Runs an operation link as a content update in the background and shows an error dialog when
     * it fails.
     */
    private class OperationTask extends AbstractContentTask<Void, Void> {
        private final Content mSection;
        private final Link mLink;
        private final LockManager mLockManager;

        public OperationTask(final Content pSection, final Link pLink,
                             final LockManager pLockManager) {
            super("com.drasatia.studio.core.section.SectionTreeUI.OperationTask");
            this.mSection = Objects.requireNonNull(pSection, "Section is null");
            this.mLink = Objects.requireNonNull(pLink, "Link is null");
            this.mLockManager = pLockManager;
        }

        @Override
        protected Void doInBackground() throws Exception {
            final DrasatiaContentService contentService = getContentService();
            // Updates the section through the link's href with the known lock handles, or null
            // without a lock manager. The confirmation handler shows a ConfirmationUI titled with
            // the link title and returns what the dialog returns.
            contentService.updateContent
                    (mLink.getHref(), mSection, mLockManager == null
                                                ? null : mLockManager.getKnownLockHandles(),
                     new DrasatiaContentService.ConfirmationHandler() {
                         @Override
                         public Content confirm(final Content pContent) {
                             return new ConfirmationUI(pContent, mLink.getTitle()).show();
                         }
                     });
            return null;
        }

        @Override
        protected void failed(final Throwable pCause) {
            super.failed(pCause);
            // ExceptionUtils.getRootCause returns null when there is no nested cause, so the
            // original throwable is used instead and the dialog always gets a message source.
            final Throwable foundCause = ExceptionUtils.getRootCause(pCause);
            final Throwable rootCause = foundCause != null ? foundCause : pCause;

            // The dialog's title arguments hold the link title, and its message arguments hold the
            // link title and the root cause's localized message.
            final StandardDialogConfiguration dlgConfig =
                    new StandardDialogConfiguration(mResourceMap,
                                                    "com.drasatia.studio.core.section.SectionTreeUI.OperationTask.failed",
                                                    new String[] { mLink.getTitle() },
                                                    new String[] { mLink.getTitle(),
                                                                   rootCause.getLocalizedMessage() },
                                                    new String[] {});

            StandardDialogs.showErrorMessageDialog(null, dlgConfig);
        }
    }
}
