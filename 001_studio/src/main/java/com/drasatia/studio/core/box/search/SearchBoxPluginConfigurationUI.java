/*
 * Edits a search box's settings: a title text field and an embedded query editor. initComponents
 * must run before initListeners and initLayout, because both use the field and editor it creates.
 * syncFromConfiguration binds the title field on its first call and only re-reads it on later
 * calls, then loads the stored query into the editor. syncToConfiguration builds a new
 * configuration from the current one plus the edited values, with a default title if the title is
 * blank, and installs it on the plugin. Edits in either part fire a valuesChanged property change.
 */
package com.drasatia.studio.core.box.search;

import com.drasatia.studio.box.BoxPluginConfiguration;
import com.drasatia.studio.box.BoxPluginConfigurationUI;
import com.drasatia.studio.core.search.SearchConfigurationUI;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Swing implementation for the {@link SearchBoxPlugin} configuration dialogue.
 *
 * @see SearchBoxPluginConfigurationUI
 */
public class SearchBoxPluginConfigurationUI extends BoxPluginConfigurationUI<SearchBoxPlugin>
                                            implements UIInitSequence {

    private JTextField mTitleField;

    private SearchConfigurationUI mSearchUI;

    private JPanel mRootComponent;

    private Binding<BoxPluginConfiguration> mBinding;

    /**
     * Creates and lays out the dialogue for a {@link SearchBoxPlugin}.
     * @param pPlugin Plugin being configured
     */
    protected SearchBoxPluginConfigurationUI(final SearchBoxPlugin pPlugin) {
        super(pPlugin);

        // getRootComponent returns null until initComponents has created the panel, so resource
        // injection has to come after this call.
        SwingHelper.initialize(this);
        SearchBoxPlugin.getResourceMap().injectComponents(getRootComponent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void syncToConfiguration() {
        // Filling a separate object lets the plugin's configuration be swapped in one
        // setConfiguration call.
        final SearchBoxPluginConfiguration lConfiguration = new SearchBoxPluginConfiguration();

        // Copying the existing entries first keeps any keys this dialogue does not edit.
        lConfiguration.putAll(mBox.getConfiguration());

        // The binding writes the title field's text, then setQuery stores the editor's query as
        // XML.
        mBinding.writeTo(lConfiguration);
        lConfiguration.setQuery(mSearchUI.getQuery());

        String title = (String) lConfiguration.get(SearchBoxPluginConfiguration.KEY_SEARCH_TITLE);

        // A null, empty or whitespace-only title such as "  " is replaced with the
        // SearchBoxPlugin.title resource text, the same text the SPI uses as the box name.
        if (title == null || title.trim().isEmpty()) {
            title = getString("SearchBoxPlugin.title");
        }

        lConfiguration.put(SearchBoxPluginConfiguration.KEY_SEARCH_TITLE, title);
        mBox.setConfiguration(lConfiguration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void syncFromConfiguration() {
        // The first call attaches the binding to the plugin's configuration, and later calls only
        // refresh the field from it.
        if (mBinding.getState() == BindingState.UNBOUND) {
            mBinding.bind(mBox.getConfiguration());
        } else {
            mBinding.read();
        }

        setTitle((String) mBox.getConfiguration().get(SearchBoxPluginConfiguration.KEY_SEARCH_TITLE));
        // getQuery deserializes the stored XML, so the editor gets its own Query object, or null
        // when none is stored.
        mSearchUI.setQuery(mBox.getConfiguration().getQuery());
    }

    /**
     * TODO No indication yet.
     *
     * @return Always <code>true</code>.
     */
    public boolean isValuesChanged() {
        return true;
    }

    /**
     * @return Always <code>true</code>.
     */
    @Override
    public boolean isValuesValid() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initModels() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initCommands() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initComponents() {
        mRootComponent = new JPanel();
        mTitleField = ComponentFactory.getInstance().createTextField(null);
        // Twenty columns sets the field's preferred width.
        mTitleField.setColumns(20);

        // This subclass turns the editor's link buttons into transparent radio buttons and adds
        // each one to the supplied group, so only one button per group can be selected.
        mSearchUI = new SearchConfigurationUI() {
            @Override
            protected JToggleButton createLinkButton(final String pText,
                                                     final boolean pSelected, final ButtonGroup pButtonGroup) {
                final JRadioButton lRadioButton = new JRadioButton(pText, pSelected);

                lRadioButton.setOpaque(false);
                pButtonGroup.add(lRadioButton);

                return (lRadioButton);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initListeners() {
        // The composite wraps a single binding that maps the title key to the text field.
        mBinding = new CompositeBinding(new Binding[]{new TextComponentMappedStringBinding(SearchBoxPluginConfiguration.KEY_SEARCH_TITLE,
                                                        mTitleField)});

        mBinding.addBindingListener(new BindingListener<BoxPluginConfiguration>() {
            @Override
            public void bindingUpdated(final BindingEvent<BoxPluginConfiguration> pEvent) {
                // The old value passed is always false, so the new value sent follows the
                // binding's latest state: true for a modification, false otherwise.
                final boolean lChanged = pEvent.getNewState().isModification();

                firePropertyChange("valuesChanged", false, lChanged);
            }
        });

        // Any action in the query editor counts as a change, and no comparison with the stored
        // query is made.
        mSearchUI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                firePropertyChange("valuesChanged", false, true);
            }
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initLayout() {
        mRootComponent.setOpaque(false);
        // Columns are right-aligned labels, a 2dlu gap and a growing field column. Rows 1, 3, 5
        // and 7 hold content, and the even rows are spacing.
        mRootComponent.setLayout(new FormLayout("r:p,2dlu,f:d:g", "p,4dlu,p,4dlu,p,2dlu,p"));

        final CellConstraints cc = new CellConstraints();

        // The separator spans all three columns in row 1 and is left-aligned and vertically
        // centred.
        mRootComponent.add(DefaultComponentFactory.getInstance().createSeparator(getString("SearchBoxPluginConfigurationPanel.settingsLabel")), cc.xyw(1, 1, 3, "l,c"));

        mRootComponent.add(SwingHelper.createLabelFor(mTitleField, getString("SearchBoxPluginConfigurationPanel.titleLabel")), cc.xy(1, 3));
        mRootComponent.add(mTitleField, cc.xy(3, 3));
        mRootComponent.add(DefaultComponentFactory.getInstance().createSeparator(getString("SearchBoxPluginConfigurationPanel.searchLabel")), cc.xyw(1, 5, 3, "l,c"));
        // The query editor spans all three columns in the last content row.
        mRootComponent.add(mSearchUI.getRootComponent(), cc.xyw(1, 7, 3));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initState() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getRootComponent() {
        return mRootComponent;
    }

    private String getString(final String pKey) {
        // Passes no format arguments, so the resource text is returned as stored.
        return SearchBoxPlugin.getResourceMap().getString(pKey, new Object[0]);
    }

}
