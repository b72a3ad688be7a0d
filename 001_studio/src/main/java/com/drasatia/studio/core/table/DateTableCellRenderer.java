package com.drasatia.studio.core.table;

import com.drasatia.studio.core.ContentStudio;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a date in the display format, and shows the full date and time
 * when hovering over a table cell.
 */
public class DateTableCellRenderer extends DefaultTableCellRenderer {

  @Override
  protected void setValue( Object pValue ) {
    // A value that is not a Date throws ClassCastException; null yields an empty cell and tooltip.
    Date date = (Date)pValue;
    if( date != null ) {
      setText( ContentStudio.getDateDisplayFormat().format( date ) );
      // The tooltip uses the default locale's long date and time, independent of the cell's
      // display format.
      setToolTipText( DateFormat.getDateTimeInstance(
            DateFormat.LONG,
            DateFormat.LONG ).format( date ) );
    } else {
      setText( "" );
      setToolTipText( "" );
    }
  }

}
