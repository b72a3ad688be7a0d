/*
 * Draws and handles a delete button in each row of a WeeklyPattern table. A renderer button and an
 * editor button are set up the same way, and on every call each gets a fresh action tied to the
 * row being drawn. Row 0 gets an empty action, so the first pattern can't be removed. Only a click
 * on the editor button removes a row from the shared table model.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.WeeklyPattern;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.Disposable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.Validate;

public final class DeleteRowCellEditor extends AbstractCellEditor implements
         TableCellRenderer, TableCellEditor, Disposable
{

   private final ResourceRecorder mResourceRecorder;

   private final ArrayListTableModel<WeeklyPattern> mPatternTableModel;

   /**
    * JTable paints every cell with the same renderer component, so a separate editor button is
    * needed to take real clicks.
    */
   private final JButton mRendererButton;

   private final JButton mEditorButton;



   public DeleteRowCellEditor(final ResourceRecorder pResourceRecorder,
            final ArrayListTableModel<WeeklyPattern> pPatternTableModel)
   {
      Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
      Validate.notNull(pPatternTableModel, "Model may not be null");

      mResourceRecorder = pResourceRecorder;
      mPatternTableModel = pPatternTableModel;
      mRendererButton = createButton();
      mEditorButton = createButton();
   }



   private JButton createButton()
   {
      final ComponentFactory factory = ComponentFactory.getInstance();
      final JButton button = factory.createButton(null);
      button.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.BLACK));
      button.setOpaque(false);
      // A non-focusable button does not take keyboard focus away from the table when clicked.
      button.setFocusable(false);
      button.setContentAreaFilled(false);
      return button;
   }



   public void dispose()
   {
      mResourceRecorder.disposeAll();
   }



   public Object getCellEditorValue()
   {
      // There is no value to commit; the matching column's setValue ignores whatever it receives.
      return null;
   }



   public Component getTableCellRendererComponent(final JTable pTable,
            final Object pValue, final boolean pSelected, final boolean pHasFocus,
            final int pRow, final int pColumn)
   {
      // Row 0 gets a do-nothing action with empty text, which leaves its button blank.
      final Action action =
               pRow > 0 ? new RemoveAction(pRow) : new ConfiguredAction.NoAction("");
      mRendererButton.setAction(action);
      mRendererButton.setEnabled(pTable.isEnabled());
      return mRendererButton;
      }



   public Component getTableCellEditorComponent(final JTable pTable,
            final Object pValue, final boolean pSelected, final int pRow,
            final int pColumn)
   {
      final Action action =
               pRow > 0 ? new RemoveAction(pRow) : new ConfiguredAction.NoAction("");
      mEditorButton.setAction(action);
      mEditorButton.setEnabled(pTable.isEnabled());
      return mEditorButton;
      }

   /**
    * Captures its row index when it is created, which stays correct because a new action is made
    * each time a cell is drawn or edited.
    */
   private class RemoveAction extends StudioAction
   {

      private final int mRow;



      public RemoveAction(final int pRow)
      {
         super(DeleteRowCellEditor.class.getName() + ".RemoveAction");
         mRow = pRow;
      }



      public void actionPerformed(final ActionEvent pEvent)
      {
         // Only the editor button removes the row.
         if (pEvent.getSource() == mEditorButton) {
            // Editing is stopped before the row is removed, so the table does not keep editing a
            // row whose index has just shifted.
            cancelCellEditing();
            mPatternTableModel.remove(mRow);
            }
      }
   }
}
