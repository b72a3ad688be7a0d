/*
 * Renders each ContentReference row of a ResultList as one reusable Swing component, in a compact
 * one-line form or a detailed multi-line form chosen by Configuration. The init methods build only
 * the components that the Configuration enables, and the update methods later test those
 * components for null to know which parts exist. For every row, getListCellRendererComponent
 * stores the list and the value in fields, refreshes each subcomponent from them and returns the
 * same component, so no per-row state survives between calls. Icons come from the IconManager;
 * while one is still loading, a shared Swing timer repaints the list so the row is drawn again
 * later. The pin toggle is forwarded to an action that the list registers under PIN_ACTION.
 */
package com.drasatia.studio.core.search;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.action.ActionEventWithParameter;
import com.drasatia.studio.core.action.ToggleAction;
import com.drasatia.studio.core.editors.VerticalDragHandleUI;
import com.drasatia.studio.search.SearchResultEntryModel;
import com.drasatia.studio.search.State;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.HighlightingCellRenderer;
import com.drasatia.swing.ImageStrip;
import com.drasatia.swing.MarkupHighlightingCellRenderer;
import com.drasatia.swing.ScaledIcon;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.columnlist.ColumnListCellRenderer;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Renders a {@code ContentReference} in one of the following view modes:
 * <ul>
 * <li>Controlled by {@code mDetailsView} any of:</li>
 * <ul>
 * <li>Compact
 * <li>Detailed
 * </ul>
 * </ul>
 * 
 * <p>
 * The following components are controlled by {@code true/false} values:
 * <ul>
 * <li>{@code mIndexVisible} index and pin buttons</li>
 * <li>{@code mLastModifiedVisible} last modified text</li>
 * </ul>
 * </p>
 */
public final class DetailsCellRenderer extends JComponent implements
		UIInitSequence, Disposable, ListCellRenderer {

	/**
	 * The same string is used as PinAction's name and as the key looked up in the result list's
	 * ActionMap, so the list must register its pin action under exactly this value to receive
	 * toggles.
	 */
	public static final String PIN_ACTION = "com.drasatia.studio.core.search.DetailsCellRenderer.PinAction";

	/**
	 * Loaded once when the class is initialised; it supplies the generic type icon, the per-list
	 * date templates and the last-modified template.
	 */
	public static final ResourceMap sResourceMap = Application.getInstance()
			.getContext().getResourceMap();

	private static final Icon GENERIC_TYPE_ICON = sResourceMap
			.getIcon("com.drasatia.studio.icons.small.content-type-generic");

	/**
	 * Bounds passed to ScaledIcon for the image of image content in details view; the compact pair
	 * below is used otherwise.
	 */
	private static final int IMAGE_WIDTH = 100;
	private static final int IMAGE_HEIGHT = 80;

	private static final int IMAGE_COMPACT_WIDTH = 32;
	private static final int IMAGE_COMPACT_HEIGHT = 32;

	/**
	 * Bounds for each cell of the image strip shown when a result has several thumbnails.
	 */
	private static final int STRIP_WIDTH = 40;
	private static final int STRIP_HEIGHT = 33;

	/**
	 * getStripIcons repeats the thumbnail URIs until exactly this many strip icons exist.
	 */
	private static final int NUMBER_OF_STRIPS = 10;

	/**
	 * Bounds for the single thumbnail drawn at the top right of a non-image result.
	 */
	private static final int THUMBNAIL_WIDTH = 70;
	private static final int THUMBNAIL_HEIGHT = 50;

	private static final String SEARCH_PLUGIN_MANAGER_PATH = "/com/drasatia/studio/search/SearchPluginManager";

	/**
	 * Keys are lower-case state names; updateState lower-cases the State name before looking it
	 * up, and a name with no entry falls back to the label foreground colour.
	 */
	private static final Map<String, Color> sStateColors = Collections
			.unmodifiableMap(new HashMap<String, Color>() {

				{
					put("draft", new Color(196, 149, 56));
					put("submitted", new Color(196, 149, 56));
					put("approved", new Color(133, 192, 99));
					put("published", new Color(95, 151, 62));
					put("draft-published", new Color(196, 149, 56));
					put("submitted-published", new Color(196, 149, 56));
					put("approved-published", new Color(133, 192, 99));
					put("deleted", new Color(102, 102, 102));
				}

			});

	/**
	 * An HTML non-breaking space rather than an empty string, so a blank byline still gives the
	 * author label one line of text height instead of nothing.
	 */
	private static final String EMPTY_STRING = "<html>&nbsp;</html>";

	/**
	 * Immutable mode flags; initComponents and initLayout read them, so they are assigned in the
	 * constructor before SwingHelper.initialize runs.
	 */
	private final Configuration mConfiguration;
	private final IconManager mIconManager;
	private final Metadata mMetadata;

	/**
	 * Each of these is set by initComponents. mIndexPanel, mIndex and mPinButton exist only when
	 * the index is visible; mTitlePanel, mImageStrip, mSummary, mThumbnail and mMetaDataPanel
	 * exist only in details view; and mLastModified exists only when both the last-modified flag
	 * and details view are set. Otherwise they stay null.
	 */
	private JPanel mRootPanel;
	private VerticalDragHandleUI mDragHandle;
	private JPanel mIndexPanel;
	private JLabel mIndex;
	private PinAction mPinAction;
	private JToggleButton mPinButton;
	private JLabel mImage;
	private JPanel mTitlePanel;
	private HighlightingCellRenderer mTitle;
	private JLabel mDate;
	private JLabel mState;
	private JLabel mType;
	private ImageStrip mImageStrip;
	private HighlightingCellRenderer mSummary;
	private JLabel mThumbnail;
	private JPanel mMetaDataPanel;
	private JLabel mAuthorSection;
	private JLabel mLastModified;

	/**
	 * The list and value from the latest getListCellRendererComponent call. The paint overlay,
	 * PinAction and every update method read them, so they describe only the row most recently
	 * rendered.
	 */
	private ResultList mResultList;
	private ContentReference mValue;
	/**
	 * One timer, created lazily, is shared by all icon loads of this renderer; see getIcon.
	 */
	private Timer mRepaintTimer;

	public DetailsCellRenderer(Configuration pConfiguration,
			IconManager pIconManager) {
		// Both fields are assigned before SwingHelper.initialize is called, because the init
		// methods that build the components read mConfiguration and need mPinAction's surroundings
		// to be ready.
		mConfiguration = Objects.requireNonNull(pConfiguration,
				"Configuration is null");
		mIconManager = Objects.requireNonNull(pIconManager,
				"IconManager is null");
		mMetadata = ContentStudio.getInstance().getMetadata();
		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {

	}

	@Override
	public void initCommands() {
		// initComponents passes mPinAction to createToggleButton, so the action must already exist
		// when the components are built.
		mPinAction = new PinAction();
	}

	@Override
	public void initComponents() {
		ComponentFactory componentFactory = ComponentFactory.getInstance();

		mRootPanel = new JPanel() {

			/**
			 * Paints a white, transprent overlay if mValue has no viewURI.
			 * 
			 * @param g
			 */
			@Override
			public void paint(Graphics g) {
				// Children are painted first so that the overlay below is drawn on top of them.
				super.paint(g);

				// Only rows whose value has no view URI get the wash; all other rows paint
				// normally.
				if (mValue.getViewURI() != null) {
					return;
				}

				Graphics2D graphics2D = (Graphics2D) g;
				// The float constructor takes components from 0 to 1, so this is white at 75
				// percent opacity.
				graphics2D.setColor(new Color(1, 1, 1, 0.75f));

				int overlayXcoordinate = getXOverlay();

				// Height is one pixel short so the one-pixel bottom border set in initLayout stays
				// uncovered. The width runs from the overlay start to the right edge.
				graphics2D.fillRect(overlayXcoordinate, 0, getWidth()
						- overlayXcoordinate, getHeight() - 1);
			}

			/**
			 * The x coordinate of where the overlay should start. It starts
			 * after the drag & drop-button and optionally after the index and
			 * pin button.
			 * 
			 * @return the x coordinate of where the overlay should start
			 */
			public int getXOverlay() {
				// For example, with a 10-pixel drag handle and a 20-pixel index panel the overlay
				// starts at x = 30; with the index hidden it starts at x = 10. mIndexPanel is only
				// read when the index is visible, because it is null otherwise.
				return mDragHandle.getWidth()
						+ (mConfiguration.mIndexVisible ? mIndexPanel
								.getWidth() : 0);
			}

		};

		mDragHandle = new VerticalDragHandleUI();

		// The index label, pin button and their panel are created together, so a non-null
		// mIndexPanel implies the other two are non-null as well.
		if (mConfiguration.mIndexVisible) {
			mIndexPanel = new JPanel();
			mIndex = new JLabel();
			mPinButton = componentFactory.createToggleButton(mPinAction);
		}

		mImage = new JLabel();

		if (mConfiguration.mDetailsView == true) {
			mTitlePanel = new JPanel();
		}

		// The title renderer is reused through its getListCellRendererComponent in updateTitle and
		// is itself placed in the layout, so its configured state is what gets painted.
		mTitle = new MarkupHighlightingCellRenderer(
				ResultList.HIGHLIGHT_COLOR, 1, "em") {
			@Override
			protected void configureRenderer(Component pPrototypeRenderer,
					JComponent pHostComponent, Object pValue, boolean pSelected) {
				super.configureRenderer(pPrototypeRenderer, pHostComponent,
						pValue, pSelected);
				// Applied after super.configureRenderer so the bold 12-point font wins over
				// whatever the superclass sets on every call.
				setFont(getFont().deriveFont(Font.BOLD, 12));
				setForeground(null); // Force table- or list-specific color.
			}
		};

		mDate = new JLabel();
		mState = new JLabel();
		mType = new JLabel();

		if (mConfiguration.mDetailsView == true) {
			mImageStrip = new ImageStrip();
			mImageStrip.setOpaque(false);

			// Word-wrapped and transparent, so the row background from
			// getListCellRendererComponent shows through the summary.
			mSummary = new MarkupHighlightingCellRenderer(
					ResultList.HIGHLIGHT_COLOR, 2, "em") {
				@Override
				protected void configureRenderer(Component pPrototypeRenderer,
						JComponent pHostComponent, Object pValue,
						boolean pSelected) {
					super.configureRenderer(pPrototypeRenderer, pHostComponent,
							pValue, pSelected);
					setWrapStyleWord(true);
					setLineWrap(true);
					setOpaque(false);
					setForeground(null); // Force table- or list-specific color.
				}
			};

			mThumbnail = new JLabel();

			mMetaDataPanel = new JPanel();

		}

		mAuthorSection = new JLabel();

		// Only the details layout has the metadata panel that holds this label, so compact view
		// never creates it.
		if (mConfiguration.mLastModifiedVisible
				&& mConfiguration.mDetailsView == true) {
			mLastModified = new JLabel();
		}
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void initLayout() {
		// The drag handle carries the selection colour, but updateDragHandle makes it opaque only
		// for selected rows, so the colour appears only there.
		mDragHandle
				.setBackground(UIManager.getColor("List.selectionBackground"));

		if (mIndexPanel != null) {
			mIndex.setHorizontalAlignment(SwingConstants.CENTER);
			mIndex.setFont(mIndex.getFont().deriveFont(Font.BOLD));
			mPinButton.setBorder(Borders.EMPTY_BORDER);
			mPinButton.setOpaque(false);
			mPinButton.setFocusable(false);
			mPinButton.setContentAreaFilled(false);
			mIndexPanel.setOpaque(false);
		}

		// The date font is set here for both modes; its colour is set per row in updateState.
		mDate.setFont(mDate.getFont().deriveFont(Font.BOLD, 11));

		// Layout differs slightly depending on whether the renderer is used in
		// compact or detailed mode.
		if (mConfiguration.mDetailsView == true) {
			initDetailsLayout();
		} else {
			initCompactLayout();
		}

		setLayout(new BorderLayout());
		// A one-pixel light grey line at the bottom separates consecutive rows.
		mRootPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
				Color.LIGHT_GRAY));
		add(mRootPanel, BorderLayout.CENTER);
	}

	/**
	 * Runs only in details view, where every component this method touches (except the index parts
	 * and mLastModified, which are tested) has been created.
	 */
	private void initDetailsLayout() {
		CellConstraints cellConstraints = new CellConstraints();

		if (mIndexPanel != null) {
			mIndexPanel.setLayout(new VerticalLayout());
			mIndexPanel.add(mIndex);
			mIndexPanel.add(mPinButton);
		}
		// In details view the large image gets a black frame; compact view uses a right-hand gap
		// instead.
		mImage.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		mTitlePanel.setOpaque(false);
		mTitle.setOpaque(false);

		// The title column fills and grows; date, state and type take their
		// preferred size.
		mTitlePanel.setLayout(new FormLayout("f:30:g, p, 2dlu, p, p", "p"));
		mTitlePanel.add(mTitle, cellConstraints.xy(1, 1));
		mTitlePanel.add(mDate, cellConstraints.xy(2, 1));
		mTitlePanel.add(mState, cellConstraints.xy(4, 1));
		mTitlePanel.add(mType, cellConstraints.xy(5, 1));

		mSummary.setOpaque(false);
		mThumbnail.setVerticalAlignment(SwingConstants.TOP);
		mThumbnail.setHorizontalAlignment(SwingConstants.RIGHT);

		mMetaDataPanel.setOpaque(false);
		mMetaDataPanel.setLayout(new BorderLayout());

		mAuthorSection.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		mAuthorSection.setFont(mAuthorSection.getFont().deriveFont(10.0f));

		mMetaDataPanel.add(mAuthorSection, BorderLayout.WEST);
		if (mLastModified != null) {
			mLastModified.setHorizontalAlignment(SwingConstants.RIGHT);
			mLastModified.setBorder(Borders
					.createEmptyBorder("0dlu, 5dlu, 0dlu, 0dlu"));
			mMetaDataPanel.add(mLastModified, BorderLayout.CENTER);
		}

		// Column 1 is the drag handle over all ten rows, column 3 the index panel and column 4 the
		// image over rows 2 to 7, and column 5 grows. Title and metadata span columns 5 to 7, and
		// the thumbnail sits at the top right of rows 5 to 7. updateImageStrip moves the strip and
		// summary again for each row.
		mRootPanel
				.setLayout(new FormLayout(
						"p, 1dlu, p, p, f:30:g, 3dlu, p, 2dlu",
						"3dlu, p, 1dlu, 3dlu, 18dlu, 1dlu, 15dlu, 4dlu, p, 2dlu"));
		mRootPanel.add(mDragHandle.getRootComponent(),
				cellConstraints.xywh(1, 1, 1, 10, "f, f"));
		if (mIndexPanel != null) {
			mRootPanel.add(mIndexPanel, cellConstraints.xywh(3, 2, 1, 6));
		}
		mRootPanel.add(mImage, cellConstraints.xywh(4, 2, 1, 6));
		mRootPanel.add(mTitlePanel, cellConstraints.xyw(5, 2, 3));
		mRootPanel.add(mImageStrip, cellConstraints.xyw(5, 4, 3));
		mRootPanel.add(mSummary, cellConstraints.xy(5, 7));
		mRootPanel
				.add(mThumbnail, cellConstraints.xywh(7, 5, 1, 3, "r, t"));
		mRootPanel.add(mMetaDataPanel, cellConstraints.xyw(5, 9, 3));
	}

	/**
	 * Compact view puts everything on one row. That row is at least 32 pixels high, matching the
	 * compact image height. The title column takes at least 100dlu or its default size and then
	 * grows; author, date, state and type follow in the columns to its right.
	 */
	private void initCompactLayout() {
		CellConstraints cellConstraints = new CellConstraints();

		if (mIndexPanel != null) {
			// Index and pin button sit side by side here, unlike the vertical stack in details
			// view; updateIndexPanel sizes the panel to match.
			mIndexPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			mIndexPanel.add(mIndex);
			mIndexPanel.add(mPinButton);
		}

		mImage.setBorder(Borders.createEmptyBorder("0, 0, 0, 2dlu"));
		mTitle.setOpaque(false);
		mTitle.setBorder(Borders.EMPTY_BORDER);

		mRootPanel.setBackground(UIManager.getColor("List.background"));
		mRootPanel
				.setLayout(new FormLayout(
						"p, 1dlu, p, p, f:min(100dlu;d):g, 3dlu, p, 3dlu, p, 3dlu, p, p, 2dlu",
						"3dlu, max(32px;p), 2dlu"));
		mRootPanel.add(mDragHandle.getRootComponent(),
				cellConstraints.xywh(1, 1, 1, 3, "f, f"));
		if (mIndexPanel != null) {
			mRootPanel.add(mIndexPanel, cellConstraints.xy(3, 2));
		}
		mRootPanel.add(mImage, cellConstraints.xy(4, 2));
		mRootPanel.add(mTitle, cellConstraints.xy(5, 2));
		mRootPanel.add(mAuthorSection, cellConstraints.xy(7, 2));
		mRootPanel.add(mDate, cellConstraints.xy(9, 2));
		mRootPanel.add(mState, cellConstraints.xy(11, 2));
		mRootPanel.add(mType, cellConstraints.xy(12, 2));
	}

	@Override
	public void initState() {

	}

	@Override
	public JComponent getRootComponent() {
		return this;
	}

	@Override
	public void dispose() {

	}

	@Override
	public Component getListCellRendererComponent(JList pList, Object pValue,
			int pIndex, boolean pSelected, boolean pCellHasFocus) {
		// The casts mean the renderer works only with a ResultList whose elements are
		// ContentReferences; any other list or value throws ClassCastException.
		mResultList = (ResultList) pList;
		mValue = (ContentReference) pValue;

		mRootPanel.setBackground(ColumnListCellRenderer.getBackground(
				mResultList, pIndex));

		// Every update overwrites the state left by the previous row, because this single
		// component is reused for all rows.
		updateDragHandle(pSelected);
		if (mIndexPanel != null) {
			updateIndex(pIndex);
			updatePinButton(pIndex);
			updateIndexPanel();
		}
		if (mImage != null) {
			updateImage();
		}
		updateTitle(pIndex, pSelected, pCellHasFocus);
		updateDate();
		updateState();
		updateType();
		if (mImageStrip != null) {
			updateImageStrip();
		}
		if (mSummary != null) {
			updateSummary(pIndex, pSelected, pCellHasFocus);
		}
		if (mThumbnail != null) {
			updateThumbnail();
		}
		// updateLastModified runs after updateAuthorSection and updateImage because it measures
		// the author label's preferred width and checks the image's visibility.
		updateAuthorSection();
		if (mLastModified != null) {
			updateLastModified(pIndex);
		}

		// Runs last in compact view because it compares the root panel's preferred width, which
		// depends on all the texts and icons set above.
		if (mConfiguration.mDetailsView == false) {
			showHideComponents();
		}

		return getRootComponent();
	}

	private void updateDragHandle(boolean pSelected) {
		mDragHandle.setOpaque(pSelected);
		mDragHandle.setSelected(pSelected);
	}

	private void updateIndex(int pIndex) {
		// Rows are shown 1-based, so index 0 is displayed as "1".
		mIndex.setText(String.valueOf(pIndex + 1));
	}

	private void updatePinButton(int pIndex) {
		boolean pinned = isPinned();

		// Pushing the pin state into the action's SELECTED_KEY keeps the toggle button in step
		// with the value of the current row.
		mPinAction.putValue(Action.SELECTED_KEY, pinned);

		if (pinned) {
			mPinButton.setVisible(true);
		} else { // Only show the pin button if the row is hovered.
			// The list publishes the hovered row through this client property; null means no row
			// is hovered, which hides the button on unpinned rows.
			Integer hoverIndex = (Integer) mResultList
					.getClientProperty(ResultList.HOVER_INDEX);
			mPinButton.setVisible(hoverIndex != null
					&& hoverIndex.intValue() == pIndex);
		}
	}

	/**
	 * Every row's index area gets the width of the largest number, so the columns line up. For
	 * example, with 250 rows "250" is measured even on row 1. In details view the index is at
	 * least 16 pixels wide, and the panel is 16 pixels taller to hold the pin button stacked under
	 * it by VerticalLayout. In compact view the index is at least 16 pixels high, and the panel is
	 * 16 pixels wider for the button that FlowLayout places beside it.
	 */
	private void updateIndexPanel() {
		// Calculate the width by taking in account the number of indices.
		String maxIndex = String.valueOf(mResultList.getModel().getSize());
		FontMetrics fontMetrics = mIndex.getFontMetrics(mIndex.getFont());

		int width = fontMetrics.stringWidth(maxIndex);
		int height = fontMetrics.getHeight();

		if (mConfiguration.mDetailsView) {
			width = Math.max(width, 16);
		} else {
			height = Math.max(height, 16);
		}

		mIndex.setPreferredSize(new Dimension(width, height));

		if (mConfiguration.mDetailsView) {
			height += 16;
		} else {
			width += 16;
		}
		
		mIndexPanel.setPreferredSize(new Dimension(width, height));
	}

	/**
	 * Only HandleContentReference values can be pinned; every other kind reports false.
	 */
	private boolean isPinned() {
		return mValue instanceof HandleContentReference
				&& ((HandleContentReference) mValue).getHandleObject()
						.isPinned();
	}

	private void updateImage() {
		// Only image content shows this label; for other content it is hidden and keeps whatever
		// icon it had.
		boolean image = mValue.isImage();
		mImage.setVisible(image);

		if (image) {
			Icon icon = getIcon(mValue.getThumbnailURI(), mResultList,
					ScaledIcon.HorizontalAlignment.CENTER,
					ScaledIcon.VerticalAlignment.CENTER,
					mConfiguration.mDetailsView == true ? IMAGE_WIDTH
							: IMAGE_COMPACT_WIDTH,
					mConfiguration.mDetailsView == true ? IMAGE_HEIGHT
							: IMAGE_COMPACT_HEIGHT);
			mImage.setIcon(icon);
		}
	}

	/**
	 * Returns an icon with the specified parameters.
	 * 
	 * @param pURI
	 *            String
	 * @param pComponent
	 *            JComponent
	 * @param pHorizontalAlignment
	 *            HorizontalAlignment
	 * @param pVerticalAlignment
	 *            VerticalAlignment
	 * @param pWidth
	 *            int
	 * @param pHeight
	 *            int
	 * @return Icon
	 */
	private Icon getIcon(String pURI,
			final JComponent pComponent,
			ScaledIcon.HorizontalAlignment pHorizontalAlignment,
			ScaledIcon.VerticalAlignment pVerticalAlignment, int pWidth,
			int pHeight) {
		// A null URI gives a null icon, so the label shows nothing. A malformed URI string makes
		// URI.create throw IllegalArgumentException.
		Icon icon;

		if (pURI != null) {
			icon = mIconManager.getIcon(URI.create(pURI));

			// The manager's loading icon is returned unscaled, and a repaint is scheduled so the
			// row is rendered again once the real icon may be ready.
			if (icon == mIconManager.getLoadingIcon()) {
				if (mRepaintTimer == null) {
					// The timer stops itself after firing once. It repaints the component from the
					// call that created it, and every caller here passes mResultList.
					mRepaintTimer = new Timer(1000, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent pEvent) {
							mRepaintTimer.stop();
							pComponent.repaint();
						}
					});
					mRepaintTimer.start();

				} else {
					// Later loading icons restart the same timer, so a burst of loads gives one
					// repaint a second after the last of them rather than one per icon.
					mRepaintTimer.restart();
				}

			} else {
				// Loaded icons are scaled into the requested box with the given alignment.
				icon = new ScaledIcon(icon, pWidth, pHeight,
						pHorizontalAlignment, pVerticalAlignment);
			}

		} else {
			icon = null;
		}

		return icon;
	}

	private void updateTitle(int pIndex, boolean pSelected,
			boolean pCellHasFocus) {
		// The returned component is ignored because mTitle itself is the child placed in the
		// layout; the call only configures it with the display name and selection state.
		mTitle.getListCellRendererComponent(mResultList,
				mValue.getDisplayName(), pIndex, pSelected, pCellHasFocus);
	}

	private void updateDate() {
		// The list decides which date to show. An unrecognised field name yields a null date,
		// empty text and no tooltip.
		String dateField = mResultList.getDateField();
		Date date = getDate(dateField);
		String dateString = getDateAsString(date, dateField);
		mDate.setText(dateString);
		// The tooltip shows the full Date.toString form only when some date text is displayed.
		mDate.setToolTipText(StringUtils.isNotBlank(dateString) ? date
				.toString() : null);
	}

	/**
	 * Returns "" for a null date. Otherwise it formats the date with the studio display format.
	 * External results that are not ECE content keep that plain text, and in compact view the
	 * plain text is also kept.
	 */
	private String getDateAsString(Date pDate, String pDateField) {
		String dateString = "";

		if (pDate != null) {
			dateString = ContentStudio.getDateDisplayFormat().format(pDate);

			// Return the plain date for results from an external search.
			if (mValue instanceof OpenSearchSyndEntryReference) {
				OpenSearchSyndEntryReference openSearchSyndEntryReference = (OpenSearchSyndEntryReference) mValue;

				if (!openSearchSyndEntryReference.isECEContent()) {
					return dateString;
				}
			}

			// Display the formatted date with a prefix in details mode.
			if (mConfiguration.mDetailsView) {
				// The key is built from the list id and the field, so a list with id "results"
				// showing "publishDate" reads "results.date.publishDate", with the formatted date
				// as its argument.
				dateString = sResourceMap.getString(mResultList.getId()
						+ ".date." + pDateField, new Object[] { dateString });
			}
		}

		return dateString;
	}

	private Date getDate(String pDateField) {
		// Field names match ignoring case, so "PUBLISHDATE" selects the publish date too.
		if ("creationDate".equalsIgnoreCase(pDateField)) {
			return mValue.getCreationDate();

		} else if ("publishDate".equalsIgnoreCase(pDateField)) {
			return mValue.getPublishDate();

		} else if ("lastModifiedDate".equalsIgnoreCase(pDateField)) {
			return mValue.getLastModifiedDate();
		}

		return null;
	}

	private void updateState() {
		String state = mValue.getState();
		State stateModel = getState(state);

		// The state icon and label go on mState, while the state colour computed below is applied
		// to the date label.
		mState.setIcon(stateModel == null ? null : stateModel.getIcon());
		mState.setToolTipText(stateModel == null ? null : stateModel.getLabel());

		Color color = stateModel == null ? null : sStateColors.get(stateModel
				.getName().toLowerCase());

		// Always use state "draft" for external content.
		if (mValue instanceof OpenSearchSyndEntryReference) {
			OpenSearchSyndEntryReference contentReference = (OpenSearchSyndEntryReference) mValue;

			if (!contentReference.isECEContent()) {
				// External results that are not ECE content take the draft colour whatever state
				// they report.
				color = sStateColors.get("draft");
			}
		}

		if (color == null) {
			color = UIManager.getColor("Label.foreground");
		}

		mDate.setForeground(color);
	}

	private State getState(String pStateName) {
		// A null state name returns null even when the value carries a state model of its own.
		if (pStateName == null) {
			return null;
		}

		State state = null;

		// A SearchResultEntryModel's own state takes precedence over the metadata lookup by name.
		if (mValue instanceof SearchResultEntryModel) {
			SearchResultEntryModel reference = (SearchResultEntryModel) mValue;
			state = reference.getContentItemState();
		}

		if (state == null) {
			state = mMetadata.getState(pStateName);
		}

		return state;
	}

	private void updateType() {
		String contentType = mValue.getContentType();
		// A null content type skips the metadata lookup, which leaves the generic icon and no
		// tooltip.
		ContentDescriptor contentDescriptor = contentType == null ? null
				: mMetadata.getContentDescriptor(contentType);
		Icon typeIcon = getTypeIcon(contentDescriptor);

		mType.setIcon(typeIcon);
		mType.setToolTipText(contentDescriptor == null ? null
				: contentDescriptor.getLabel());
	}

	/**
	 * The icon is chosen in order: the entry's own type icon, then the metadata's small icon for
	 * the descriptor, then the generic icon, so the result is never null.
	 */
	private Icon getTypeIcon(ContentDescriptor pContentDescriptor) {
		Icon icon = null;

		if (mValue instanceof SearchResultEntryModel) {
			SearchResultEntryModel reference = (SearchResultEntryModel) mValue;
			icon = reference.getTypeIcon();
		}

		if (icon == null && pContentDescriptor != null) {
			icon = mMetadata.getSmallIconForContentType(pContentDescriptor);
		}

		if (icon == null) {
			icon = GENERIC_TYPE_ICON;
		}

		return icon;
	}

	private void updateImageStrip() {
		CellConstraints cellConstraints = new CellConstraints();

		// The strip and summary are removed and re-added on every row because their placement
		// depends on that row's thumbnail count, and the shared panel still holds the previous
		// row's constraints.
		mRootPanel.remove(mImageStrip);
		mRootPanel.remove(mSummary);

		List<String> thumbnailURIs = mValue.getThumbnailURIs();

		// With zero or one thumbnail there is no strip, and the summary fills column 5 from row 4
		// to row 7. The single-thumbnail case is drawn by updateThumbnail.
		if (thumbnailURIs == null || thumbnailURIs.size() <= 1) {
			mRootPanel.add(mSummary, cellConstraints.xywh(5, 4, 1, 4));

		} else {
			// With two or more thumbnails the strip takes rows 4 and 5, and the summary moves down
			// to row 7, spanning columns 5 and 6.
			mRootPanel.add(mImageStrip, cellConstraints.xywh(5, 4, 1, 2));
			mRootPanel.add(mSummary, cellConstraints.xywh(5, 7, 2, 1));
			List<Icon> stripIcons = getStripIcons(thumbnailURIs);
			mImageStrip.setIcons(stripIcons);
			mImageStrip.setOverLay(mValue.getOverlay());
		}
	}

	/**
	 * Requires a non-empty list; the only caller passes at least two URIs. With four URIs, repeat
	 * is 2 and extra is 2, giving uri1 to uri4 twice followed by uri1 and uri2, ten in all.
	 */
	private List<Icon> getStripIcons(List<String> pURIs) {
		List<String> uris = new ArrayList<>();
		List<Icon> stripIcons = new ArrayList<>();

		int extra = NUMBER_OF_STRIPS % pURIs.size(); // 10 % 3 = 1
		int repeat = NUMBER_OF_STRIPS / pURIs.size(); // 10 : 3 = 3

		for (int i = 0; i < repeat; i++) { // 3 times
			uris.addAll(pURIs); // Add uri1, uri2, uri3 3 times
		}

		for (int j = 0; j < extra; j++) { // Once
			uris.add(pURIs.get(j)); // Add uri1
		}

		// Each strip icon goes through getIcon, so some cells may still show the loading icon and
		// schedule a repaint.
		for (String uri : uris) { // 10 URIs in here
			Icon stripIcon = getIcon(uri, mResultList,
					ScaledIcon.HorizontalAlignment.CENTER,
					ScaledIcon.VerticalAlignment.CENTER, STRIP_WIDTH,
					STRIP_HEIGHT);
			stripIcons.add(stripIcon);
		}

		return stripIcons;
	}

	/**
	 * Update the summary text for the list.
	 * 
	 * @param pIndex
	 *            int
	 * @param pSelected
	 *            boolean
	 * @param pCellHasFocus
	 *            boolean
	 */
	private void updateSummary(int pIndex, boolean pSelected,
			boolean pCellHasFocus) {
		String summary = mValue.getSummary();
		mSummary.getListCellRendererComponent(mResultList, summary, pIndex,
				pSelected, pCellHasFocus);
	}

	private void updateThumbnail() {
		// Image content shows its picture in mImage instead, and several thumbnails go to the
		// strip, so this label shows only a single thumbnail of non-image content.
		boolean image = mValue.isImage();

		List<String> thumbnailURIs = mValue.getThumbnailURIs();
		boolean visible = !image && thumbnailURIs != null
				&& thumbnailURIs.size() == 1;

		mThumbnail.setVisible(visible);

		if (visible) {
			Icon icon = getIcon(thumbnailURIs.get(0), mResultList,
					ScaledIcon.HorizontalAlignment.RIGHT,
					ScaledIcon.VerticalAlignment.TOP, THUMBNAIL_WIDTH,
					THUMBNAIL_HEIGHT);
			mThumbnail.setIcon(icon);
		}
	}

	/**
	 * Update the author.
	 */
	private void updateAuthorSection() {
		// For DefaultSearchResultEntryModel values, the formatted byline replaces the plain one.
		String byline = mValue.getByline();

		if (mValue instanceof DefaultSearchResultEntryModel) {
			byline = ((DefaultSearchResultEntryModel) mValue)
					.getFormattedByLine();
		}

		// Fall back to an HTML non-breaking space for a blank byline.
		if (StringUtils.isBlank(byline)) {
			byline = EMPTY_STRING;
		}

		mAuthorSection.setText(byline);
		mAuthorSection.setToolTipText(byline);
	}

	/**
	 * Update the last modified section.
	 * 
	 * @param pIndex
	 *            int
	 */
	private void updateLastModified(int pIndex) {
		String lastEditedBy = mValue.getLastEditedBy();
		Date lastModifiedDate = mValue.getLastModifiedDate();

		// Text appears only when both the editor and the date are known; otherwise the label is
		// emptied so no earlier row's text remains.
		if (!StringUtils.isBlank(lastEditedBy) && lastModifiedDate != null) {
			String dateString = ContentStudio.getDateDisplayFormat().format(
					lastModifiedDate);
			String text = sResourceMap.getString(
					"com.drasatia.studio.core.search.DetailsCellRenderer.lastModifiedTemplate",
					new Object[] { lastEditedBy, dateString });
			mLastModified.setText(text);
			mLastModified.setToolTipText(text);

		} else {
			mLastModified.setText("");
			mLastModified.setToolTipText(null);
		}

		// Hide 'last edited by' if there's not enough space.
		if (mMetaDataPanel != null) {
			// The last-modified text is shown only if the author and last-modified widths together
			// fit the space left in the cell. When the list cannot report bounds, the available
			// width is 0, which hides it unless both widths are 0.
			int availableWidth = getAvailableWidth(pIndex);
			int authorWidth = mAuthorSection.getPreferredSize().width;
			int lastModifiedWidth = mLastModified.getPreferredSize().width;
			boolean visible = availableWidth >= authorWidth + lastModifiedWidth;
			mLastModified.setVisible(visible);
		}
	}

	/**
	 * Returns the width of the cell at the given index minus the drag handle,
	 * the index panel, the image and the spacing, or 0 if the cell has no
	 * bounds.
	 * 
	 * @param pIndex
	 *            int
	 * @return int
	 */
	private int getAvailableWidth(int pIndex) {
		// For example, a 600-pixel cell with a 10-pixel handle, a 20-pixel index panel, a visible
		// 100-pixel image and 2 pixels per dialog unit leaves 600 - 10 - 2 - 20 - 100 - 4 = 464.
		Rectangle cellBounds = mResultList.getCellBounds(pIndex, pIndex);

		if (cellBounds == null) {
			return 0;
		}

		int availableWidth = cellBounds.width;

		availableWidth -= mDragHandle.getPreferredSize().width;
		availableWidth -= Sizes.dialogUnitXAsPixel(1, mRootPanel);

		if (mIndexPanel != null) {
			availableWidth -= mIndexPanel.getPreferredSize().width;
		}
		if (mImage.isVisible()) {
			availableWidth -= mImage.getPreferredSize().width;
		}

		availableWidth -= Sizes.dialogUnitXAsPixel(2, mRootPanel);

		return availableWidth;
	}

	/**
	 * Shows and hides components to fill the minimum amount of information.
	 */
	private void showHideComponents() {
		// All components are first made visible again, because the shared renderer may have hidden
		// them while drawing an earlier row.
		Collection<JComponent> components = getLowPriorityComponents();

		for (JComponent component : components) {
			component.setVisible(true);
		}

		Insets insets = mResultList.getInsets();
		int availableWidth = mResultList.getWidth()
				- (insets.left + insets.right);

		if (availableWidth <= 0) {// Result list has no size yet.
			return;
		}

		// Hide low priority components to be able to show more information in
		// less space.
		for (JComponent component : components) {
			if (mRootPanel.getPreferredSize().width <= availableWidth) {
				break;
			}

			component.setVisible(false);
		}
	}

	/**
	 * Returns a collection of components in the sorted from hidden first to
	 * hidden last.
	 * 
	 * @return Collection<JComponent>
	 */
	private Collection<JComponent> getLowPriorityComponents() {
		// The list order is the hiding order used by showHideComponents; the title, state and type
		// are never hidden.
		return Arrays.asList(mAuthorSection, mDate);
	}

	/**
	 * Finds the child component at {@code event.getPoint()} and returns the
	 * child component's tool tip text if there is any.
	 * 
	 * @param event
	 *            MouseEvent
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		String toolTip = null;
		Point point = event.getPoint();
		// The children are not in the live hierarchy, so the deepest child under the mouse point
		// is found by hand and its own tooltip is used. A child with no tooltip yields null.
		Component component = SwingUtilities.getDeepestComponentAt(mRootPanel,
				point.x, point.y);

		if (component instanceof JComponent) {
			JComponent jComponent = (JComponent) component;
			// Tooltips are limited to 600 by SwingHelper before being returned.
			toolTip = SwingHelper.limitToolTipText(
					jComponent.getToolTipText(), 600);
		}

		return toolTip;
	}

	/**
	 * Immutable set of the three mode flags; the renderer reads them directly, and they decide at
	 * construction time which components exist.
	 */
	public static final class Configuration {

		private final boolean mIndexVisible;
		private final boolean mLastModifiedVisible;
		private final boolean mDetailsView;

		public Configuration(boolean pIndexVisible,
				boolean pLastModifiedVisible, boolean pDetailsView) {
			mIndexVisible = pIndexVisible;
			mLastModifiedVisible = pLastModifiedVisible;
			mDetailsView = pDetailsView;
		}

	}

	/**
	 * One instance serves every row and acts on the value last rendered. It forwards the toggle to
	 * the list's action registered under PIN_ACTION, passing that value as the event parameter.
	 */
	private class PinAction extends ToggleAction {

		public PinAction() {
			super(PIN_ACTION);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent pEvent) {
			// Before any row has been rendered there is no list or value, so the toggle does
			// nothing.
			if (mResultList == null || mValue == null) {
				return;
			}

			Action action = mResultList.getActionMap().get(PIN_ACTION);

			// A list that registers no pin action simply ignores the toggle.
			if (action != null) {
				action.actionPerformed(new ActionEventWithParameter<>(pEvent,
						mValue));
			}
		}

	}

}
