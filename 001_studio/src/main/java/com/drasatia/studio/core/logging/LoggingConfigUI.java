/*
 * Swing dialog for viewing and editing the per-logger levels kept by the JDKLogConfig service
 * registered on GlobalBus as "/JDKLogConfig". The table model is filled from the service's level
 * map. It must exist before initComponents builds the table on it and before initListeners
 * attaches to it. Each edit (adding a logger, changing a level cell, deleting rows) goes straight
 * to the service, which changes the live logger level and enables Save. Save or Escape writes the
 * map to disk and disables Save when that works.
 */
package com.drasatia.studio.core.logging;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import neo.nursery.GlobalBus;

import org.apache.commons.lang.StringUtils;

public final class LoggingConfigUI implements UIInitSequence {

    private JDialog mLoggingDialog;
    private Window mWindow;
    private JTable mLoggersTable;
    private JPanel mRootPanel;
    private JComboBox<Level> mLogLevel;
    private DefaultTableModel mLoggersTableModel;
    private JTextField mLoggerNameField;
    private JButton mAddLoggerButton;
    private JButton mSaveLogConfigButton;
    private JButton mRemoveLoggerButton;
    private JDKLogConfig mLogConfig;

    public LoggingConfigUI(Window pWindow) {
        mWindow = pWindow;
        // The cast throws ClassCastException if the registered object has another type; the rest
        // of the class uses mLogConfig without null checks.
        mLogConfig = (JDKLogConfig) GlobalBus.lookupSafe("/JDKLogConfig");

        // Called last so mWindow and mLogConfig are set before the init methods run.
        SwingHelper.initialize(this);
    }

    public void initModels() {
        // Column 0 holds the logger name, column 1 its Level object; the listeners read both back
        // by model index.
        mLoggersTableModel = new DefaultTableModel(new String[]{"Logger Name", "Logger Level"}, 0);

        Set<Map.Entry<String, Level>> entrySet = mLogConfig.getLoggingLevels().entrySet();
        for (Map.Entry<String, Level> entry : entrySet) {
            mLoggersTableModel.addRow(new Object[]{entry.getKey(), entry.getValue()});
        }
    }

    public void initCommands() {

    }

    public void initComponents() {
        mRootPanel = new JPanel();

        // Modeless, so the parent window stays usable while the dialog is open.
        mLoggingDialog = new JDialog(mWindow, Dialog.ModalityType.MODELESS);
        mLoggingDialog.setName("com.drasatia.swing.util.LoggingDialog");
        mLoggingDialog.setTitle("Logging Config");

        // OFF and ALL are not offered, so a loaded OFF or ALL level shows in the table but cannot
        // be chosen again in the editor.
        Level[] levels = {Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST};
        mLogLevel = new JComboBox<Level>(levels);

        mLoggersTable = new JTable(mLoggersTableModel) {
            // Editing a level cell picks from the same seven levels and writes the chosen Level
            // into the model, which fires the UPDATE handled in initListeners.
            DefaultCellEditor cellEditor = new DefaultCellEditor(new JComboBox(levels));

            @Override
            public boolean isCellEditable(int row, int column) {
                // Columns can be reordered by dragging, so the view index is mapped to the model
                // column first.
                int modelColumn = convertColumnIndexToModel(column);

                if (modelColumn == 0) {
                    // Names stay read-only because the name is the key in the service map.
                    return false;
                } else {
                    return true;
                }
            }

            public TableCellEditor getCellEditor(int row, int column) {
                int modelColumn = convertColumnIndexToModel(column);
                if (modelColumn == 1) {
                    return cellEditor;
                } else {
                    return super.getCellEditor(row, column);
                }
            }
        };
        // Sorting makes view rows differ from model rows; removeTableRows converts them.
        mLoggersTable.setAutoCreateRowSorter(true);

        mLoggerNameField = new JTextField();
        mAddLoggerButton = new JButton("Add Logger");
        mSaveLogConfigButton = new JButton("Save Config");
        // Kept disabled until there is an unsaved change.
        mSaveLogConfigButton.setEnabled(false);
        mRemoveLoggerButton = new JButton("Delete Selected");
    }

    public void initListeners() {
        mAddLoggerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String loggerName = mLoggerNameField.getText();
                Level loggerLevel = (Level) mLogLevel.getSelectedItem();

                // Blank names are ignored; with a non-null level, setLoggingLevel always returns
                // true, so the row is added.
                if (StringUtils.isNotBlank(loggerName) && mLogConfig.setLoggingLevel(loggerName, loggerLevel)) {
                    mLoggersTableModel.addRow(new Object[]{loggerName, loggerLevel});
                    mSaveLogConfigButton.setEnabled(true);
                }
            }
        });

        mSaveLogConfigButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A failed save is logged by the service and returns false, leaving Save enabled.
                if (mLogConfig.saveLoggingLevels())
                    mSaveLogConfigButton.setEnabled(false);
            }
        });

        mLoggersTableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Only cell edits matter here; addRow and removeRow fire INSERT and DELETE, whose
                // paths already update the service.
                if (e.getType() == TableModelEvent.UPDATE) {
                    int row = e.getFirstRow();
                    String loggerName = mLoggersTableModel.getValueAt(row, 0).toString();
                    Level loggerLevel = (Level) mLoggersTableModel.getValueAt(row, 1);

                    mLogConfig.setLoggingLevel(loggerName, loggerLevel);
                    mSaveLogConfigButton.setEnabled(true);
                }
            }
        });

        // Escape hides the dialog and saves the configuration
        SwingHelper.bindAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                mLoggingDialog.setVisible(false);
                // Save is disabled only when the write works, so a failed save stays visible.
                mSaveLogConfigButton.setEnabled(!mLogConfig.saveLoggingLevels());
            }
        }, mRootPanel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Table row removal
        SwingHelper.bindAction(new AbstractAction() {
            public void actionPerformed(ActionEvent pE) {
                removeTableRows(pE);
            }
        }, mLoggersTable, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);

        mRemoveLoggerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pE) {
                removeTableRows(pE);
            }
        });
    }


    private void removeTableRows(ActionEvent pE) {
        int[] selectedRows = mLoggersTable.getSelectedRows();
        if (selectedRows != null) {
            // Selection is in view order; the table may be sorted
            for (int i = 0; i < selectedRows.length; i++) {
                // Selection is in view order and the table may be sorted.
                selectedRows[i] = mLoggersTable.convertRowIndexToModel(selectedRows[i]);
            }
            Arrays.sort(selectedRows);
            // Sorted and removed from the highest model index down. With model rows 2 and 5
            // selected, removing 5 first leaves row 2 in place. Removing 2 first would shift old
            // row 5 to 4.
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                // A null level clears the logger's own level and drops its map entry.
                mLogConfig.setLoggingLevel(mLoggersTableModel.getValueAt(selectedRows[i], 0).toString(), null);
                mLoggersTableModel.removeRow(selectedRows[i]);
            }
            // Enabled even when no row was selected.
            mSaveLogConfigButton.setEnabled(true);
        }
    }

    public void initLayout() {
        mRootPanel.setLayout(new BorderLayout());
        mRootPanel.setBorder(Borders.DIALOG_BORDER);

        JScrollPane scrollPane = new JScrollPane(mLoggersTable,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(500, 100));
        mRootPanel.add(scrollPane, BorderLayout.CENTER);

        mLoggerNameField.setPreferredSize(new Dimension(250, 20));

        ButtonBarBuilder builder = new ButtonBarBuilder();
        builder.setDefaultButtonBarGapBorder();
        builder.addGlue();
        builder.addFixed(mLoggerNameField);
        builder.addRelatedGap();
        builder.addFixed(mLogLevel);
        builder.addRelatedGap();
        builder.addFixed(mAddLoggerButton);
        builder.addRelatedGap();
        builder.addFixed(mSaveLogConfigButton);
        builder.addRelatedGap();
        builder.addFixed(mRemoveLoggerButton);
        mRootPanel.add(builder.getPanel(), BorderLayout.SOUTH);

        mLoggingDialog.setContentPane(mRootPanel);
    }

    public void initState() {
        // Closing only hides the dialog, so getDialog can show it again; unlike Escape, closing
        // does not save.
        mLoggingDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    public JDialog getDialog() {
        // The class never shows the dialog itself; the caller makes it visible.
        return mLoggingDialog;
    }
}
