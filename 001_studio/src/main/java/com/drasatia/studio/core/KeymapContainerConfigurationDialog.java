/*
 * Resizable dialog that shows a shortcut-key table model in a sorted table without grid lines,
 * with a single OK button. The constructor stores the model before SwingHelper.initialize so that
 * initComponents can build the table and its sorter from it. initLayout places the scroll pane and
 * button bar, and looks up the OK action by name in the application action map. Both OK and Escape
 * only hide the dialog.
 */
package com.drasatia.studio.core;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationActionMap;

public class KeymapContainerConfigurationDialog extends JDialog implements UIInitSequence {

    private static final String ACTION_OK = "com.drasatia.studio.core.KeymapContainerConfigurationDialog.ok";
    private JTable mTable;
    private JScrollPane mScrollPane;

    TableModel mModel;

    public KeymapContainerConfigurationDialog(final ShortcutKeyTableColumnConfiguration pColumnConfiguration,
            final JFrame pMainFrame, final Dialog.ModalityType pModeless) {
        super(pMainFrame, pModeless);
        setResizable(true);
        // The column configuration itself serves as the table model.
        mModel = pColumnConfiguration;

        setName(KeymapContainerConfigurationDialog.class.getName());
        SwingHelper.initialize(this);
    }

    // ========================================================================
    // UIInitSequence Implementation
    // ========================================================================

    @Override
    public void initModels() {
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        mTable = new JTable(mModel);
        mTable.setCellSelectionEnabled(true);
        mTable.setRowSelectionAllowed(true);
        mTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
        mTable.setSelectionModel(new DefaultListSelectionModel());
        final TableRowSorter rowSorter = new TableRowSorter(mModel);
        // Rows sort by column 0, and ties by column 2, both ascending.
        final RowSorter.SortKey[] sortingOrder = { new RowSorter.SortKey(0, SortOrder.ASCENDING),
                new RowSorter.SortKey(2, SortOrder.ASCENDING) };
        rowSorter.setSortKeys(Arrays.asList(sortingOrder));
        mTable.setRowSorter(rowSorter);
        // Fills the viewport height, so the white background also covers the empty area below the
        // last row.
        mTable.setFillsViewportHeight(true);
        mTable.setShowGrid(false);
        mTable.setBackground(Color.white);
        mScrollPane = new JScrollPane(mTable);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initLayout() {
        final ApplicationActionMap actionMap = Application.getInstance().getContext().getActionMap(this);
        final JButton okButton = new JButton(actionMap.get(ACTION_OK));
        final JPanel buttonBar = ButtonBarFactory.buildOKBar(okButton);
        buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);

        final JPanel content = new JPanel(new BorderLayout());
        content.setBorder(Borders.DIALOG_BORDER);
        content.add(mScrollPane, BorderLayout.CENTER);
        content.add(buttonBar, BorderLayout.SOUTH);
        getContentPane().add(content);
        // The content is already in the content pane, so getRootPane reaches the dialog's root
        // pane. Pressing Enter then triggers OK.
        content.getRootPane().setDefaultButton(okButton);
        // Bound WHEN_IN_FOCUSED_WINDOW, so Escape works whichever child has focus. It clicks OK,
        // so both paths go through ok().
        SwingHelper
                .bindAction(new AbstractAction() { // escape closes the dialog
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        okButton.doClick();
                    }
                }, content, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                        new int[] { JComponent.WHEN_IN_FOCUSED_WINDOW });

    }

    @Override
    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        // Depends on initLayout having added the content panel as the content pane's first child;
        // before that, this call throws.
        return (JComponent) getContentPane().getComponent(0);
    }

    // actions
    @Action(name = ACTION_OK)
    public void ok() {
        // The dialog is only hidden, not disposed, so it can be shown again.
        setVisible(false);
    }
}
