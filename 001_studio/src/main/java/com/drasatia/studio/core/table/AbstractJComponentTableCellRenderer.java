/*
 * Lets a composite JComponent serve as a table cell renderer, with color changes passed on to its
 * children.
 */
package com.drasatia.studio.core.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

/**
 * Helper class to render JComponents as table cell renderers.
 */
public abstract class AbstractJComponentTableCellRenderer extends JComponent implements TableCellRenderer {

  @Override
  public void setBackground( Color pBackground ) {
    super.setBackground( pBackground );
    // Only direct children are recolored, so components nested inside them keep their own colors.
    for( Component component : getComponents() ) {
      component.setBackground( pBackground );
    }
  }

  @Override
  public void setForeground( Color pForeground ) {
    super.setForeground( pForeground );
    for( Component component : getComponents() ) {
      component.setForeground( pForeground );
    }
  }

}
