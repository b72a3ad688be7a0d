/*
 * Wraps one BoxPlugin's UI in a panel with a header row above the plugin's own component. The
 * header holds a title label with an icon that follows the plugin's "title" and "icon" property
 * changes, then the plugin's available actions as buttons. On Windows those buttons sit in a
 * non-floating toolbar; on other platforms they are bare icon buttons. showConfigurationDialog
 * hands back to the owning BoxContainerUI, which opens its configuration dialog on this box.
 */
package com.drasatia.studio.core.box;

import com.drasatia.studio.box.BoxPlugin;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.apache.commons.lang.Validate;

public class BoxUI implements UIInitSequence {

    private final BoxPlugin mPlugin;
    private final BoxContainerUI mBoxContainer;
    private JPanel mPanel;
    private JLabel mTitleLabel;

    private static final String ACTION_SHOW_CONFIGURATION =
        "com.drasatia.studio.core.box.BoxUI.showConfigurationDialog";

    public BoxUI(final BoxPlugin pPlugin, final BoxContainerUI pBoxContainer) {
        // Both arguments are required; a null throws IllegalArgumentException from Validate before
        // any component is built.
        Validate.notNull(pPlugin, "BoxPlugin may not be null");
        Validate.notNull(pBoxContainer, "BoxContainerUI may not be null");

        mPlugin = pPlugin;
        mBoxContainer = pBoxContainer;

        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        mPanel = new JPanel();
        mTitleLabel =
            new JLabel(mPlugin.getUI().getTitle(), mPlugin.getUI().getIcon(),
                SwingConstants.LEFT);

    }

    @Override
    public void initListeners() {
        // Changes arrive as property events, so the label updates in place without rebuilding the
        // box.
        mPlugin.getUI().addPropertyChangeListener("title",
            new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    mTitleLabel.setText((String) evt.getNewValue());
                }
            });

        mPlugin.getUI().addPropertyChangeListener("icon",
            new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    mTitleLabel.setIcon((Icon) evt.getNewValue());
                }
            });
    }

    @Override
    public void initLayout() {
        ButtonBarBuilder builder = new ButtonBarBuilder();

        // The column is left aligned, has zero minimum width and grows, so the label takes all the
        // width the action buttons leave and pushes them to the right.
        builder.appendColumn("l:0px:g");
        builder.add(mTitleLabel, new CellConstraints(1, 1));
        builder.nextColumn();

        ActionMap actions = mPlugin.getUI().getAvaliableActions();

        // A plugin that returns null is treated as having no actions, so no gap or buttons are
        // added.
        if (actions == null) {
            actions = new ActionMap();
        }

        if (actions.size() > 0) {
            builder.addUnrelatedGap();

            if (Platform.Windows.equals(Platform.get())) {
                addActionsWindows(builder, actions);
            }
            else {
                addActions(builder, actions);
            }
        }

        mPanel.setLayout(new BorderLayout());
        mPanel.add(builder.getPanel(), BorderLayout.NORTH);
        // With no constraint, BorderLayout puts the plugin component in the center, filling the
        // space below the header.
        mPanel.add(mPlugin.getUI().getRootComponent());
    }

    @SuppressWarnings("serial")
    private void addActionsWindows(ButtonBarBuilder pBuilder, ActionMap pActions) {
        JToolBar toolbar = new JToolBar();

        toolbar.setFloatable(false);

        for (Object key : pActions.keys()) {
            final Action action = pActions.get(key);
            final JButton button = new JButton(action);

            // The action map key becomes the button's action command, so the action can read which
            // key fired it.
            button.setActionCommand(key.toString());
            SwingHelper.preventClickingFromFocusing(button);
            toolbar.add(button);
        }

        pBuilder.addFixed(toolbar);
    }

    private void addActions(ButtonBarBuilder pBuilder, ActionMap pActions) {
        @SuppressWarnings("serial")
        Object[] keys = pActions.keys();

        for (int i = 0; i < keys.length; i++) {
            final Action action = pActions.get(keys[i]);

            // A related gap goes between buttons but not before the first: three actions give
            // button, gap, button, gap, button.
            if (i != 0) {
                pBuilder.addRelatedGap();
            }

            pBuilder.addFixed(new JButton(action) {
                {
                    setOpaque(false);
                    setBorder(null);
                    // Clears any text the action supplies, so only its icon shows, with no border,
                    // rollover or focus.
                    setText(null);
                    setFocusable(false);
                    setBorderPainted(false);
                    setRolloverEnabled(false);
                }
            });
        }

    }

    @Override
    public void initState() {

    }

    @Override
    public JComponent getRootComponent() {
        return mPanel;
    }

    @org.jdesktop.application.Action(name = ACTION_SHOW_CONFIGURATION)
    public void showConfigurationDialog() {
        // The container opens its configuration dialog with this box as the active one.
        mBoxContainer.configureBox(mPlugin);
    }
}
