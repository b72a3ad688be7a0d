/*
 * Shows which inbox of a section the edited content is filed in: a label with the inbox title and
 * an arrow button that opens a popup of radio buttons, one for each inbox of the section plus a
 * "none" choice. setValueToUI rebuilds the button models from the section content's inbox links
 * and the content usage binding's URI list, and setComponentState then rebuilds the radio buttons,
 * label and icons from those models. Both steps rerun on binding events, on the binding's "value"
 * changes and on section content changes, while the selected property only swaps icons and
 * colours. initComponents must run before initListeners and initState, since both use the
 * components it creates.
 */
package com.drasatia.studio.core.editors.section;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.StringUtils;

/**
 * Selected Inbox UI representation.
 * <p>
 * 
 */
class SectionInboxUI extends AbstractSectionInboxListPanel implements UIInitSequence, Disposable
{
	/**
	 * A icon for the Inbox section bar.
	 * <p>
	 * TODO: Give a proper name for this icon.
	 */
	private final static Icon INBOXES_ICON = RESOURCE_MAP.getIcon(
			"com.drasatia.studio.core.editors.section.SectionInboxPanel.inboxes.icon");

	/**
	 * A icon for the Inbox section bar when the section bar is selected in the outline.
	 * <p>
	 * TODO: Give a proper name for this icon.
	 */
	private final static Icon INBOXES_SELECTED_ICON = RESOURCE_MAP.getIcon(
			"com.drasatia.studio.core.editors.section.SectionInboxPanel.inboxes.selected.icon");

	/**
	 * A foreground color for inbox label item.
	 */
	private static Color LABEL_FOREGROUND = new Color(97, 125, 153);

	/**
	 * A selected foreground color for inbox label item.
	 */
	private static Color LABEL_SELECTED_FOREGROUND = Color.white;

	/**
	 * Text for the radio button whose model has a null link, i.e. the "none" choice.
	 */
	private static String LINK_TITLE = AbstractSectionInboxListPanel.getString(
			"com.drasatia.studio.core.section.inboxes.none");
	
	/**
	 * Used in place of an inbox link's title when that title is empty or blank.
	 */
	private static String DEFAULT_TITLE = AbstractSectionInboxListPanel.getString(
			"com.drasatia.studio.core.section.inboxes.default");
	
	private JLabel mInboxLabel;

	private ButtonGroup mInboxButtonGroup;

	private JPanel mRootPanel;

	private JPopupMenu mPopUpMenu;

	private JButton mPopUpMenuButton;

	/**
	 * Holds the edit made when a radio button is deselected, until the matching select event
	 * combines it with its own edit.
	 */
	private UndoableEdit mLastEdit;

	private PropertyChangeListener mBindingValueListener;

	private BindingListener<Object> mBindingListener;

	private String mInboxTitle;
	private PropertyChangeListener mSelectedListener;
	private MouseAdapter mMouseListener;

	/**
	 * Creates a new SectionInboxUI.
	 * 
	 * @param pSectionBinding a binding.
	 * @param pContentUsageBinding a binding.
	 * @param pSectionContent a content object.
	 * @param pUndoManager an UndoManager.
	 */
	SectionInboxUI(AbstractPropertyBinding pSectionBinding,
			AbstractPropertyBinding pContentUsageBinding,
			Content pSectionContent,
			DefaultUndoManager pUndoManager)
	{
		super(pSectionBinding, pUndoManager, pContentUsageBinding, pSectionContent);

		SwingHelper.initialize(this);
	}

	/**
	 * Creates the popup menu.
	 */
	private void populatePopupMenu()
	{
		mPopUpMenu = new JPopupMenu();
	}

	/**
	 * Rebuilds the popup menu buttons and updates the label and icons.
	 */
	private void setComponentState()
	{
		// Set by setBindingValueIfNecessary while it writes the binding, so a change made from a
		// radio button does not rebuild the popup during that button's own item event.
		if (mIgnoreValueChangeEvent)
		{
			return;
		}

		mInboxLabel.setText(mInboxTitle);
		// A fresh group for each rebuild keeps radio buttons from an earlier rebuild out of the
		// exclusive selection.
		mInboxButtonGroup = new ButtonGroup();

		mPopUpMenu.removeAll();

		// Must precede syncSectionBarLabel, which reads the selection of the group filled here.
		initializeButtons();

		syncSectionBarLabel();

		updateIcon();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initModels()
	{
		// NOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initCommands()
	{
		// NOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initComponents()
	{
		mInboxLabel = new JLabel();
		mInboxLabel.setIcon(INBOXES_ICON);

		mPopUpMenuButton = new JButton();
		mPopUpMenuButton.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 2));
		mPopUpMenuButton.setOpaque(false);
		mPopUpMenuButton.setFocusable(false);
		mPopUpMenuButton.setContentAreaFilled(false);
		mPopUpMenuButton.setIcon(ARROW_ICON);
		mPopUpMenuButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		mRootPanel = new JPanel();
		mRootPanel.setOpaque(false);

		populatePopupMenu();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initListeners()
	{
		mBindingListener = new BindingListener<Object>()
		{
			@Override
			public void bindingUpdated(BindingEvent<Object> pEvent)
			{
				setValueToUI();
				setComponentState();
			}
		};

		mBindingValueListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				setValueToUI();
				setComponentState();
			}
		};
		
		// Both a binding event and a "value" change lead to the same refresh of models and
		// components.
		mContentUsageBinding.addBindingListener(mBindingListener);
		mContentUsageBinding.addPropertyChangeListener(
				"value", mBindingValueListener);

		mMouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				maybeShowPopup(	e);
			}
		};
		mPopUpMenuButton.addMouseListener(mMouseListener);
	
		mSelectedListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvt) {
				updateIcon();
			}
		};
		// A new section content changes the list of inboxes, so it triggers the same refresh as a
		// usage change.
		addPropertyChangeListener(SECTION_CONTENT, mBindingValueListener);
		addPropertyChangeListener(SELECTED, mSelectedListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initLayout()
	{
		mRootPanel.setLayout(new BorderLayout());
		mRootPanel.add(mInboxLabel, BorderLayout.CENTER);
		mRootPanel.add(mPopUpMenuButton, BorderLayout.EAST);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initState()
	{
		setValueToUI();
		setComponentState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getRootComponent()
	{
		return mRootPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		// Detaches every listener added in initListeners, so the binding and this object no longer
		// reach this UI.
		mButtonModels.clear();

		removePropertyChangeListener(SECTION_CONTENT, mBindingValueListener);
		removePropertyChangeListener(SELECTED, mSelectedListener);

		mPopUpMenuButton.removeMouseListener(mMouseListener);
		
		mContentUsageBinding.removeBindingListener(mBindingListener);
		mContentUsageBinding.removePropertyChangeListener(
				"value", mBindingValueListener);
	}

	/**
	 * Sets the content usage value into the button models.
	 */
	private void setValueToUI()
	{
		List<URI> contentUsage = null;

		// While the binding is unbound, contentUsage stays null, and only the "none" model is
		// built, shown as selected.
		if (mContentUsageBinding.getState() != BindingState.UNBOUND)
		{
			contentUsage = (List<URI>) mContentUsageBinding.getDomainValue();
		}

		boolean inboxSelected = false;

		if (mSectionContent != null)
		{
			List<Link> sectionInboxes = (List<Link>) mSectionContent
			.getProperty(ContentDescriptorArchetypes.INBOXES);

			mButtonModels.clear();

			if (sectionInboxes != null && contentUsage != null)
			{
				for (Link sectionInbox : sectionInboxes)
				{
					// For inboxes A, B, C and usage [B, C], the models are A off, B on, C on, the
					// title comes from B, and "none" is off.
					final boolean selected = contentUsage.contains(sectionInbox.getHref());

					if (selected && !inboxSelected)
					{
						inboxSelected = true;
						mInboxTitle = StringUtils.isEmpty(sectionInbox.getTitle()) ?
								DEFAULT_TITLE : sectionInbox.getTitle();
					}
					final LinkButtonModel linkButtonModel = new LinkButtonModel(sectionInbox);
					linkButtonModel.setSelected(selected);
					mButtonModels.add(linkButtonModel);
				}

			}

		}
		// the "none" choice, selected when no inbox is used
		final LinkButtonModel noneInboxButtonModel = new LinkButtonModel(null);
		// The "none" model is selected exactly when no section inbox is in the usage list.
		noneInboxButtonModel.setSelected(!inboxSelected);

		mButtonModels.add(noneInboxButtonModel);
	}

	private void updateIcon() {
		final boolean selected = isSelected();
		
		mPopUpMenuButton.setIcon(selected ?
				ARROW_SELECTED_ICON : ARROW_ICON);
		mInboxLabel.setIcon(selected ?
				INBOXES_SELECTED_ICON : INBOXES_ICON);
		mInboxLabel.setForeground(selected ?
				LABEL_SELECTED_FOREGROUND : LABEL_FOREGROUND);
	}
	
	/**
	 * Adds a radio button to the popup menu for each button model.
	 */
	private void initializeButtons()
	{
		for (final LinkButtonModel inboxButtonModel : mButtonModels)
		{
			final JRadioButton radioButton = new JRadioButton();
			radioButton.setModel(inboxButtonModel);
			// ButtonGroup keeps only the first selected model it receives and clears later
			// selected ones; their item listener is not attached yet, so no edit follows.
			mInboxButtonGroup.add(radioButton);

			radioButton.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent pEvent)
				{
					UndoableEdit currentEdit = null;

					if (inboxButtonModel.getLink() != null)
					{
						// A selected button adds its link's URI to the usage list and a deselected
						// one removes it; the edit recorded there is taken back so it can be
						// combined below.
						if (setBindingValueIfNecessary(inboxButtonModel, inboxButtonModel.isSelected()))
						{
							currentEdit = mUndoManager.getAndRemoveLastEdit();

							syncSectionBarLabel();
						}
					}

					// the deselect edit is kept until the matching select
					// arrives so both are undone as one edit
					if (inboxButtonModel.isSelected())
					{
						// Switching from inbox A to B first deselects A, storing its removal edit
						// in mLastEdit, then selects B, so both land in one CompoundEdit.
						// Switching to "none" gives no currentEdit, so only A's removal is added.
						if (mLastEdit != null && currentEdit != null)
						{
							final CompoundEdit compoundEdit = new CompoundEdit();

							compoundEdit.addEdit(mLastEdit);
							compoundEdit.addEdit(currentEdit);
							compoundEdit.end();

							mUndoManager.addEdit(compoundEdit);
						}
						else if (mLastEdit != null)
						{
							mUndoManager.addEdit(mLastEdit);
						}
						else if (currentEdit != null)
						{
							mUndoManager.addEdit(currentEdit);
						}

						mLastEdit = null;
					}
					else
					{
						// A deselect that changed nothing stores null here, which the next select
						// then ignores.
						mLastEdit = currentEdit;
					}
				}
			});

			final Link link = inboxButtonModel.getLink();
			String linkText;

			if (link == null)
			{
				linkText = LINK_TITLE;
			}
			else
			{
				// Unlike syncSectionBarLabel, which tests only for empty, a whitespace-only title
				// also falls back to the default text here.
				linkText = StringUtils.isBlank(link.getTitle()) ? DEFAULT_TITLE : link.getTitle();
			}

			radioButton.setText(linkText);

			mPopUpMenu.add(radioButton);
		}
	}

	/**
	 * Updates the label text of selected usage.
	 */
	private void syncSectionBarLabel()
	{
		// The group only ever holds LinkButtonModel instances created in setValueToUI, and the
		// "none" model gives it a selection when no inbox is used.
		final LinkButtonModel selectedInboxButtonModel =
			(LinkButtonModel) mInboxButtonGroup.getSelection();

		final Link inboxLink = selectedInboxButtonModel.getLink();

		String inboxTitle;

		if (inboxLink != null)
		{
			inboxTitle = StringUtils.isEmpty(inboxLink.getTitle()) ?
					DEFAULT_TITLE : inboxLink.getTitle();
		}
		else
		{
			// With the "none" choice selected, the label shows no text, only the icon.
			inboxTitle = "";
		}

		mInboxLabel.setText(inboxTitle);
		mInboxLabel.setForeground(isSelected() ?
				LABEL_SELECTED_FOREGROUND : LABEL_FOREGROUND);
	}

	/**
	 * Shows the popup if the conditions are right.
	 */
	private void maybeShowPopup(MouseEvent pEvent)
	{
		// A read-only section binding keeps the popup from opening, so the usage cannot be changed
		// from here.
		if (SwingHelper.isLeftSingleClick(pEvent) && !mSectionBinding.isReadOnly())
		{
			// A second click on the arrow closes an open popup instead of showing it again.
			if (!mPopUpMenu.isVisible())
			{
				mPopUpMenu.pack();
				// The popup opens 5 pixels above the bottom edge of the panel, so it slightly
				// overlaps it.
				mPopUpMenu.show(mRootPanel, 0, mRootPanel.getHeight() - 5);
			}
			else
			{
				mPopUpMenu.setVisible(false);
			}
		}
	}
}
