/*
 * Table column that holds the delete-row button. It has an empty header, and each cell's value is
 * the row's WeeklyPattern itself.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.WeeklyPattern;
import com.drasatia.swing.table.AbstractTableColumn;

public final class DeleteRowTableColumn extends AbstractTableColumn<WeeklyPattern>
{

   public String getName()
   {
      return "";
   }



   public Class<?> getType()
   {
      return WeeklyPattern.class;
   }



   @Override
   public Object getValue(final WeeklyPattern pPattern)
   {
      return pPattern;
   }



   public boolean isEditable()
   {
      // The column must be editable so the table installs the cell editor whose button performs
      // the delete.
      return true;
   }



   @Override
   public void setValue(final WeeklyPattern pPattern, final Object pValue)
   {
      // Nothing to set; the column only shows the row's pattern.
   }
}
