/*
 * Builds the settings form for the browser box: a combo of link relations, a URL field, and title
 * controls taken from the web resource panel. initComponents must run first, because it creates
 * the binding constraint and the combo model that initLayout places and initListeners watches. The
 * combo's choices are the user-defined label followed by any relations listed in a system
 * property. Choosing the entry equal to the constraint's default value enables the URL field and
 * its label, and any other choice disables them.
 */
package com.drasatia.studio.core.box.browser;

import com.drasatia.studio.core.box.feed.WebResourceConfigurationPanel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.DefaultMultipleChoiceBindingConstraint;
import com.drasatia.swing.binding.MultipleChoiceBindingConstraint;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdesktop.application.ResourceMap;

public class BrowserBoxConfigurationPanel extends WebResourceConfigurationPanel {
    private JComboBox mLinkRelation;

    /**
     * Shared with the combo listener, which asks it whether the user-defined entry is selected.
     */
    LinkHeaderChooserModel mLinkHeaderChooserModel;
    /**
     * Assigned in initLayout, so initLayout must have run before the combo fires its first
     * selection event.
     */
    private JLabel mURLLabel;

    public BrowserBoxConfigurationPanel(ActionMap pActionMap,
                                        ResourceMap pResourceMap) {
        super(pActionMap, pResourceMap);
    }

    public JComboBox getLinkRelation() {
        return mLinkRelation;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // The user-defined label is passed here and is also the first entry of the choice list.
        mLinkRelationBindingConstraint = new DefaultMultipleChoiceBindingConstraint(false, getString(BrowserBoxPlugin.USER_DEFINED_URI), createLinkrelationValues());

        // The model takes its entries from the constraint, so the combo order matches
        // createLinkrelationValues.
        mLinkHeaderChooserModel = new LinkHeaderChooserModel(mLinkRelationBindingConstraint.getChoices().toArray());

        mLinkRelation = new JComboBox(mLinkHeaderChooserModel);

    }



    private static final String COM_DRASATIA_STUDIO_BROWSERBOX_LINKHEADERS = "com.drasatia.studio.browserbox.linkheaders";

    /**
     * Starts with the user-defined label and then appends the property's comma-separated entries
     * in order, untrimmed and with duplicates kept; for example "alpha,beta" yields three choices:
     * the label, "alpha" and "beta".
     */
    private List<String> createLinkrelationValues() {
        List<String> values = new ArrayList<String>();
        values.add(getString(BrowserBoxPlugin.USER_DEFINED_URI));
        if (System.getProperty(COM_DRASATIA_STUDIO_BROWSERBOX_LINKHEADERS) != null) {
            values.addAll(Arrays.asList(System.getProperty(COM_DRASATIA_STUDIO_BROWSERBOX_LINKHEADERS).split(",")));
        }
        return values;

    }

    @Override
    public void initLayout() {
        setOpaque(false);
        // Columns are right-aligned labels, a gap, a fixed 120-dialog-unit field column, a gap, a
        // button column and a growing filler; content sits on odd rows, with spacing rows between
        // them.
        setLayout(new FormLayout("r:p,2dlu,120dlu,2dlu,p,f:0:g",
                "p,4dlu,p," +
                        "6dlu,p,6dlu,p,4dlu,p," +
                        "2dlu,p,12dlu," +
                        "p,2dlu,p"));

        final CellConstraints cc = new CellConstraints();
        add(DefaultComponentFactory.getInstance().createSeparator(getString("settingsLabel")),
                cc.xyw(1, 1, 2, "l,c"));

        add(SwingHelper.createLabelFor(mLinkRelation, getString("linkRelation")), cc.xy(1, 3));
        // Spans from the field column to the filler, so the combo widens with the panel.
        add(mLinkRelation, cc.xyw(3, 3, 4));

        // Kept in a field so the combo listener can enable or disable the label together with the
        // URL field.
        mURLLabel = SwingHelper.createLabelFor(mURLTextField, getString("urlLabel"));
        add(mURLLabel, cc.xy(1, 5));
        add(mURLTextField, cc.xyw(3, 5, 4));

        add(DefaultComponentFactory.getInstance().createSeparator(getString("optionalLabel")),
                cc.xyw(1, 7, 2, "l,c"));

        add(SwingHelper.createLabelFor(mTitleTextField, getString("titleLabel")), cc.xy(1, 11));
        // The title field stays in the fixed-width column, which leaves column 5 free for the
        // reset button.
        add(mTitleTextField, cc.xy(3, 11));
        mResetTitleButton.setOpaque(false);
        add(mResetTitleButton, cc.xy(5, 11));
    }

    @Override
    public void initListeners() {
        mLinkRelation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent pActionEvent) {
                // Runs on each combo action and recomputes the state from the current selection,
                // so the URL controls always follow the chosen entry.
                boolean userDefinedURISelected = mLinkHeaderChooserModel.isUserDefinedURISelected();
                mURLTextField.setEnabled(userDefinedURISelected);
                mURLLabel.setEnabled(userDefinedURISelected);
            }
        });
    }

    /**
     * Assigned in initComponents and read by the combo model, so it must be set before any
     * selection check.
     */
    private MultipleChoiceBindingConstraint mLinkRelationBindingConstraint;

    public MultipleChoiceBindingConstraint getLinkRelationBindingConstraint() {
        return mLinkRelationBindingConstraint;
    }

    private class LinkHeaderChooserModel extends DefaultComboBoxModel {
        public LinkHeaderChooserModel(Object[] pObjects) {
            super(pObjects);
        }

        public boolean isUserDefinedURISelected() {
            // True only when the selected entry equals the constraint's default value.
            return getSelectedItem().equals(mLinkRelationBindingConstraint.getDefaultValue());
        }
    }
}
