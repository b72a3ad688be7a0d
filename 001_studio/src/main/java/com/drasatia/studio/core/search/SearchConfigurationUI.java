/*
 * Builds a Swing search form and converts between it and a Query. The form has a free-text field,
 * a date field with a popup help panel, a folding advanced area (states list, single-selection
 * section tree, "all dates" check box) and a row of content-type link buttons. The init methods
 * depend on each other's fields: components are created before listeners are attached,
 * mLinkListener exists before initState builds the links, and the link map exists before setQuery
 * runs. setQuery fills the form with event firing switched off. getQuery reads the form back into
 * a new query. User edits call fireActionEvent, which notifies every ActionListener registered
 * with addActionListener.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.ContentGroupTerm;
import com.drasatia.client.search.DateTerm;
import com.drasatia.client.search.DefaultQuery;
import com.drasatia.client.search.FullTextTerm;
import com.drasatia.client.search.IDTerm;
import com.drasatia.client.search.OrderByTerm;
import com.drasatia.client.search.SearchInAllDatesTerm;
import com.drasatia.client.search.SectionTerm;
import com.drasatia.client.search.StatesTerm;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentGroup;
import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.section.SectionNode;
import com.drasatia.studio.core.section.SectionTreeUI;
import com.drasatia.studio.search.State;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.FoldingPanel;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextWithMnemonic;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.layout.WrappingFlowLayout;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.jdesktop.application.ResourceMap;

/**
 * The six init methods each fill only the fields their step owns, and later steps read what
 * earlier ones created, so the order they run in is a precondition rather than a convention.
 */
public class SearchConfigurationUI implements UIInitSequence {

    private JPanel mRootPanel;
    private JTextField mFindTextField;
    private JTextField mDateTextField;
    private JPanel mDateHelpPanel;
    private JButton mDateHelpButton;
    private JPopupMenu mDateHelpPanelPopup;
    private DateHelpSelectionListener mDateHelpSelectionListener;
    private DateHelpPopupMenuListener mDateHelpPopupMenuListener;
    private JList<State> mStatesList;

    private Action mShowDateHelpPanelAction;
    private SectionTreeUI mSectionsTree;
    private JCheckBox mSearchInAllDatesBox;
    private JPanel mAdvancedSearchHeaderPanel;
    private JPanel mAdvancedOptionsPanel;
    private FoldingPanel mAdvancedSearchPanel;
    private JLabel mAdvancedSummary;
    private JPanel mContentTypesPanel;
    /**
     * Null stands for the "all types" link, which mContentGroupLinks stores under the null key;
     * getQuery adds a ContentGroupTerm only when this is non-null.
     */
    private ContentGroup mSelectedContentType = null;
    /**
     * Maps each merged group, built once per group name, to its link button, plus null to the "all
     * types" button; it is replaced wholesale on every rebuild of the content types panel.
     */
    private Map<ContentGroup, JToggleButton> mContentGroupLinks;
    /**
     * Publication titles gathered from every content group sharing the merged group's name;
     * getQuery passes the list into the ContentGroupTerm alongside the group.
     */
    private Map<ContentGroup, List<String>> mContentGroupPublications;
    private ItemListener mLinkListener;
    private EventListenerList mListeners;
    /**
     * Cleared by setQuery while it writes fields programmatically, so the many field changes it
     * makes do not each notify listeners; fireActionEvent does nothing while this is false.
     */
    private boolean mFireEvents;

    /**
     * Never null: the constructor substitutes getDefaultQuery, and initState applies it once the
     * content type links exist.
     */
    private final Query mInitialQuery;

    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * Renders each State with its own label, icon and a tooltip instead of the list's default text
     * for the value.
     */
    private static class StateCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(final JList pList,
            final Object pValue, final int pIndex, final boolean pIsSelected,
            final boolean pCellHasFocus) {
            // Passing null lets the default renderer apply selection colours, focus border and
            // font without drawing the State's own string form, which is replaced just below.
            super.getListCellRendererComponent(pList, null, pIndex,
                pIsSelected, pCellHasFocus);

            State state = (State) pValue;
            setText(state.getLabel());
            setIcon(state.getIcon());
            // With a label "Draft" and description "not final" the tooltip reads "Draft (not
            // final)"; a null description leaves just the label.
            setToolTipText(state.getDescription() != null ? state.getLabel()
                + " (" + state.getDescription() + ")" : state.getLabel());

            return this;
        }
    }


    /**
     * Toggles the date help popup beside the help button, using the popup listener's timestamp to
     * swallow clicks that arrive right after a visibility change.
     */
    private class ShowDateHelpPanelAction extends AbstractAction {

        private static final int CLICK_THRESHOLD_IN_MILLIS = 500;

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // ignore action if the help panel was just closed
            if ((System.currentTimeMillis()
                - mDateHelpPopupMenuListener.getLastVisibleEvent()) < CLICK_THRESHOLD_IN_MILLIS) {
                return;
            }

            if (mDateHelpPanelPopup.isVisible()) {
                mDateHelpPanelPopup.setVisible(false);
            }
            else {
                // The x offset equals the button's width, so the popup's left edge sits at the
                // button's right edge, level with its top.
                mDateHelpPanelPopup.show(mDateHelpButton,
                    (int) mDateHelpButton.getSize().getWidth(), 0);
                mDateTextField.requestFocus(); // ensure focus is on the date
                // field when the popup shows
            }
        }
    }


    /**
     * Records the time of each show, hide or cancel of the date help popup for
     * ShowDateHelpPanelAction's click threshold; the field starts at construction time, so the
     * same threshold also applies right after creation.
     */
    private class DateHelpPopupMenuListener implements PopupMenuListener {

        private long mLastVisibleEvent = System.currentTimeMillis();

        @Override
        public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
            mLastVisibleEvent = System.currentTimeMillis();
        }

        @Override
        public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            mLastVisibleEvent = System.currentTimeMillis();
        }

        @Override
        public void popupMenuCanceled(final PopupMenuEvent e) {
            mLastVisibleEvent = System.currentTimeMillis();
        }

        public long getLastVisibleEvent() {
            return mLastVisibleEvent;
        }
    }


    /**
     * Receives a chosen date from the help panel, writes it into the date field, closes the popup
     * and fires an event so listeners see the new date at once.
     */
    private class DateHelpSelectionListener implements
        DateHelpPanel.DateHelpSelectionListener {

        @Override
        public void dateSelected(final String pDateValue,
            final String pDescription) {
            mDateTextField.setText(pDateValue);
            mDateHelpPanelPopup.setVisible(false);
            fireActionEvent();
        }
    }


    /**
     * Delegates with null, which the other constructor replaces by getDefaultQuery.
     */
    public SearchConfigurationUI() {
        this(null);
    }


    /**
     * mInitialQuery must be assigned before SwingHelper.initialize because initState reads it;
     * being final, it can only be set here.
     */
    public SearchConfigurationUI(final Query pQuery) {
        mFireEvents = true;
        mInitialQuery = pQuery == null ? getDefaultQuery() : pQuery;
        SwingHelper.initialize(this);
    }


    @Override
    public void initModels() {
        // Created in the first init step because addActionListener, removeActionListener and
        // fireActionEvent all dereference it without a null check.
        mListeners = new EventListenerList();
    }


    @Override
    public void initCommands() {
        mShowDateHelpPanelAction = new ShowDateHelpPanelAction();
    }


    private boolean isMac() {
        return Platform.Mac.equals(Platform.get());
    }


    /**
     * Only creates and configures components; listeners are attached in initListeners and
     * placement happens in initLayout.
     */
    @Override
    public void initComponents() {
        mRootPanel = new JPanel();

        ComponentFactory componentFactory = ComponentFactory.getInstance();
        ContentStudio studio = ContentStudio.getInstance();
        ResourceMap resourceMap = studio.getContext().getResourceMap();

        mFindTextField = componentFactory.createSearchTextField("",
            new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    fireActionEvent();
                }
            });

        // The find field sits in a growing column of the root layout, so five columns only sets
        // its default width; the date field keeps this narrow width in its fixed column.
        mFindTextField.setColumns(5);
        mDateTextField = componentFactory.createTextField(null);
        mDateTextField.setColumns(5);

        Icon helpIcon = resourceMap.getIcon("com.drasatia.studio.core."
            + "search.SearchConfigurationUI.dateHelpButton.icon");
        mDateHelpButton = createDateHelpPanelButton(mShowDateHelpPanelAction,
            helpIcon);
        mDateHelpSelectionListener = new DateHelpSelectionListener();
        mDateHelpPanel = new DateHelpPanel(resourceMap,
            mDateHelpSelectionListener);

        // The popup's only child is the date help panel; ShowDateHelpPanelAction shows and hides
        // it, and the escape binding and focus listener close it.
        mDateHelpPanelPopup = new JPopupMenu();
        // add the date help panel to the popup menu
        mDateHelpPanelPopup.add(mDateHelpPanel);

        mStatesList = new JList<>();
        mStatesList.setName("com.drasatia.studio.core."
            + "search.SearchConfigurationUI.statesList");
        mAdvancedSearchHeaderPanel = new JPanel();
        mAdvancedOptionsPanel = new JPanel();
        mAdvancedSummary = new JLabel();
        mAdvancedSummary.setCursor(Cursor
            .getPredefinedCursor(Cursor.HAND_CURSOR));
        mAdvancedSearchPanel = new FoldingPanel(mAdvancedOptionsPanel,
            FoldingPanel.Direction.Down);
        // The advanced options start folded; the summary label and the toggle button built in
        // initLayout are the ways to unfold them.
        mAdvancedSearchPanel.setFolded(true, false);

        // Single selection matches getQuery, which reads just the last selected path component
        // into one SectionTerm.
        mSectionsTree = new SectionTreeUI(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mSearchInAllDatesBox = componentFactory.createCheckBox(resourceMap.getString("com.drasatia.studio.core."
            + "search.SearchConfigurationUI.searchAllDateBox.text"));
    }


    /**
     * The button is not focusable, so clicking it leaves focus in the date field; otherwise the
     * permanent focus loss would trigger the focusLost handler and close the popup the click is
     * opening.
     */
    private JButton createDateHelpPanelButton(
        final Action pIconAction, final Icon pIcon) {
        JButton iconButton = new JButton(pIconAction);
        iconButton.setIcon(pIcon);
        iconButton.setCursor(Cursor.getDefaultCursor());
        iconButton.setFocusable(false);
        iconButton.setOpaque(true);
        iconButton.setBackground(Color.LIGHT_GRAY);
        iconButton.setBorderPainted(false);
        iconButton.setContentAreaFilled(false);
        iconButton.setBorder(BorderFactory.createEmptyBorder());
        iconButton.setHorizontalAlignment(SwingConstants.LEFT);

        return iconButton;
    }


    private void applyHelpPanelToTextField(JTextField pTextField,
        Action pIconAction, Icon pIcon) {
        SwingHelper.fixComponentOrientation(pTextField);

        // put in the icon button
        final JButton iconButton = new JButton(pIconAction);
        // fiddle with the body of the button to make sure it looks ok
        iconButton.setIcon(pIcon);
        iconButton.setCursor(Cursor.getDefaultCursor());
        iconButton.setFocusable(false);
        iconButton.setOpaque(true);
        iconButton.setBackground(Color.LIGHT_GRAY);
        iconButton.setBorderPainted(false);
        iconButton.setContentAreaFilled(false);
        iconButton.setBorder(BorderFactory.createEmptyBorder());
        iconButton.setHorizontalAlignment(SwingConstants.LEFT);
        pTextField.add(iconButton);

        // make sure there's enough space in the text field for the button
        Insets margin = (Insets) pTextField.getMargin().clone();
        margin.right += iconButton.getPreferredSize().width;
        pTextField.setMargin(margin);

        // hook up a listener so that the button is silently adjusted to
        // be placed next to the end of the text when the user resizes
        // the field
        pTextField.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent pEvent) {
                JTextField textField = (JTextField) pEvent.getComponent();
                Dimension size = textField.getSize();
                Insets margin = (Insets) textField.getInsets().clone();
                int w = iconButton.getPreferredSize().width;
                margin.right -= w;
                iconButton.setBounds(new Rectangle(size.width - w
                    - margin.right, 0, w + margin.right, size.height));
            }
        });
    }


    @Override
    public void initListeners() {
        SwingHelper.installAutoSelectionListener(mFindTextField);
        SwingHelper.installAutoSelectionListener(mDateTextField);
        SwingHelper.installEscapeResetsValueListener(mDateTextField);

        // ensure that the popup close when pressing ESC
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
            0);

        // Fetch the default action.
        final ActionListener defaultEscapeActionListener = mDateTextField
            .getActionForKeyStroke(escapeKeyStroke);

        // Create a composite action that performs the default action
        // and then hides the "help" popup.
        Action compositeActionOnEscape = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                defaultEscapeActionListener.actionPerformed(e);
                closeDateHelpPanelPopupIfVisible();
            }
        };

        // Install the composite action.
        SwingHelper.bindAction(compositeActionOnEscape, mDateTextField,
            escapeKeyStroke);

        // Install this listener so that when we move the focus (by
        // tabbing for instance) we ensure the popup is closed.
        mDateTextField.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent pEvent) {
                // Only permanent focus loss, such as tabbing away, closes the popup; temporary
                // losses, for example when another window briefly takes focus, leave it open.
                if (!pEvent.isTemporary()) {
                    closeDateHelpPanelPopupIfVisible();
                }
            }
        });

        // ShowDateHelpPanelAction reads this listener's timestamp, so the help button's action
        // must not run before this step has created and registered it.
        mDateHelpPopupMenuListener = new DateHelpPopupMenuListener();
        mDateHelpPanelPopup.addPopupMenuListener(mDateHelpPopupMenuListener);

        // rebuild the content type links when the content groups change
        Metadata metadata = ContentStudio.getInstance().getMetadata();
        // The metadata may fire this change from any thread; invokeLater moves the rebuild of the
        // link buttons onto the event dispatch thread.
        metadata.addPropertyChangeListener("contentGroups",
            new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent pEvent) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            initializeContentTypesPanel();
                        }
                    });
                }
            });

        // The states model is filled once here from the metadata's state list and is not refreshed
        // afterwards; handleTerm matches StatesTerm names against this model.
        List<State> states = metadata.getAllStates();
        mStatesList.setModel(new ArrayListListModel<State>(states));

        mFindTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent pEvent) {
                fireActionEvent();
            }
        });

        mSearchInAllDatesBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent pEvent) {
                fireActionEvent();
            }
        });

        mStatesList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(final ListSelectionEvent pEvent) {
                // Skipping adjusting events gives one notification per finished selection gesture
                // rather than one per intermediate change during a drag.
                if (!pEvent.getValueIsAdjusting()) {
                    fireActionEvent();
                }
            }
        });

        JTree sectionTree = mSectionsTree.getRootComponent();
        sectionTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(final TreeSelectionEvent pEvent) {
                fireActionEvent();
            }
        });

        mDateTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent pEvent) {
                fireActionEvent();
            }
        });

        new AdvancedSearchOptionsLabelUpdater(this);

        mAdvancedSummary.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent pEvent) {
                // Only a left press unfolds the options; the label never folds them back, which is
                // left to the toggle button.
                if (SwingUtilities.isLeftMouseButton(pEvent)) {
                    mAdvancedSearchPanel.setFolded(false);
                }
            }
        });

        // Shared by every link button; it reacts only to SELECTED events, so the DESELECTED event
        // the ButtonGroup sends to the previous link is ignored. The source button is matched by
        // identity against the map values. The "all types" button maps to null, which clears the
        // selection. It must exist before initState builds the links, since each link registers
        // it.
        mLinkListener = new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent pEvent) {
                if (pEvent.getStateChange() == ItemEvent.SELECTED) {

                    for (Map.Entry<ContentGroup, JToggleButton> entry : mContentGroupLinks
                        .entrySet()) {
                        if (entry.getValue() == pEvent.getSource()) {
                            mSelectedContentType = entry.getKey();
                            fireActionEvent();
                            break;
                        }
                    }
                }
            }
        };
    }


    /**
     * Null listeners are rejected with an IllegalArgumentException from Validate; the listener is
     * stored in the EventListenerList under the ActionListener class.
     */
    public void addActionListener(final ActionListener pActionListener) {
        Validate.notNull(pActionListener,
            "ActionListener may not be null");
        mListeners.add(ActionListener.class, pActionListener);
    }


    public void removeActionListener(final ActionListener pActionListener) {
        Validate.notNull(pActionListener,
            "ActionListener may not be null");
        mListeners.remove(ActionListener.class, pActionListener);
    }


    /**
     * Listeners run synchronously on the caller's thread, in the order getListeners returns them;
     * the event's source is this UI object, with id 0 and a null command.
     */
    protected void fireActionEvent() {
        if (mFireEvents) {
            ActionEvent event = new ActionEvent(this, 0, null);

            for (ActionListener listener : mListeners
                .getListeners(ActionListener.class)) {
                listener.actionPerformed(event);
            }
        }
    }


    @Override
    public void initLayout() {

        // These client properties are read by the Aqua and Quaqua look-and-feels to draw a
        // search-style field; other look-and-feels ignore them.
        mFindTextField.putClientProperty("JTextField.variant", "search");
        mFindTextField.putClientProperty("Quaqua.TextField.style", "search");

        ContentStudio studio = ContentStudio.getInstance();
        ResourceMap resourceMap = studio.getContext().getResourceMap();
        CellConstraints cc = new CellConstraints();
        ComponentFactory componentFactory = ComponentFactory.getInstance();

        mRootPanel.setOpaque(false);

        // Columns are a margin, find label, gap, growing find field, gap, date label, gap, date
        // field panel and margin; rows are a margin, the find/date row 2, gap, header row 4,
        // folding panel row 5, gap, content types row 7 (filled by initState) and margin.
        FormLayout northLayout = new FormLayout(
            "2dlu,r:p,3dlu,f:d:g,3dlu,r:p,3dlu,p,2dlu", // columns
            "2dlu,p,3dlu,p,f:p,3dlu,p,2dlu");

        JLabel findLabel = componentFactory
            .createLabelFor(mFindTextField,
                resourceMap
                    .getString("com.drasatia.studio.core."
                        + "search.SearchConfigurationUI.findLabel.text"));

        mRootPanel.setLayout(northLayout);
        mRootPanel.add(findLabel, cc.xy(2, 2));
        mRootPanel.add(mFindTextField, cc.xy(4, 2));

        JLabel dateLabel = componentFactory
            .createLabelFor(mDateTextField,
                resourceMap
                    .getString("com.drasatia.studio.core."
                        + "search.SearchConfigurationUI.dateLabel.text"));
        mRootPanel.add(dateLabel, cc.xy(6, 2));

        JPanel dateTextPanel = new JPanel(new BorderLayout());
        dateTextPanel.add(mDateTextField, BorderLayout.CENTER);
        dateTextPanel.add(mDateHelpButton, BorderLayout.AFTER_LINE_ENDS);
        mRootPanel.add(dateTextPanel, cc.xy(8, 2));

        // Spanning 7 columns from column 2 covers columns 2 through 8, all the space inside the
        // two margin columns.
        mRootPanel.add(mAdvancedSearchHeaderPanel, cc.xyw(2, 4, 7));
        mRootPanel.add(mAdvancedSearchPanel, cc.xyw(2, 5, 7));

        mAdvancedSearchPanel.setOpaque(false);
        mAdvancedSearchHeaderPanel.setOpaque(false);
        mAdvancedSearchHeaderPanel.setLayout(new FormLayout(
            "f:p:g,3dlu,p", "p"));
        mAdvancedSearchHeaderPanel.add(mAdvancedSummary, cc.xy(1, 1));

        // TODO: Handle localization of the text in this button in a
        // better way.
        TextWithMnemonic advancedOptionsLabel = new TextWithMnemonic(
            resourceMap.getString("com.drasatia.studio.core."
                + "search.SearchConfigurationUI.advancedOptions.label"));

        // Both states show the same text; only the down or up icon reflects whether the advanced
        // panel is folded.
        JButton toggleButton = new JButton(new FoldingPanel.ToggleAction(
            mAdvancedSearchPanel, advancedOptionsLabel, FoldingPanel.ToggleAction.ICON_DOWN,
            advancedOptionsLabel, FoldingPanel.ToggleAction.ICON_UP));
        toggleButton.setFocusable(false);
        toggleButton.putClientProperty("JButton.buttonType", "roundRect");
        toggleButton.setHorizontalTextPosition(SwingConstants.LEFT);
        mAdvancedSearchHeaderPanel.add(toggleButton, cc.xy(3, 1));
        mSearchInAllDatesBox.setOpaque(false);

        mAdvancedOptionsPanel.setOpaque(false);
        // The states column keeps its preferred width while the sections column grows from zero,
        // and row 3 takes any spare height for the two scroll panes.
        mAdvancedOptionsPanel.setLayout(new FormLayout("p,3dlu,f:0:g",
            "p,3dlu,f:d:g,3dlu,p"));

        JLabel statesLabel = componentFactory
            .createLabelFor(mStatesList,
                resourceMap
                    .getString("com.drasatia.studio.core."
                        + "search.SearchConfigurationUI.statesLabel.text"));
        mAdvancedOptionsPanel.add(statesLabel, cc.xy(1, 1));

        JLabel sectionsLabel = componentFactory
            .createLabelFor(mSectionsTree.getRootComponent(),
                resourceMap
                    .getString("com.drasatia.studio.core."
                        + "search.SearchConfigurationUI.sectionsLabel.text"));
        mAdvancedOptionsPanel.add(sectionsLabel, cc.xy(3, 1));
        mStatesList.setCellRenderer(new StateCellRenderer());
        mStatesList.setBorder(Borders.DLU2_BORDER);
        JTree sectionTree = mSectionsTree.getRootComponent();
        sectionTree.setBorder(Borders.DLU2_BORDER);
        mAdvancedOptionsPanel.add(new JScrollPane(mStatesList), cc.xy(1, 3));
        mAdvancedOptionsPanel.add(new JScrollPane(sectionTree), cc.xy(3, 3));
        mAdvancedOptionsPanel.add(mSearchInAllDatesBox, cc.xyw(1, 5, 3));

    }


    /**
     * Creates the content types panel on the first call and empties it on later ones, then adds
     * one link per distinct group name. For example, two groups named "article" from publications
     * titled P and Q merge into one group with the first group's label and description, the
     * content types of both and publications [P, Q]. A previously selected group is reselected
     * when it equals the rebuilt one.
     */
    private void initializeContentTypesPanel() {
        ContentStudio studio = ContentStudio.getInstance();
        List<ContentGroup> contentGroupsList = studio.getMetadata().getContentGroups();

        if (mContentTypesPanel == null) {
            mContentTypesPanel = new JPanel(new WrappingFlowLayout(
                FlowLayout.LEFT));
            mContentTypesPanel.setOpaque(false);

            mContentTypesPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0,
                Color.LIGHT_GRAY),
                BorderFactory.createMatteBorder(1, 0,
                0, 0, Color.WHITE)),
                BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0,
                Color.WHITE),
                BorderFactory.createMatteBorder(0, 0, 1, 0,
                Color.LIGHT_GRAY))));
        }
        else {
            // Removing from the last index downward keeps every remaining index valid while
            // children are removed one by one.
            for (int i = mContentTypesPanel.getComponentCount(); i > 0; i--) {
                mContentTypesPanel.remove(i - 1);
            }
        }

        ButtonGroup buttonGroup = new ButtonGroup();
        String text = studio
            .getContext()
            .getResourceMap()
            .getString("com.drasatia.studio.core.search.SearchConfigurationUI.allTypes.text");
        // The "all types" link starts selected; if a rebuilt group link is reselected below, the
        // ButtonGroup deselects this one.
        JToggleButton allTypesLink = createLinkButton(text, true, buttonGroup);
        allTypesLink.addItemListener(mLinkListener);
        mContentTypesPanel.add(allTypesLink);

        // Group the content groups by name and create one link per name.
        mContentGroupLinks = new HashMap<ContentGroup, JToggleButton>();
        mContentGroupPublications = new HashMap<ContentGroup, List<String>>();
        // The null key lets selectLink(null) and the shared link listener treat "all types" like
        // any other entry.
        mContentGroupLinks.put(null, allTypesLink);

        // Keyed by group name in a HashMap, so the links appear in the map's iteration order, not
        // in the order the metadata lists the groups.
        Map<String, List<ContentGroup>> contentGroups = new HashMap<String, List<ContentGroup>>();

        for (ContentGroup contentGroup : contentGroupsList) {
            if (!contentGroups.containsKey(contentGroup.getName())) {
                contentGroups.put(contentGroup.getName(),
                    new ArrayList<ContentGroup>());
            }
            contentGroups.get(contentGroup.getName()).add(contentGroup);
        }

        for (Map.Entry<String, List<ContentGroup>> entry : contentGroups.entrySet()) {
            // Label and description come from the first group with this name in metadata order;
            // later same-named groups contribute only content types and publications.
            String label = entry.getValue().get(0).getLabel();
            String description = entry.getValue().get(0).getDescription();

            List<String> contentTypes = new ArrayList<String>();
            for (ContentGroup contentGroup : entry.getValue()) {
                contentTypes.addAll(contentGroup.getContentTypes());
            }

            ContentGroup group = new ContentGroup(entry.getKey(), label,
                description, contentTypes);
            JToggleButton link = createLinkButton(label,
                group.getDescription(), false, buttonGroup);
            // The new group is compared with equals against the remembered selection; the link's
            // item listener is added only afterwards, so this setSelected fires no search event.
            if (mSelectedContentType != null
                && mSelectedContentType.equals(group)) {
                link.setSelected(true);
            }
            link.addItemListener(mLinkListener);
            mContentTypesPanel.add(link);
            mContentGroupLinks.put(group, link);

            List<String> publications = new ArrayList<String>();
            for (ContentGroup contentGroup : entry.getValue()) {
                publications.add(contentGroup.getPublication().getTitle());
            }
            mContentGroupPublications.put(group, publications);
        }

        mContentTypesPanel.updateUI();
    }


    /**
     * Builds the links here because they need mLinkListener from initListeners, places the panel
     * across all 9 columns of row 7, and applies the initial query last because selectLink needs
     * the link map.
     */
    @Override
    public void initState() {
        initializeContentTypesPanel();
        mRootPanel.add(mContentTypesPanel, new CellConstraints().xyw(1,
            7, 9));

        setQuery(mInitialQuery);
    }


    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }


    /**
     * @return The {@link JList} which is used for selecting
     *         {@link State search states}.
     */
    public JList getStatesList() {
        return mStatesList;
    }


    /**
     * @return The sections tree which is used for selecting sections to
     *         search within.
     */
    public SectionTreeUI getSectionsTree() {
        return mSectionsTree;
    }


    /**
     * @return The check box telling whether the user should search in all
     *         dates.
     */
    public JCheckBox getSearchInAllDatesBox() {
        return mSearchInAllDatesBox;
    }


    /**
     * @return The advanced search header {@link JPanel} (shown over its
     *         children).
     */
    public JPanel getAdvancedSearchHeaderPanel() {
        return mAdvancedSearchHeaderPanel;
    }


    /**
     * @return The advanced options {@link JPanel}.
     */
    public JPanel getAdvancedOptionsPanel() {
        return mAdvancedOptionsPanel;
    }


    /**
     * @return The folding panel holding the advanced search options.
     */
    public FoldingPanel getAdvancedSearchPanel() {
        return mAdvancedSearchPanel;
    }


    /**
     * @return Contains a summary representation of the currently
     *         selected search properties, used when the detailed heading
     *         is folded in.
     */
    public JLabel getAdvancedSummary() {
        return mAdvancedSummary;
    }


    /**
     * Closes the popup only when it is showing; the escape binding and the focus listener both use
     * it.
     */
    private void closeDateHelpPanelPopupIfVisible() {
        if (mDateHelpPanelPopup.isVisible()) {
            mDateHelpPanelPopup.setVisible(false);
        }
    }


    /**
     * Resets every field to empty, selects "all types", clears the check box, the states and the
     * section, then applies each term of the query in order. A null query is replaced by the
     * default query through a recursive call. Event firing is off throughout and restored by the
     * finally block even on return or exception, so callers receive no ActionEvent from this call.
     */
    public void setQuery(final Query pQuery) {
        try {
            mFireEvents = false;

            if (pQuery == null) {
                setQuery(getDefaultQuery());
                return;
            }

            mFindTextField.setText("");
            mDateTextField.setText("");
            // Goes through selectLink rather than the button so the shared link listener stays
            // detached while the selection changes.
            selectLink(null);
            mSearchInAllDatesBox.setSelected(false);

            // The states list stays in adjusting mode while the clear and any StatesTerm selection
            // happen, and adjusting is switched off only after all terms are applied.
            mStatesList.setValueIsAdjusting(true);
            mStatesList.clearSelection();

            JTree sectionTree = mSectionsTree.getRootComponent();
            sectionTree.clearSelection();

            for (Term term : pQuery.getTerms()) {
                handleTerm(term);
            }

            mStatesList.setValueIsAdjusting(false);

        } finally {
            mFireEvents = true;
        }
    }


    /**
     * Builds a fresh query from the current form contents each time. Text whose trimmed form
     * starts with "id:" in any case becomes a single IDTerm holding the untrimmed text, and all
     * other fields are ignored. Otherwise a FullTextTerm is always added, even for empty text. A
     * date term is added only for non-empty date text, and its type depends on the check box.
     * States, content type and section terms follow when something is selected.
     */
    public Query getQuery() {
        Query query = new DefaultQuery();

        String searchText = mFindTextField.getText();
        if (isIdSearchQuery(searchText)) {
            query.add(new IDTerm(searchText));
        }
        else {

            query.add(new FullTextTerm(searchText));

            if (mDateTextField.getText().length() != 0) {
                if (mSearchInAllDatesBox.isSelected()) {
                    query.add(new SearchInAllDatesTerm(mDateTextField
                        .getText()));
                }
                else {
                    query.add(new DateTerm(mDateTextField.getText()));
                }
            }

            // State names are collected in list order; with nothing selected no StatesTerm is
            // added at all.
            List<State> selectedStates = mStatesList.getSelectedValuesList();
            if (!selectedStates.isEmpty()) {
                String[] terms = new String[selectedStates.size()];
                int index = 0;
                for (State item : selectedStates) {
                    terms[index++] = item.getName();
                }

                query.add(new StatesTerm(terms));
            }

            if (mSelectedContentType != null) {
                query.add(new ContentGroupTerm(mSelectedContentType,
                    mContentGroupPublications.get(mSelectedContentType)));
            }

            JTree sectionTree = mSectionsTree.getRootComponent();
            // The section's content URI is made relative by the client before being stored, and
            // handleTerm resolves it back through find when the query is applied again.
            if (sectionTree.getLastSelectedPathComponent() != null) {
                SectionNode selectedNode = (SectionNode) sectionTree
                    .getLastSelectedPathComponent();
                Content section = selectedNode.getSection();

                ContentStudio studio = ContentStudio.getInstance();
                URI sectionURI = studio.getContentService().getContentURI(
                    section);
                query.add(new SectionTerm(
                    (String) section
                        .getProperty(ContentDescriptorArchetypes.DISPLAY_ID),
                    studio.getClient().relativize(sectionURI)));
            }
        }
        return query;
    }


    public ContentGroup getSelectedContentType() {
        return mSelectedContentType;
    }


    /**
     * Null while "all types" is selected, otherwise the merged group's name.
     */
    public String getSelectedContentTypeName() {
        if (mSelectedContentType == null) {
            return null;
        }
        return mSelectedContentType.getName();
    }


    /**
     * The empty check comes before the trim, and the prefix test ignores case, so " ID:42" counts
     * as an ID search while "" and "42" do not.
     */
    private boolean isIdSearchQuery(final String pSearchText) {
        return !pSearchText.isEmpty()
            && StringUtils.startsWithIgnoreCase(
                pSearchText.trim(), "id:");
    }


    /**
     * Used by the no-argument constructor and by setQuery when given null; a new query is built on
     * each call, so callers may add terms to it freely.
     */
    public static Query getDefaultQuery() {
        Query query = new DefaultQuery();
        query.add(new DateTerm("-31"));
        query.add(new OrderByTerm(DateTerm.DATE_FIELD, true));
        return query;
    }


    /**
     * Copies one term into the form; the form must already be reset by setQuery. Term types not
     * listed here leave the form unchanged, and OrderByTerm is accepted without any effect.
     */
    private void handleTerm(final Term pTerm) {
        if (pTerm instanceof FullTextTerm) {
            mFindTextField.setText(((FullTextTerm) pTerm).getText());
        }
        else if (pTerm instanceof IDTerm) {
            mFindTextField.setText(((IDTerm) pTerm).getText());
        }
        else if (pTerm instanceof DateTerm) {
            mDateTextField.setText(((DateTerm) pTerm).getDate());
            // The all-dates box is ticked only for a date term that is also a
            // SearchInAllDatesTerm; setQuery has already unticked it for every other case.
            if (pTerm instanceof SearchInAllDatesTerm) {
                mSearchInAllDatesBox.setSelected(true);
            }
        }
        else if (pTerm instanceof StatesTerm) {
            // Matches names against the model in model order. For example, names [a, c] against a
            // model [a, b, c] give indices [0, 2]. Names missing from the model leave unused
            // trailing slots, which copyOf trims off before selecting.
            Object[] states = ((StatesTerm) pTerm).getTerms();
            int[] indices = new int[states.length];
            int j = 0;
            for (int i = 0; i < mStatesList.getModel().getSize(); i++) {
                for (Object state : states) {
                    if (((State) mStatesList.getModel().getElementAt(i))
                        .getName().equals(state)) {
                        indices[j++] = i;
                    }
                }
            }
            // only select the states that were actually found
            mStatesList.setSelectedIndices(Arrays.copyOf(indices, j));
        }
        else if (pTerm instanceof ContentGroupTerm) {
            ContentGroup contentGroup = (
                (ContentGroupTerm) pTerm).getContentGroup();
            // A group that has no link after the last rebuild is skipped, so the "all types"
            // selection set by setQuery stays in place.
            if (contentGroup == null
                || mContentGroupLinks.keySet().contains(contentGroup)) {
                selectLink(contentGroup);
            }
        }
        else if (pTerm instanceof SectionTerm) {
            // The tree is searched depth first from its root for the node whose content URI
            // matches the term's resolved URI; if none is found the section selection stays
            // cleared.
            URI sectionId = ((SectionTerm) pTerm).getRelativeSectionURI();
            SectionNode selectedNode = find(mSectionsTree.getRootComponent()
                .getModel(), mSectionsTree.getRootComponent().getModel().getRoot(),
                sectionId);
            if (selectedNode != null) {
                TreePath path = new TreePath(selectedNode.getPath());
                JTree sectionTree = mSectionsTree.getRootComponent();
                sectionTree.setSelectionPath(path);
            }
        }
        else if (pTerm instanceof OrderByTerm) {
        }
    }


    /**
     * Depth-first, pre-order search that returns the first matching node. Nodes that are not
     * SectionNodes, such as a plain root, are only descended into. The relative id is resolved by
     * the client on every SectionNode visited and compared with that node's content URI.
     */
    SectionNode find(final TreeModel pTreeModel, final Object pNode,
        final URI pSectionId) {
        if (pNode == null) {
            return null;
        }
        if (pNode instanceof SectionNode) {
            ContentStudio studio = ContentStudio.getInstance();
            URI sectionURI = studio.getContentService().getContentURI(
                ((SectionNode) pNode).getSection());
            URI sectionId = studio.getClient().resolve(pSectionId);
            if (sectionId.equals(sectionURI)) {
                return (SectionNode) pNode;
            }
        }

        for (int index = 0; index < pTreeModel.getChildCount(pNode); index++) {
            SectionNode sectionNode = find(pTreeModel, pTreeModel.getChild(
                pNode, index), pSectionId);
            if (sectionNode != null) {
                return sectionNode;
            }
        }

        return null;
    }


    /**
     * Shorthand for a link button without a tooltip, used for the "all types" link.
     */
    protected JToggleButton createLinkButton(final String pText,
        final boolean pSelected, final ButtonGroup pGroup) {
        return createLinkButton(pText, null, pSelected, pGroup);
    }


    /**
     * Builds a radio button in a ButtonGroup that draws nothing itself and shows one of two
     * stacked labels: a bold one while selected and an underlined hand-cursor one otherwise. Its
     * own item listener swaps their visibility on every selection change. The overridden contains
     * limits hit testing to the unselected label's bounds, so only that underlined text acts as
     * the click target.
     */
    protected JToggleButton createLinkButton(final String pText,
        final String pToolTipText, final boolean pSelected,
        final ButtonGroup pGroup) {
        final JLabel selectedLabel = new JLabel();
        final JLabel unselectedLabel = new JLabel();
        JRadioButton link = new JRadioButton() {

            @Override
            public boolean contains(int pX, int pY) {
                return unselectedLabel.getBounds().contains(pX, pY);
            }

            @Override
            protected void paintComponent(Graphics pIgnored) {
                /* Do nothing. */
            }
        };
        pGroup.add(link);

        CellConstraints cc = new CellConstraints();
        link.setLayout(new FormLayout("c:p:g", "p, p"));
        // The initial selection is set before any item listener is attached, so the label
        // visibility set below has to match pSelected directly.
        link.setSelected(pSelected);
        link.add(selectedLabel, cc.xy(1, 1));
        link.add(unselectedLabel, cc.xy(1, 2));
        link.setOpaque(false);
        link.setToolTipText(pToolTipText);

        unselectedLabel
            .setText(String.format("<html><u>%s</u></html>", pText));
        unselectedLabel.setForeground(new Color(0x003399));
        unselectedLabel.setVisible(!pSelected);
        unselectedLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        unselectedLabel.setOpaque(false);

        selectedLabel.setText(String.format("<html><b>%s</b></html>", pText));
        selectedLabel.setVisible(pSelected);
        selectedLabel.setOpaque(false);

        link.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent pEvent) {
                boolean selected = pEvent.getStateChange() == ItemEvent.SELECTED;
                unselectedLabel.setVisible(!selected);
                selectedLabel.setVisible(selected);
            }
        });

        return link;
    }


    /**
     * Selects the link for the given group and records it without notifying: the shared listener
     * is detached around setSelected so no search event fires. Callers must pass null or a key of
     * mContentGroupLinks, which handleTerm checks before calling.
     */
    private void selectLink(final ContentGroup pSummary) {
        JToggleButton link = mContentGroupLinks.get(pSummary);
        link.removeItemListener(mLinkListener);
        link.setSelected(true);
        link.addItemListener(mLinkListener);
        mSelectedContentType = pSummary;
    }

}
