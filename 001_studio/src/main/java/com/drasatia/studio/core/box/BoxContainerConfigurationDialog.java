/*
 * Shows a modal dialog for editing a box container's list of box plugins, with one tab per box
 * followed by a trailing placeholder tab that works as an "add box" button. Each real tab is a
 * BoxPluginConfigurationPanel that holds a provider chooser, a refresh-interval chooser and the
 * chosen plugin's own configuration UI. Change and validity events from those UIs go to
 * syncActions, which enables OK when every tab reports valid values and enables Apply when a
 * change has also been reported. Apply writes each tab back to its configuration and replaces the
 * container's box list with fresh plugin instances, then saves and reschedules; Cancel hides the
 * dialog and calls restore. Throughout, the placeholder is expected to be the last tab, and every
 * lower index holds a BoxPluginConfigurationPanel.
 */
package com.drasatia.studio.core.box;

import com.drasatia.studio.box.BoxPlugin;
import com.drasatia.studio.box.BoxPluginConfigurationUI;
import com.drasatia.studio.box.spi.BoxPluginSpi;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.schedule.TaskScheduler;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationActionMap;
import org.jdesktop.application.ResourceMap;

/**
 * The init* methods are the UIInitSequence callbacks started by SwingHelper.initialize in the
 * constructor. initTabs, initListeners and initLayout all use mTabbedPane, so they need
 * initComponents to have run first.
 */
public class BoxContainerConfigurationDialog extends JDialog implements UIInitSequence {
    private static final String ACTION_OK = "com.drasatia.studio.core.box.BoxContainerConfigurationDialog.ok";
    private static final String ACTION_CANCEL = "com.drasatia.studio.core.box.BoxContainerConfigurationDialog.cancel";
    private static final String ACTION_APPLY = "com.drasatia.studio.core.box.BoxContainerConfigurationDialog.apply";
    private static final String ACTION_REMOVE = "com.drasatia.studio.core.box.BoxContainerConfigurationDialog.removeBox";
    protected final Logger mLogger = Logger.getLogger(getClass().getName());
    private final BoxContainerConfiguration mConfiguration;
    private final TaskScheduler mTaskScheduler;
    /**
     * Built from the task scheduler; apply uses it to reschedule box refreshes after the
     * configuration is saved.
     */
    private final BoxPluginScheduleHelper mBoxPluginScheduleHelper;
    /**
     * The last tab is always the placeholder; getLastIndex gives its position.
     */
    private JTabbedPane mTabbedPane;
    
    public BoxContainerConfigurationDialog(final TaskScheduler pTaskScheduler,
            final BoxContainerConfiguration pConfiguration) {
        // The dialog is owned by the studio's main frame, has no title and is modal, so showing it
        // blocks the caller until the dialog is hidden.
        super(ContentStudio.getInstance().getMainFrame(), null, true);
        // The name also serves as the key prefix for the placeholder's icon and title in the
        // resource map, so renaming it breaks those lookups.
        setName("com.drasatia.studio.core.box.BoxContainerConfigurationDialog");
        mConfiguration = pConfiguration;
        mTaskScheduler = pTaskScheduler;
        mBoxPluginScheduleHelper = new BoxPluginScheduleHelper(mTaskScheduler);
        // Fields are assigned before this call because initialization reads mConfiguration and the
        // schedule helper.
        SwingHelper.initialize(this);
    }
    
    public void initModels() {
    }
    
    public void initCommands() {
    }
    
    public void initComponents() {
        mTabbedPane = new JTabbedPane() {
            @Override
            public Dimension getPreferredSize() {
                // Reports the normal tabbed-pane height minus the gap between the tallest child
                // and the selected child, so the dialog fits the selected tab. Example: tallest
                // 500, selected 300 and super height 540 give 540 - (500 - 300) = 340.
                int _index = getSelectedIndex();
                int _count = getTabCount();
                if ((_count > 0) && (_index >= 0)) {
                    Dimension _largest = new Dimension();
                    for (int _i = 0; _i < _count; _i++) {
                        Component _component = getComponentAt(_i);
                        if (_component != null) {
                            Dimension _size =
                                    _component.getPreferredSize();
                            _largest.height = Math.max(_largest.height,
                                    _size.height);
                        }
                    }
                    Dimension _size = getComponentAt(_index).getPreferredSize();
                    Dimension _preferred = super.getPreferredSize();
                    _preferred.height -= _largest.height - _size.height;
                    // The width is capped at 400 horizontal dialog units converted to pixels.
                    _preferred.width = Math.min(_preferred.width,
                            Sizes.dialogUnitXAsPixel(400, this));
                    return _preferred;
                }
                // With no tabs or no selection, the normal preferred size is used.
                return super.getPreferredSize();
            }
            
            /*
             * Hack. Listen to when this component has tabs added and tell the
             * outer dialog to pack.
             */
            @Override
            protected void validateTree() {
                // The flag is read before validation, because the pane is valid afterwards; the
                // validation nested inside pack then sees a valid pane and does not pack again.
                boolean _shouldPack = !isValid();
                super.validateTree();
                if (_shouldPack) {
                    pack();
                }
            }
        };
        initTabs();
    }
    
    /**
     * Index of the placeholder tab, or -1 if the pane has no tabs at all.
     */
    private int getLastIndex() {
        return mTabbedPane.getTabCount() - 1;
    }
    
    private void initTabs() {
        // The placeholder is added first and has only an icon. Its fixed, transparent 400x266 DLU
        // panel sets the dialog's size when there are no boxes.
        mTabbedPane.addTab(null, getNewTabIcon(), new JPanel() {
            {
                setOpaque(false);
                setPreferredSize(
                		new Dimension(Sizes.dialogUnitXAsPixel(400,this), Sizes.dialogUnitYAsPixel(266, this))
                		);
            }
        });
        // Each box is inserted just before the placeholder, so tab i matches getBoxes().get(i);
        // setActiveBox depends on this order.
        for (BoxPlugin _box : mConfiguration.getBoxes()) {
            
            // Value changes from this box's UI go to syncActions.
            _box.getConfigurationUI().addPropertyChangeListener("valuesChanged",
                    new ActivateApplyOkPropertyChangeListener());
            
            mTabbedPane.insertTab(_box.getConfigurationUI().getTitle(),
                    _box.getConfigurationUI().getIcon(),
                    new BoxPluginConfigurationPanel(_box), null,
                    getLastIndex());
        }
        
        // Select the last box rather than the "new tab" placeholder.
        if (mTabbedPane.getSelectedIndex() == getLastIndex()) {
            // JTabbedPane shifts the selection when a tab is inserted at or before it, so the
            // selection stays on the placeholder; this moves it to the last real box. With no
            // boxes, count - 2 is -1 and the selection is cleared.
            mTabbedPane.setSelectedIndex(mTabbedPane.getTabCount() - 2);
        }
        
    }
    
    public void initListeners() {
        // A left single click inside the placeholder's bounds adds a new box tab.
        mTabbedPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent pEvent) {
                if (SwingHelper.isLeftSingleClick(pEvent)) {
                    int _lastTab = getLastIndex();
                    if (mTabbedPane.getBoundsAt(_lastTab).contains(
                            pEvent.getPoint())) {
                        setActiveBox(null);
                    }
                }
            }
        });
        // Whenever the placeholder becomes selected, the selection moves back to the tab before
        // it, so the placeholder acts only as a button. With no boxes this clears the selection.
        mTabbedPane.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent pEvent) {
                if (mTabbedPane.getSelectedIndex() == getLastIndex()) {
                    mTabbedPane.setSelectedIndex(mTabbedPane.getTabCount() - 2);
                }
            }
        });
    }
    
    public void initLayout() {
        // The dialog is not user-resizable; its size comes from pack and the tabbed pane's
        // preferred size.
        setResizable(false);
        ApplicationActionMap _actionMap = Application.getInstance()
                .getContext().getActionMap(this);
        JButton _okButton = new JButton(
                _actionMap.get(ACTION_OK));
        final JButton _cancelButton = new JButton(
                _actionMap.get(ACTION_CANCEL));
        JButton _applyButton = new JButton(
                _actionMap.get(ACTION_APPLY));
        JPanel _buttonBar = ButtonBarFactory.buildOKCancelApplyBar(
        		_okButton, _cancelButton, _applyButton);
        // Apply stays disabled until syncActions reports a change.
        _applyButton.getAction().setEnabled(false);
        
        _buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        JPanel _content = new JPanel(new BorderLayout());
        _content.setBorder(Borders.DIALOG_BORDER);
        _content.add(mTabbedPane, BorderLayout.CENTER);
        _content.add(_buttonBar, BorderLayout.SOUTH);
        getContentPane().add(_content);
        
        // Enter triggers OK.
        _content.getRootPane().setDefaultButton(_okButton);
        // Escape anywhere in the window clicks Cancel, so it runs the same cancel action as the
        // button.
        SwingHelper.bindAction(new AbstractAction() {
            public void actionPerformed(final ActionEvent pEvent) {
                _cancelButton.doClick();
            }
        }, _content, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    public void initState() {
    }
    
    @Override
    public JComponent getRootComponent() {
        // Returns the bordered content panel that initLayout added, so it is only valid after
        // initLayout has run.
        return (JComponent) getContentPane().getComponent(0);
    }
    
    private Icon getNewTabIcon() {
        return Application.getInstance().getContext()
                .getResourceMap().getIcon(getName() + ".tabnew.icon");
    }
    
    /**
     * With null, inserts a new empty panel at the placeholder's index, which pushes the
     * placeholder right, then selects it and marks the configuration as changed. Otherwise selects
     * the tab for the plugin's position in the configuration's box list, which requires the plugin
     * to be in that list.
     */
    public void setActiveBox(final BoxPlugin pPlugin) {
        int _index;
        if (pPlugin == null) {
            _index = getLastIndex();
            BoxPluginConfigurationPanel _plugingConfigurationPanel = new BoxPluginConfigurationPanel(
                    null);
            mTabbedPane.insertTab(null, null, _plugingConfigurationPanel, null,
                    _index);
            updateTab(_plugingConfigurationPanel);
            mTabbedPane.setSelectedIndex(_index);
            syncActions(true);
        } else {
            _index = mConfiguration.getBoxes().indexOf(pPlugin);
            mTabbedPane.setSelectedIndex(_index);
        }
        
        // The cast holds because every index below the placeholder holds a
        // BoxPluginConfigurationPanel.
        BoxPluginConfigurationPanel _configurationPanel = (BoxPluginConfigurationPanel) mTabbedPane.getComponentAt(_index);
        if (pPlugin == null) {
            // A new tab was added; tell its box to sync the values that are
            // currently present in the configuration.
            BoxPlugin _tempBox = _configurationPanel.getCurrentBox();
            // Relies on the new panel having installed a box for its selected provider during its
            // own initialization.
            _tempBox.getConfigurationUI().syncFromConfiguration();
        } else {
            BoxPlugin _tempBox = pPlugin;
            _configurationPanel.setCurrentBox(_tempBox);
        }
    }
    
    /**
     * Sets the tab title from the box's UI title, or from the resource map's new-tab title when
     * the panel has no box. Panels that are no longer in the pane (index -1) are ignored, for
     * example a removed tab whose UI still fires title events.
     */
    private void updateTab(
            final BoxPluginConfigurationPanel pPluginConfigurationPanel) {
        int _index = mTabbedPane.indexOfComponent(pPluginConfigurationPanel);
        if (_index != -1) {
            BoxPlugin _box = pPluginConfigurationPanel.getCurrentBox();
            if (_box == null) {
                System.err.println("box == null");
                String _title = Application.getInstance().getContext()
                        .getResourceMap().getString(getName() + ".tabnew.title");
                mTabbedPane.setTitleAt(_index, _title);
            } else {
                mTabbedPane.setTitleAt(_index,
                        _box.getConfigurationUI().getTitle());
            }
        }
    }
    
    @Action(name = ACTION_OK)
    public void ok() {
        setVisible(false);
        apply();
    }
    
    @Action(name = ACTION_APPLY)
    public void apply() {
        int _lastTab = getLastIndex();
                
        // Ensure all boxes are synced to their configuration.
        List<BoxPlugin> _newBoxes = new LinkedList<BoxPlugin>();
        for (int _i = 0; _i < _lastTab; _i++) {
            BoxPluginConfigurationPanel _configurationPanel = (BoxPluginConfigurationPanel) mTabbedPane.getComponentAt(_i);
            BoxPlugin _boxInUI = _configurationPanel.getCurrentBox();
            
            // set the refresh interval chosen in the panel
            _boxInUI.getConfiguration().setRefreshInterval(_configurationPanel.getBoxRefreshInterval());
            _boxInUI.getConfigurationUI().syncToConfiguration();
            _newBoxes.add(createNewInstance(_boxInUI));
        }
        
        // Replaces the whole box list, then persists it and updates the refresh schedules to
        // match.
        mConfiguration.setBoxes(_newBoxes);
        mConfiguration.save();
        mBoxPluginScheduleHelper.updateBoxRefreshSchedulers(mConfiguration);
    }
    
    /**
     * Asks the box's provider for a new plugin with the same id and the studio context, then gives
     * it the old box's configuration object.
     */
    private BoxPlugin createNewInstance(final BoxPlugin pBoxPlugin) {
        BoxPlugin _newBoxPlugin = (BoxPlugin) pBoxPlugin.getProvider().createStudioPlugin(
                pBoxPlugin.getId(), mConfiguration.getStudioContext());
        _newBoxPlugin.setConfiguration(pBoxPlugin.getConfiguration());
        return _newBoxPlugin;
    }
    
    @Action(name = ACTION_CANCEL)
    public void cancel() {
        setVisible(false);
        mConfiguration.restore();
    }
    
    @Action(name = ACTION_REMOVE)
    public void removeBox() {
        int _selectedIndex = mTabbedPane.getSelectedIndex();
        
        if (_selectedIndex >= 0 && _selectedIndex < getLastIndex()) {
            
            mTabbedPane.remove(_selectedIndex);
            // If the removed tab was the last box, its old index now belongs to the placeholder.
            // Example: [A, B, +] with B at 1 removed becomes [A, +]; getLastIndex is 1, so A at 0
            // is selected.
            if (_selectedIndex == getLastIndex()) {
                mTabbedPane.setSelectedIndex(_selectedIndex - 1);
            }
        }
        
        // Revalidation lets the tabbed pane's validateTree override repack the dialog.
        mTabbedPane.revalidate();
        syncActions(true);
    }
    
    /**
     * ANDs isValuesValid over all real tabs; with no boxes this is vacuously true. OK tracks
     * validity alone, while Apply also needs the caller's changed flag, so a false flag disables
     * Apply even after earlier changes.
     */
    private void syncActions(final boolean pConfigurationChanged) {
        ActionMap _actionMap = Application.getInstance().getContext()
                .getActionMap(this);

        boolean _allValuesValid = true;
        // getLastIndex is re-evaluated on each pass, so the loop always stops before the
        // placeholder.
        for (int i = 0; i < getLastIndex(); i++) {
            BoxPluginConfigurationPanel _panel = (BoxPluginConfigurationPanel) mTabbedPane.getComponentAt(i);

            _allValuesValid &= _panel.getCurrentBox()
                    .getConfigurationUI().isValuesValid();
        }
        _actionMap.get(ACTION_APPLY).setEnabled(_allValuesValid && pConfigurationChanged);
        _actionMap.get(ACTION_OK).setEnabled(_allValuesValid);
    }

    /**
     * The content of one box tab. mExistingBox is the box it was created for (null for a new tab),
     * and mCurrentBox is the box it currently shows. Picking another provider creates a fresh box;
     * switching back to the original provider reuses mExistingBox and its configuration.
     */
    private class BoxPluginConfigurationPanel extends JPanel implements
            UIInitSequence {
        
        private BoxPlugin mExistingBox;
        
        private BoxPlugin mCurrentBox;
        
        private ComboBoxModel mModelPluginChooser;
        
        private RefreshIntervalChooserModel mIntervalChooserModel;
        
        private JPanel mTopPanel;
        
        private JComboBox mPluginChooser;
        
        private JComboBox mIntervalChooser;
        
        private JLabel mIntervalChooserLabel;
        
        private JPanel mPluginPanel;
        
        /**
         * Stays -1 until a box is installed or the interval chooser fires.
         */
        private int mBoxRefreshInterval = -1;
        
        public BoxPluginConfigurationPanel(final BoxPlugin pBox) {
            mExistingBox = pBox;
            SwingHelper.initialize(this);
        }
        
        public void initModels() {
            // DefaultComboBoxModel selects its first element when it is not empty, so a new tab
            // starts with the first provider.
            mModelPluginChooser = new DefaultComboBoxModel(
                    mConfiguration.getProviders().toArray());
            createRefreshIntervalChooserModel();
        }

        /**
         * Label and value lists are comma-separated resource strings paired by position: the i-th
         * label stands for the i-th value. Labels are trimmed here, and values are trimmed when
         * they are parsed in the model.
         */
        private void createRefreshIntervalChooserModel() {
            
            // Build the options from the resource map.
            ResourceMap _resourceMap = Application.getInstance().getContext().getResourceMap();
            String _rawLabels = _resourceMap.getString("com.drasatia.studio.core.box.BoxContainerConfigurationDialog.interval.labels");
            String _rawValues = _resourceMap.getString("com.drasatia.studio.core.box.BoxContainerConfigurationDialog.interval.values");
            String[] _labels = _rawLabels.split(",");
            String[] _values = _rawValues.split(",");
            for (int i = 0; i < _labels.length; i++) {
                _labels[i] = _labels[i].trim();
            }
            mIntervalChooserModel = new RefreshIntervalChooserModel(_labels, _values);
        }
        
        public void initCommands() {
        }
        
        public void initComponents() {
            mTopPanel = new JPanel();
            
            mIntervalChooser = new JComboBox(mIntervalChooserModel);
            String _intervalLabelCaption = ContentStudio.getInstance().getContext().getResourceMap().getString("com.drasatia.studio.core.box.BoxContainerConfigurationDialog.intervalLabel.text");
            mIntervalChooserLabel = SwingHelper.createLabelFor(mIntervalChooser, _intervalLabelCaption);
            // Rows are opaque only when selected, so unselected rows show the list's background.
            mIntervalChooser.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList pList, Object pValue,
                        int pIndex, boolean pSelected, boolean pFocused) {
                    super.getListCellRendererComponent(pList, pValue, pIndex, pSelected, pFocused);
                    setOpaque(pSelected);
                    return this;
                }
            });
            mPluginChooser = new JComboBox(mModelPluginChooser);
            mPluginChooser.setRenderer(new DefaultListCellRenderer() {
                
                @Override
                public Component getListCellRendererComponent(
                        final JList pList, final Object pValue,
                        final int pIndex, final boolean pSelected,
                        final boolean pFocused) {
                    // Every model item is cast to BoxPluginSpi and drawn with its plugin name and
                    // icon, so the model must hold only providers.
                    BoxPluginSpi _provider = (BoxPluginSpi) pValue;
                    super.getListCellRendererComponent(pList,
                            _provider.getPluginName(),
                            pIndex, pSelected, pFocused);
                    setOpaque(pSelected);
                    setIcon(_provider.getPluginIcon());
                    return this;
                }
            });
            // Invalidating the parent marks the tabbed pane invalid, so its validateTree override
            // repacks the dialog when a plugin UI is swapped in.
            mPluginPanel = new JPanel() {
                /*
                 * Invalidate and repaint the parent whenever a component is
                 * added, so the change propagates up to the dialog.
                 */
                @Override
                protected void addImpl(final Component pComponent,
                        final Object pConstraints, final int pIndex) {
                    super.addImpl(pComponent, pConstraints, pIndex);
                    if (getParent() != null) {
                        getParent().invalidate();
                        getParent().repaint();
                    }
                }
            };
        }
        
        public void initListeners() {
            // Choosing a provider installs that provider's box UI and renames the tab.
            mPluginChooser.addActionListener(new AbstractAction() {
                public void actionPerformed(final ActionEvent pEvent) {
                    installSelectedConfigurationPanel();
                    updateTabTitle();
                }
            });
            
            // Records the chosen interval; apply reads it through getBoxRefreshInterval.
            mIntervalChooser.addActionListener(new ActionListener() {
                
                public void actionPerformed(final ActionEvent pEvent) {
                    mBoxRefreshInterval = mIntervalChooserModel.getSelectedRefreshInterval();
                }
            });
            
        }

        /**
         * Does nothing while the panel is not yet in the tabbed pane (index -1), for example
         * before insertTab has added it.
         */
        private void updateTabTitle() {
            BoxPluginSpi _provider = (BoxPluginSpi) mPluginChooser.getSelectedItem();
            
            int _index = mTabbedPane.indexOfComponent(this);
            if (_index >= 0) {
                mTabbedPane.setTitleAt(_index, _provider.getPluginName());
            }
        }
        
        
        public int getBoxRefreshInterval() {
            return mBoxRefreshInterval;
        }

        /**
         * Does nothing if the selected provider's box is already shown. Otherwise it reuses
         * mExistingBox when the providers match, or creates a box under a random UUID id.
         */
        private void installSelectedConfigurationPanel() {
            
            BoxPluginSpi _provider = (BoxPluginSpi) mPluginChooser.getSelectedItem();
            
            if (mCurrentBox != null) {
                
                // The selected provider is already installed.
                if (mCurrentBox.getProvider() == _provider) {
                    return;
                }
            }
            
            if (mExistingBox != null && mExistingBox.getProvider() == _provider) {
                // Reuse the box this panel was created for.
                mCurrentBox = mExistingBox;
            } else {

                // Either no box has been created yet or the selected provider
                // has changed, so create a new instance.
                mCurrentBox = (BoxPlugin) _provider.createStudioPlugin(UUID
                        .randomUUID().toString(), mConfiguration
                        .getStudioContext());
                
            }
            
            // Show the interval chooser and its label only if this box
            // supports auto refresh.
            mIntervalChooser.setVisible(mCurrentBox.isAutoRefreshSupported());
            mIntervalChooserLabel.setVisible(mCurrentBox.isAutoRefreshSupported());
            
            BoxPluginConfigurationUI _configUI = mCurrentBox.getConfigurationUI();
            // All listeners are stripped before new ones are added, so repeated installs do not
            // stack listeners. This also drops listeners registered elsewhere, such as the one
            // initTabs adds.
            for (PropertyChangeListener _listener : _configUI.getPropertyChangeListeners()) {
                _configUI.removePropertyChangeListener(_listener);
            }
            for (ItemListener _listener : mIntervalChooser.getItemListeners()) {
                mIntervalChooser.removeItemListener(_listener);
            }
            // One listener serves three sources: changes to the interval selection and the UI's
            // "valuesChanged" and "valuesValid" events all resync OK and Apply.
            ActivateApplyOkPropertyChangeListener _settingsListener = new ActivateApplyOkPropertyChangeListener();
            mIntervalChooser.addItemListener(_settingsListener);
            _configUI.addPropertyChangeListener("valuesChanged", _settingsListener);
            _configUI.addPropertyChangeListener("valuesValid", _settingsListener);
            // Registered for every property; the listener filters for "title" itself.
            mCurrentBox.getConfigurationUI().addPropertyChangeListener(new TitlePropertyChangeListener(this));
            
            mPluginPanel.removeAll();
            
            // With no root component, an empty panel is shown and the interval chooser is not
            // synced.
            JComponent _configPanel = _configUI.getRootComponent();
            if (_configPanel != null) {
                _configPanel.setBorder(Borders.EMPTY_BORDER);
                _configUI.syncFromConfiguration();
                // Shows the stored interval. If no entry matches it, the chooser's selection is
                // left unchanged, yet mBoxRefreshInterval still takes the stored value.
                int _refreshInterval = mCurrentBox.getConfiguration().getRefreshInterval();
                mIntervalChooserModel.setSelectedRefreshInterval(_refreshInterval);
                mBoxRefreshInterval = _refreshInterval;
                mPluginPanel.add(_configPanel, BorderLayout.CENTER);
            } else {
                mPluginPanel.add(new JPanel(), BorderLayout.CENTER);
            }
        }
        
        /**
         * Selects the box's provider, installs its panel, then forces mCurrentBox to the given
         * box. With null, the box for the currently selected provider is installed.
         */
        public void setCurrentBox(final BoxPlugin pBox) {
            if (pBox != null) {
                mPluginChooser.setSelectedItem(pBox.getProvider());
            }
            installSelectedConfigurationPanel();
            if (pBox != null) {
                mCurrentBox = pBox;
            }
        }
        
        public BoxPlugin getCurrentBox() {
            return mCurrentBox;
        }
        
        /**
         * The top grid has label, field and Remove button columns and two rows: type, then
         * interval.
         */
        public void initLayout() {
            setBorder(Borders.DLU4_BORDER);
            
            CellConstraints _cc = new CellConstraints();
            
            mTopPanel.setOpaque(false);
            mTopPanel.setLayout(new FormLayout("r:p,2dlu,f:d:g,2dlu,d", "c:p:g, 5dlu, c:p:g"));
            mTopPanel.add(SwingHelper.createLabelFor(mPluginChooser, ContentStudio.getInstance().getContext().getResourceMap().getString("com.drasatia.studio.core.box.BoxContainerConfigurationDialog.typeLabel.text")), _cc.xy(1, 1));
            mTopPanel.add(mPluginChooser, _cc.xy(3, 1));
            
            // Remove acts on the dialog's selected tab, which is the visible panel.
            JButton _removeButton = new JButton(Application.getInstance()
                    .getContext().getActionMap(BoxContainerConfigurationDialog.this)
                    .get(ACTION_REMOVE));
            _removeButton.setOpaque(false);
            mTopPanel.add(_removeButton, _cc.xy(5, 1));
            
            mTopPanel.add(mIntervalChooserLabel, _cc.xy(1, 3));
            mTopPanel.add(mIntervalChooser, _cc.xy(3, 3));
            
            mPluginChooser.setOpaque(false);
            
            mPluginPanel.setOpaque(false);
            mPluginPanel.setLayout(new BorderLayout());
            
            setOpaque(false);
            // One growing column: the top panel at preferred height, an 8dlu gap, then the plugin
            // panel filling the rest.
            setLayout(new FormLayout("f:d:g", "p,8dlu,f:d:g"));
            add(mTopPanel, _cc.xy(1, 1));
            add(mPluginPanel, _cc.xy(1, 3));
        }
        
        public void initState() {
            // Installs the box given at construction or, for a new tab, a box for the first
            // provider.
            setCurrentBox(mExistingBox);
        }
        
        public JComponent getRootComponent() {
            return this;
        }
        
        /**
         * Shows the labels and keeps the matching intervals in a parallel int array.
         */
        private class RefreshIntervalChooserModel extends DefaultComboBoxModel {
            
            private final String[] mLabels;
            
            private int[] mIntervals;

            private RefreshIntervalChooserModel(final String[] pLabels,
                    final String[] pIntervals) {
                super(pLabels);
                mLabels = pLabels;
                mIntervals = new int[pIntervals.length];
                for (int i = 0; i < pIntervals.length; i++) {
                    // Integer.parseInt throws NumberFormatException if a value is not numeric.
                    mIntervals[i] = Integer.parseInt(pIntervals[i].trim());
                }
            }
            
            /**
             * Returns -1 with no selection; otherwise it maps the selected label's index to its
             * interval. With duplicate labels, the first one's interval is used.
             */
            public int getSelectedRefreshInterval() {
                if (getSelectedItem() == null) {
                    return -1; 
                }
                int _index = getIndexOf(getSelectedItem());
                return mIntervals[_index];
            }

            /**
             * Selects the first label whose interval matches; an unknown interval leaves the
             * selection unchanged.
             */
            public void setSelectedRefreshInterval(int pInterval) {
                for (int i = 0; i < mIntervals.length; i++) {
                    if (mIntervals[i] == pInterval) {
                        setSelectedItem(mLabels[i]);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Property events pass their new value as the changed flag, so they must carry a non-null
     * Boolean; item events always count as a change.
     */
    private class ActivateApplyOkPropertyChangeListener implements
            PropertyChangeListener, ItemListener {
        
        public ActivateApplyOkPropertyChangeListener() {
        }
        
        public void propertyChange(final PropertyChangeEvent pEvent) {
            syncActions((Boolean) pEvent.getNewValue());
        }

        public void itemStateChanged(ItemEvent pEvent) {
            syncActions(true);
        }
    }
    
    /**
     * Keeps the owning panel's tab title in step with its box UI's "title" property.
     */
    private class TitlePropertyChangeListener implements PropertyChangeListener {
        
        private final BoxPluginConfigurationPanel mPluginConfigurationPanel;
        
        public TitlePropertyChangeListener(
                final BoxPluginConfigurationPanel pPluginConfigurationPanel) {
            mPluginConfigurationPanel = pPluginConfigurationPanel;
        }
        
        public void propertyChange(final PropertyChangeEvent pEvt) {
            if ("title".equals(pEvt.getPropertyName())) {
                updateTab(mPluginConfigurationPanel);
            }
        }
    }
    
}
