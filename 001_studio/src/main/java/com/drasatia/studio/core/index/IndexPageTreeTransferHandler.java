package com.drasatia.studio.core.index;

import com.drasatia.common.util.Pair;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.drasatia.swing.dnd.DefaultTransferHandler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeModelEvent;
import javax.swing.plaf.UIResource;
import javax.swing.tree.TreePath;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.lf5.viewer.categoryexplorer.TreeModelAdapter;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

/**
 * Implementation of DnD on the index page tree.
 */
public class IndexPageTreeTransferHandler extends DefaultTransferHandler {
	private final UndoManager mUndoManager;

	private IndexPageTreeModel.TreeEdit mLastEdit;

	private PropertyTransferable mLastTransferable;

	private List<String> mExpansionStates = new ArrayList<String>();

	private final Callback mCallback;

	public IndexPageTreeTransferHandler(UndoManager pUndoManager, Callback pCallback) {
		mUndoManager = pUndoManager;
		mCallback = pCallback;
	}

	public boolean canImport(TransferSupport pSupport) {
		try {
			// The component must be a JTree, since it is cast here. A read-only tree refuses every
			// import.
			if (!((JTree) pSupport.getComponent()).isEditable()) {
				return false;
			}

			if (pSupport.isDrop() && !isValidDrop(pSupport)) {
				return false;
			}

			if (!pSupport.isDataFlavorSupported(ContentSummaryTransferable.CONTENT_SUMMARY_LIST) && !pSupport.isDataFlavorSupported(PropertyTransferable.PROPERTY_LIST)) {
				return false;
			}

			if (hasNotAllowedContentSummary(pSupport)) {
				return false;
			}

			if (pSupport.isDrop()) {
				// The drop line is shown only after every check has passed.
				pSupport.setShowDropLocation(true);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Check if any of the transferred {@link ContentSummary} instances is of a
	 * legacy content type, or of a content type that the target area does not
	 * allow.
	 *
	 * @param pSupport the {@link TransferSupport} that provides us with the
	 *                 DnD.
	 * @return {@code true} if any of the transferred {@link ContentSummary}
	 *         instances may not be inserted into the target area.
	 * @throws Exception if there is any problems instantiating the transferable
	 *                   data.
	 */
	private boolean hasNotAllowedContentSummary(TransferSupport pSupport) throws Exception {
		// Only content summary drags are checked against the area. Element drags are filtered
		// during import by ungroup.
		if (!pSupport.isDataFlavorSupported(ContentSummaryTransferable.CONTENT_SUMMARY_LIST)) {
			return false;
		}

		Area area = getTargetArea(pSupport);
		if (area == null) {
			return false;
		}

		Transferable transferable = pSupport.getTransferable();
		@SuppressWarnings("unchecked") List<ContentSummary> contentSummaries = (List<ContentSummary>) transferable.getTransferData(ContentSummaryTransferable.CONTENT_SUMMARY_LIST);

		for (ContentSummary contentSummary : contentSummaries) {
			String contentType = contentSummary.getDescriptor().getContentType();
			// Legacy content types are refused whatever the area allows.
			if (ContentDescriptorArchetypes.isLegacyContentType(contentType) || !areaCanContain(area, contentType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get the {@link Area} instance (this might result in a {@code null}) that is
	 * the target of the DnD.
	 *
	 * @param pSupport the {@link TransferSupport} that provides us with the
	 *                 DnD.
	 * @return the {@code Area} instance (or a {@code null}) that is the target
	 *         of the DnD.
	 */
	private Area getTargetArea(TransferSupport pSupport) {
		JTree tree = (JTree) pSupport.getComponent();
		JTree.DropLocation dropLocation = pSupport.isDrop() ? (JTree.DropLocation) pSupport.getDropLocation() : null;
		TreePath targetPath = getTargetPath(dropLocation, tree);

		return getTargetArea(targetPath, tree);
	}

	/**
	 * Determine the target {@code TreePath} where content should be dropped.
	 * <p>
	 * If the specified {@code pDropLocation} is non-null, we are dropping the data
	 * by means of mouse drag & drop, and the drop location will be our target path.
	 * 
	 * @param pDropLocation the {@link JTree.DropLocation} of the DnD; may be
	 *                      {@code null}.
	 * @param pTree         the {@link JTree} that is subject to the DnD.
	 * @return the {@link TreePath} where the content should be dropped.
	 */
	private TreePath getTargetPath(JTree.DropLocation pDropLocation, JTree pTree) {
		// Without a drop location (a paste), the lead selection is the target.
		return pDropLocation == null ? pTree.getLeadSelectionPath() : pDropLocation.getPath();
	}

	/**
	 * Check if the specified {@link Area} can contain contents of the given
	 * {@code pContentType}.
	 *
	 * @param pArea        the {@code Area} to check.
	 * @param pContentType the content type of the content to check.
	 * @return {@code true} if the specified {@code pArea} can contain contents of
	 *         the given {@code pContentType}, {@code false} if not.
	 */
	private boolean areaCanContain(Area pArea, String pContentType) {
		List<String> allowedContentTypes = pArea.getDescriptor().getAllowedContentTypes();
		// An empty allowed list means the area accepts every content type.
		return allowedContentTypes.isEmpty() || allowedContentTypes.contains(pContentType);
	}

	/**
	 * Check if the specified {@link TransferSupport} is a valid drop: the drop
	 * action must be copy or move, the target path must be enabled, a moved
	 * element may not be dropped onto itself or its descendants, and the target
	 * node (or its parent) must accept elements.
	 * 
	 * @param pSupport the {@code TransferSupport} instance that provides us with the
	 *                 DnD.
	 * @return {@code true} if the specified {@code pSupport} is a valid DnD.
	 */
	private boolean isValidDrop(TransferSupport pSupport) {
		// Drop actions are a bitmask, so a link-only drop is refused.
		if ((pSupport.getDropAction() & TransferHandler.COPY_OR_MOVE) == 0) {
			return false;
		}

		JTree.DropLocation dropLocation = (JTree.DropLocation) pSupport.getDropLocation();
		TreePath targetPath = dropLocation.getPath();

		if (!mCallback.isEnabled(targetPath)) {
			return false;
		}

		// mLastTransferable is only set while a drag started from this handler is in progress, so
		// this check applies only to moves within this tree. Dropping a moved element onto itself
		// or anything below it would put a node inside its own subtree.
		if (mLastTransferable != null && pSupport.getDropAction() == TransferHandler.MOVE) {
			for (Object o : targetPath.getPath()) {
				if (o instanceof AbstractIndexPageNode<?>) {
					AbstractIndexPageNode<?> node = (AbstractIndexPageNode<?>) o;
					if (mLastTransferable.mValues.contains(node.getNodeValue())) {
						return false;
					}
				}
			}
		}

		AbstractIndexPageNode<?> targetNode = (AbstractIndexPageNode<?>) targetPath.getLastPathComponent();
		AbstractIndexPageNode<?> parentTargetNode = targetNode.getParent();

		// A node that does not accept elements is still a valid target when its parent does, so
		// the drop lands beside it. Group nodes are excluded from that fallback.
		return targetNode.acceptsElements() || (!targetNode.isGroupNode() && parentTargetNode != null && parentTargetNode.acceptsElements());
	}

	@Override
	protected Transferable createTransferable(JComponent pComponent) {
		// Cleared so that exportDone only merges with an import edit recorded during this drag.
		mLastEdit = null;
		JTree tree = (JTree) pComponent;
		TreePath[] selectionPaths = tree.getSelectionPaths();
		if (selectionPaths == null || selectionPaths.length <= 0) {
			mLastTransferable = null;
			return null;
		}
		List<Property<Element>> properties = new ArrayList<Property<Element>>();
		for (TreePath selectionPath : selectionPaths) {

			if (!mCallback.isEnabled(selectionPath)) {
				mLastTransferable = null;
				return null;
			}

			@SuppressWarnings("unchecked") final AbstractIndexPageNode<Property<Element>> node = (AbstractIndexPageNode<Property<Element>>) selectionPath.getLastPathComponent();
			Object nodeValue = node.getNodeValue();
			// Fake nodes and non-property values are skipped. When nothing is left, no drag
			// starts.
			if (nodeValue instanceof Property<?> && !node.isFake()) {
				@SuppressWarnings("unchecked") Property<Element> property = (Property<Element>) nodeValue;
				properties.add(property);
			}
		}
		if (!properties.isEmpty()) {
			// Saved in selection-row order. restoreExpandState pairs these entries by index with
			// the inserted paths.
			saveCollapsedState(tree);
			mLastTransferable = new PropertyTransferable(properties);
			return mLastTransferable;
		}

		mLastTransferable = null;
		return null;
	}

	/**
	 * Get the states of the selected Rows to reopen them after drag/drop
	 * <p>
	 * This needs to be done manually as the default drag/drop does not retain the
	 * open state of the elements.
	 * 
	 * @param pTree the tree the elements are dragged from.
	 */
	private void saveCollapsedState(JTree pTree) {
		int[] selectionRows = pTree.getSelectionRows();
		for (int selectionRow : selectionRows) {
			final String expansionState = getExpansionState(pTree, selectionRow);
			mExpansionStates.add(expansionState);
		}
	}

	/**
	 * True only when pPath1 lies strictly below pPath2. For example, [root, a, b, c] against
	 * [root, a] is walked up two levels and compared, giving true. Equal paths give false.
	 */
	private boolean isDescendant(TreePath pPath1, TreePath pPath2) {
		int count1 = pPath1.getPathCount();
		int count2 = pPath2.getPathCount();
		if (count1 <= count2) {
			return false;
		}
		while (count1 != count2) {
			pPath1 = pPath1.getParentPath();
			count1--;
		}
		return pPath1.equals(pPath2);
	}

	/**
	 * Records which rows of the subtree starting at pRow are expanded, as offsets from pRow with a
	 * leading comma. For example, ",0,2" means the row itself and the second row below it. The
	 * scan stops at the first row outside the subtree. The result is empty when nothing is
	 * expanded.
	 */
	private String getExpansionState(JTree pTree, int pRow) {
		TreePath rowPath = pTree.getPathForRow(pRow);
		StringBuilder expandedIndexes = new StringBuilder();
		final int rowCount = pTree.getRowCount();
		for (int i = pRow; i < rowCount; i++) {
			TreePath path = pTree.getPathForRow(i);
			if (i != pRow && !isDescendant(path, rowPath)) {
				break;
			}
			if (pTree.isExpanded(path)) {
				expandedIndexes.append(",").append(String.valueOf(i - pRow));
			}
		}
		return expandedIndexes.toString();
	}

	/**
	 * Offsets are replayed in the ascending order they were recorded. Expanding each row first
	 * restores the row layout that the later offsets were measured against. The leading comma
	 * produces no empty token.
	 */
	private static void restoreExpanstionState(JTree pTree, int pRow, String pExpansionstate) {
		StringTokenizer stok = new StringTokenizer(pExpansionstate, ",");
		while (stok.hasMoreTokens()) {
			int token = pRow + Integer.parseInt(stok.nextToken());
			pTree.expandRow(token);
		}
	}

	/**
	 * Added paths beyond the number of saved states keep their current expansion.
	 */
	private void restoreExpandState(JTree pTree, List<TreePath> pAddedPaths) {
		final int pAddedPathsSize = pAddedPaths.size();
		for (int i = 0; i < pAddedPathsSize; ++i) {
			TreePath addedPath = pAddedPaths.get(i);
			final int rowForPath = pTree.getRowForPath(addedPath);

			if (i < mExpansionStates.size()) {
				String expansionState = mExpansionStates.get(i);
				restoreExpanstionState(pTree, rowForPath, expansionState);
			}
		}
		// Cleared so that the next drag starts with no saved states.
		mExpansionStates.clear();
	}

	@SuppressWarnings("unchecked")
	public boolean importData(TransferSupport pSupport) {
		if (!canImport(pSupport)) {
			return false;
		}
		JTree tree = (JTree) pSupport.getComponent();
		final InsertionListener modelListener = new InsertionListener();

		// Every node inserted while the import runs is recorded. The finally block removes the
		// listener and selects those nodes.
		tree.getModel().addTreeModelListener(modelListener);
		try {
			JTree.DropLocation dropLocation = pSupport.isDrop() ? (JTree.DropLocation) pSupport.getDropLocation() : null;
			TreePath targetPath = dropLocation != null ? dropLocation.getPath() : tree.getLeadSelectionPath();

			int childIndex = getChildIndex(dropLocation, targetPath);
			if (targetPath == null) {
				return false;
			}
			Area target = getTargetArea(targetPath, tree);

			if (target == null) {
				return false;
			}
			if (pSupport.isDataFlavorSupported(PropertyTransferable.PROPERTY_LIST)) {
				List<Property<Element>> elements = (List<Property<Element>>) pSupport.getTransferable().getTransferData(PropertyTransferable.PROPERTY_LIST);
				if (elements.isEmpty()) {
					return false;
				}

				importElements(target, elements, pSupport, childIndex);

				return true;
			} else if (pSupport.isDataFlavorSupported(ContentSummaryTransferable.CONTENT_SUMMARY_LIST)) {
				List<ContentSummary> summaries = (List<ContentSummary>) pSupport.getTransferable().getTransferData(ContentSummaryTransferable.CONTENT_SUMMARY_LIST);
				if (summaries.isEmpty()) {
					return false;
				}
				List<Property<Element>> result = new ArrayList<Property<Element>>();
				for (ContentSummary summary : summaries) {

					// A list content is turned into a number of list teasers that the user
					// chooses, all pointing at the same list.
					if (summary.getDescriptor().getContentType().equals("com.drasatia.list")) {

						// Get the List Teasers to insert
						StandardDialogConfiguration dialogConfiguration = new StandardDialogConfiguration(ContentStudio.getInstance().getContext().getResourceMap(),
								"com.drasatia.studio.core.index.IndexPageTreeTransferHandler.contentList.itemCount", new String[0], new String[0], new String[0]);

						Pair<StandardDialogs.Result, String> pair = StandardDialogs.showInputDialog(null, dialogConfiguration);
						String itemCountToShow = null;
						// Any result other than accepting the dialog inserts nothing for this
						// summary.
						if (pair.getKey().toString().equals("ACCEPT")) {
							itemCountToShow = pair.getValue();
						}
						if (!StringUtils.isEmpty(itemCountToShow)) {
							try {
								int itemCount = Integer.parseInt(itemCountToShow);

								List<Property<Element>> listTeaserList = new ArrayList<Property<Element>>();
								// One teaser is created per requested item. For example, "3" gives
								// three teasers. Zero or a negative count gives none, and
								// non-numeric input is only reported on stderr.
								for (int i = itemCount - 1; i >= 0; i--) {
									ListTeaser listTeaser = new ListTeaser(summary.getContentLink().getHref());
									listTeaserList.add(new Property<Element>(listTeaser, null));
								}
								result.addAll(listTeaserList);
							} catch (NumberFormatException nfe) {
								System.err.println("Invalid user input");
							}
						}
					} else {
						Teaser teaser = new Teaser(summary);
						final Property<Element> property = new Property<Element>(teaser, null);

						// Fetch the full content so that the teaser's summary can be
						// synced with it once it has been loaded.
						GetContentTask<Void> task = new GetContentTask<Void>(summary.getContentLink().getHref(), summary.getContentLink().getTitle());
						// The content loads asynchronously. The teaser is inserted immediately,
						// and its summary is synced and its node refreshed once loading succeeds.
						task.addTaskListener(new TaskListener.Adapter<Content, Void>() {
							@Override
							public void succeeded(TaskEvent<Content> pEvent) {
								Content content = pEvent.getValue();
								teaser.getSummary().sync(content, ContentStudio.getInstance().getContentService().getContentURI(content));
								JTree tree = (JTree) pSupport.getComponent();
								IndexPageTreeModel model = (IndexPageTreeModel) tree.getModel();
								model.nodeChanged(NodeFactory.createElementNode(property));
							}
						});
						task.execute();
						result.add(property);
					}
				}
				importElements(target, result, pSupport, childIndex);

				if (!mExpansionStates.isEmpty()) {
					restoreExpandState(tree, modelListener.getAddedPaths());
				}
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			tree.getModel().removeTreeModelListener(modelListener);
			if (!modelListener.getAddedPaths().isEmpty()) {
				tree.setSelectionPaths(modelListener.getAddedPaths().toArray(new TreePath[modelListener.getAddedPaths().size()]));
			}

		}
	}

	/**
	 * Get the index where the element should be inserted.
	 * 
	 * @param pDropLocation the location the drop was made on.
	 * @param pPath         the node representing the target node.
	 * @return the index at which the elements should be inserted.
	 */
	private int getChildIndex(JTree.DropLocation pDropLocation, final TreePath pPath) {
		// For a fake node this returns the parent's child count minus one, so 4 children give 3. A
		// drop location returns its own child index, which is -1 when dropping onto a node. A
		// paste onto a node that does not accept elements inserts at that node's position in its
		// parent. Otherwise the elements go first.
		AbstractIndexPageNode<?> targetValue = (AbstractIndexPageNode<?>) pPath.getLastPathComponent();
		if (targetValue.isFake()) {
			return targetValue.getParent().getChildCount() - 1;
		}

		if (pDropLocation != null) {
			return pDropLocation.getChildIndex();
		}
		if (!targetValue.acceptsElements() && targetValue.getParent() != null) {
			AbstractIndexPageNode<?> parent = targetValue.getParent();
			return parent.getIndex(targetValue);
		}

		return 0;
	}

	/**
	 * Fake nodes and nodes that do not accept elements resolve to their parent. A group resolves
	 * to its first area. Any other node value gives null.
	 */
	private Area getTargetArea(TreePath pDropTarget, JTree pTree) {
		AbstractIndexPageNode<?> targetValue = (AbstractIndexPageNode<?>) pDropTarget.getLastPathComponent();

		if (targetValue.isFake() || !targetValue.acceptsElements()) {
			targetValue = targetValue.getParent();
		}
		if (targetValue != null && targetValue.acceptsElements()) {
			Object nodeValue = targetValue.getNodeValue();
			if (nodeValue instanceof Area) {
				return (Area) nodeValue;
			} else if (nodeValue instanceof Property<?>) {
				@SuppressWarnings("unchecked") Property<Group> group = (Property<Group>) nodeValue;
				return group.getValue().getAreas().get(0);
			}
		}

		return null;
	}

	/**
	 * The element list is snapshotted before and after the insert so that one TreeEdit can undo
	 * the drop.
	 */
	private void importElements(Area pTarget, List<Property<Element>> pElements, TransferSupport pSupport, int pChildIndex) {
		final List<Property<Element>> beforeDrop = new ArrayList<Property<Element>>(pTarget.getElements());
		List<Property<Element>> newImportedElements = new ArrayList<Property<Element>>();
		for (Property<Element> property : pElements) {
			Element element = property.getValue();
			// A group the target cannot hold is flattened. Only its nested leaves that the target
			// can contain are kept.
			if (element instanceof Group && !pTarget.getDescriptor().canContain(element)) {
				newImportedElements.addAll(ungroup((Group) element, pTarget));
			} else {
				newImportedElements.add(property);
			}
		}

		// A child index of -1 (dropped onto the area itself) inserts at the start.
		pTarget.addAll(newImportedElements, pChildIndex < 0 ? 0 : pChildIndex);

		// Kept so that exportDone can fold the insert and the source removal of a move into one
		// undo step.
		mLastEdit = new IndexPageTreeModel.TreeEdit((JTree) pSupport.getComponent(), pTarget, beforeDrop, new ArrayList<Property<Element>>(pTarget.getElements()));
		mUndoManager.addEdit(mLastEdit);
	}

	/**
	 * Ungroup the given {@code pGroup} so all its elements can be added into the
	 * given target {@code pTarget}.
	 *
	 * @param pGroup  the {@code Group} to be UNGROUPED.
	 * @param pTarget the target {@code Area} to contain the elements of the
	 *                {@code pGroup}.
	 * @return a {@code List} of the elements within the specified {@code pGroup}.
	 */
	private List<Property<Element>> ungroup(Group pGroup, Area pTarget) {
		// Recurses through nested groups. Leaves the target cannot contain are dropped without
		// notice.
		List<Property<Element>> ungroupedElements = new ArrayList<Property<Element>>();
		for (Area area : pGroup.getAreas()) {
			for (Property<Element> property : area.getElements()) {
				if (property.getValue() instanceof Group) {
					Group group = (Group) property.getValue();
					ungroupedElements.addAll(ungroup(group, pTarget));
				} else if (pTarget.getDescriptor().canContain(property.getValue())) {
					ungroupedElements.add(property);
				}
			}
		}

		return ungroupedElements;
	}

	public int getSourceActions(JComponent pComponent) {
		return TransferHandler.COPY_OR_MOVE;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void exportDone(JComponent pSource, Transferable pData, int pAction) {
		mLastTransferable = null;
		// Only moves of elements from this tree remove the originals. Copies, and drags that carry
		// only content summaries, leave the source unchanged.
		if (pAction == MOVE && pData instanceof PropertyTransferable) {
			PropertyTransferable transferable = (PropertyTransferable) pData;

			List<Property<Element>> elements = transferable.mValues;
			// mValues holds the original tree objects, while the drop inserted deep copies.
			// Removing the originals after inserting the copies is what turns a move within the
			// same area into a reordering.
			Area sourceArea = elements.get(0).getValue().getParent();
			List<Property<Element>> oldElementList = new ArrayList<Property<Element>>(sourceArea.getElements());
			// Every element must share the first element's parent. The check runs before
			// removeAll, so on failure the source area is left unchanged.
			for (Property<Element> elementProperty : elements) {
				if (!sourceArea.equals(elementProperty.getValue().getParent())) {
					throw new UnsupportedOperationException("only drops of elements " + "with same parent are supported");
				}
			}

			sourceArea.removeAll(elements);
			UndoableEdit edit = new IndexPageTreeModel.TreeEdit((JTree) pSource, sourceArea, oldElementList, new ArrayList<Property<Element>>(sourceArea.getElements()));

			if (mLastEdit == null) {
				mUndoManager.addEdit(edit);
			} else {
				final UndoableEdit lastEdit = mLastEdit;
				// When the UndoManager adds this compound, replaceEdit lets it take the place of
				// the import edit already recorded in importElements. One undo then reverts both
				// the insert and the removal.
				CompoundEdit compound = new CompoundEdit() {
					@Override
					public boolean replaceEdit(UndoableEdit pEdit) {
						return pEdit == lastEdit;
					}
				};
				compound.addEdit(new IndexPageTreeModel.TreeEdit(mLastEdit));
				compound.addEdit(edit);
				// Ended so that the compound does not absorb later edits.
				compound.end();
				mUndoManager.addEdit(compound);
			}
		}

		mLastEdit = null;
	}

	private static class PropertyTransferable implements Transferable, Serializable {
		/**
		 * Custom {@link DataFlavor} that indicates a drag containing elements.
		 */
		public static final DataFlavor PROPERTY_LIST = new DataFlavor(Property.class, "Drasatia Layout Element list");

		/**
		 * The content summary flavors are advertised only when at least one dragged element is a
		 * teaser.
		 */
		private static final List<DataFlavor> SUPPORTED_FLAVORS = Arrays.asList(new DataFlavor[] { PROPERTY_LIST, DataFlavor.stringFlavor });

		private static final List<DataFlavor> SUPPORTED_FLAVORS_WITH_SUMMARY = Arrays.asList(new DataFlavor[] { PROPERTY_LIST, ContentSummaryTransferable.CONTENT_REFERENCE_LIST,
				ContentSummaryTransferable.CONTENT_SUMMARY_LIST, DataFlavor.stringFlavor });

		private final List<Property<Element>> mCopiedValues;

		/**
		 * Transient because these are the live tree objects used only by exportDone. The
		 * serialized form carries the copies instead.
		 */
		private final transient List<Property<Element>> mValues;

		private final ContentSummaryTransferable mSummaries;

		/**
		 * Only teasers contribute summaries; list teasers and groups add none.
		 */
		private static ContentSummary[] extractSummaries(List<Property<Element>> pValues) {
			Validate.notEmpty(pValues);
			Validate.noNullElements(pValues);

			List<ContentSummary> summaries = new ArrayList<ContentSummary>();
			for (Property<Element> value : pValues) {
				if (value.getValue() instanceof Teaser) {
					Teaser teaser = (Teaser) value.getValue();
					summaries.add(teaser.getSummary());
				}
			}

			return summaries.toArray(new ContentSummary[summaries.size()]);
		}

		/**
		 * Copies are made when the drag starts, so a drop inserts elements that are distinct from
		 * the originals, which may later be removed by a move.
		 */
		public PropertyTransferable(List<Property<Element>> pValues) {
			Validate.notEmpty(pValues);
			Validate.noNullElements(pValues);
			mValues = new ArrayList<Property<Element>>(pValues);
			mCopiedValues = new ArrayList<Property<Element>>(pValues.size());
			for (Property<Element> element : mValues) {
				mCopiedValues.add(deepCopy(element));
			}

			ContentSummary[] summaries = extractSummaries(pValues);

			mSummaries = summaries.length > 0 ? new ContentSummaryTransferable(summaries) : null;
		}

		public Object getTransferData(DataFlavor pFlavor) throws UnsupportedFlavorException, IOException {
			if (PROPERTY_LIST.equals(pFlavor)) {
				// Every call returns the same copied instances.
				return Collections.unmodifiableList(mCopiedValues);
			} else if (DataFlavor.stringFlavor.equals(pFlavor)) {
				StringBuilder sb = new StringBuilder();
				for (Property<Element> property : mValues) {
					sb.append(ToStringBuilder.reflectionToString(property.getValue())).append('\n');
				}
				return sb.toString();
			} else if (mSummaries == null) {
				throw new UnsupportedFlavorException(pFlavor);
			} else {
				return mSummaries.getTransferData(pFlavor);
			}
		}

		public DataFlavor[] getTransferDataFlavors() {
			return getTransferDataFlavours(mSummaries == null ? SUPPORTED_FLAVORS : SUPPORTED_FLAVORS_WITH_SUMMARY);
		}

		private DataFlavor[] getTransferDataFlavours(List<DataFlavor> pFlavors) {
			return pFlavors.toArray(new DataFlavor[pFlavors.size()]);
		}

		public boolean isDataFlavorSupported(DataFlavor pFlavor) {
			return Arrays.asList(getTransferDataFlavors()).contains(pFlavor) || (mSummaries != null && mSummaries.isDataFlavorSupported(pFlavor));
		}

		@SuppressWarnings("unchecked")
		private Property<Element> deepCopy(Property<Element> pProperty) {
			Element pElement = pProperty.getValue();
			if (pElement instanceof Teaser) {
				Teaser original = (Teaser) pElement;
				return new Property<Element>(new Teaser(original), new HashMap<String, String>(pProperty.getOptions()));
			} else if (pElement instanceof ListTeaser) {
				ListTeaser copy = new ListTeaser(((ListTeaser) pElement).getListURI());
				copy.setName(null);
				return new Property<Element>(copy, new HashMap<String, String>(pProperty.getOptions()));
			} else {
				Group original = (Group) pElement;
				return new Property<Element>(new Group(original), new HashMap<String, String>(pProperty.getOptions()));
			}
		}

	}

	/**
	 * Rewrites the pointer location of every drag and drop event before forwarding it to the
	 * wrapped drop target. This makes the tree's drop location follow the rules in
	 * getFakeLocation.
	 */
	public static class DelegatingIndexPageTreeDropTarget extends DropTarget implements UIResource {
		private final DropTarget mDelegate;

		public DelegatingIndexPageTreeDropTarget(DropTarget pDelegate) {
			super(pDelegate.getComponent(), pDelegate.getDefaultActions(), null, true, pDelegate.getFlavorMap());
			mDelegate = pDelegate;
		}

		@Override
		public JTree getComponent() {
			return (JTree) super.getComponent();
		}

		@Override
		public void dragEnter(DropTargetDragEvent pEvent) {
			if (isActive()) {
				DropTargetDragEvent fakeEvent = getFakeDropTargetDragEvent(pEvent);
				// Autoscrolling is driven by the rewritten location, the same one the delegate
				// sees.
				initializeAutoscrolling(fakeEvent.getLocation());
				mDelegate.dragEnter(fakeEvent);
			}
		}

		@Override
		public void dragExit(DropTargetEvent pEvent) {
			if (isActive()) {
				mDelegate.dragExit(pEvent);
				clearAutoscroll();
			}
		}

		@Override
		public void dragOver(DropTargetDragEvent pEvent) {
			if (isActive()) {
				DropTargetDragEvent fakeEvent = getFakeDropTargetDragEvent(pEvent);
				mDelegate.dragOver(fakeEvent);
				updateAutoscroll(fakeEvent.getLocation());
			}
		}

		@Override
		public void drop(DropTargetDropEvent pEvent) {
			if (isActive()) {
				clearAutoscroll();
				// A drop event cannot be copied with a new point, so a new event is built around
				// this target's context.
				DropTargetDropEvent fakeEvent = new DropTargetDropEvent(getDropTargetContext(), getFakeLocation(pEvent.getLocation()), pEvent.getDropAction(),
						pEvent.getSourceActions());
				mDelegate.drop(fakeEvent);
			}
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent pEvent) {
			if (isActive()) {
				DropTargetDragEvent fakeEvent = getFakeDropTargetDragEvent(pEvent);
				mDelegate.dropActionChanged(fakeEvent);
				updateAutoscroll(fakeEvent.getLocation());
			}
		}

		private DropTargetDragEvent getFakeDropTargetDragEvent(DropTargetDragEvent pEvent) {
			return new DropTargetDragEvent(pEvent.getDropTargetContext(), getFakeLocation(pEvent.getLocation()), pEvent.getDropAction(), pEvent.getSourceActions());
		}

		/**
		 * Methods called before and after the processing of the drop target events only
		 * receive the mouse action location on the drop target.
		 * <p/>
		 * Because we know that individual rows in the tree have a certain height, and
		 * because the {@link JTree} is somewhat 'around' the logical drop target (an
		 * {@link Area} seems not have a visual representation), we should fake the mouse
		 * location so that it makes sense to use it in the context of the
		 * {@link DropTarget}.
		 * 
		 * @param pLocation the current location of the mouse cursor.
		 * @return a faked location so that the pointer corresponds to the
		 *         actual node in the internal tree model.
		 */
		private Point getFakeLocation(Point pLocation) {
			// This returns null only when the tree has no rows; the real location is then kept.
			TreePath targetPath = this.getComponent().getClosestPathForLocation(pLocation.x, pLocation.y);

			if (targetPath == null) {
				return pLocation;
			}

			AbstractIndexPageNode<?> targetValue = (AbstractIndexPageNode<?>) targetPath.getLastPathComponent();
			final Rectangle rowBounds = this.getComponent().getPathBounds(targetPath);

			if (targetValue.isAreaNode()) {

				/*
				 * If the target is an Area, use the middle of its row.
				 */
				return new Point(rowBounds.x, rowBounds.y + rowBounds.height / 2);
			} else {

				/*
				 * If the target is not an Area, we have to check if the position of the mouse
				 * is in the upper or lower half of the row.
				 */
				boolean singleAreaGroup;
				AbstractIndexPageNode<?> parentValue = targetValue.getParent();
				// The parent is both a group node and an area node.
				singleAreaGroup = parentValue.isGroupNode() && parentValue.isAreaNode();
				if ((targetValue.isTeaserNode() || (targetValue.isFake() && singleAreaGroup))) {
					// Snapping to the row's top edge or its last pixel makes the drop go before or
					// after the node. For a row at y=40 with height 20, pointer y=45 becomes 40
					// and y=55 becomes 59.
					return new Point(pLocation.x, pLocation.y < rowBounds.y + rowBounds.height / 2 ? rowBounds.y : rowBounds.y + rowBounds.height - 1);
				} else if (targetValue.isFake()) {

					/*
					 * If the target is not an Area but the next item of the location is the fake
					 * node, then fake location on earlier position.
					 */
					return new Point(pLocation.x, rowBounds.y);
				} else {
					return pLocation;
				}
			}
		}
	}

	/**
	 * Paths build up across all insert events until the listener is discarded. Nothing clears
	 * them.
	 */
	public static class InsertionListener extends TreeModelAdapter {
		private final List<TreePath> mAddedPaths = new ArrayList<TreePath>();

		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			for (Object child : e.getChildren()) {
				mAddedPaths.add(e.getTreePath().pathByAddingChild(child));
			}
		}

		public List<TreePath> getAddedPaths() {
			return mAddedPaths;
		}
	}

	/**
	 * Drags from disabled paths and drops onto disabled paths are refused.
	 */
	public interface Callback {
		boolean isEnabled(TreePath pTreePath);
	}
}
