// Stand-in for RealObjects edit-on's TableSelectionMenu: a popup grid on which the user picks the
// number of rows and columns of a new table.
package com.realobjects.util.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

public class TableSelectionMenu extends JPopupMenu {

    private static final int CELL = 18;
    private static final int SIZE = 8;

    private final EventListenerList mListeners = new EventListenerList();
    private int mRows = 1;
    private int mColumns = 1;

    public TableSelectionMenu() {
        JComponent grid = new JComponent() {
            @Override
            protected void paintComponent(Graphics pGraphics) {
                for (int r = 0; r < SIZE; r++) {
                    for (int c = 0; c < SIZE; c++) {
                        pGraphics.setColor(r < mRows && c < mColumns ? UIManager.getColor("List.selectionBackground")
                                                                     : Color.WHITE);
                        pGraphics.fillRect(c * CELL + 1, r * CELL + 1, CELL - 2, CELL - 2);
                        pGraphics.setColor(Color.GRAY);
                        pGraphics.drawRect(c * CELL + 1, r * CELL + 1, CELL - 2, CELL - 2);
                    }
                }
            }
        };
        grid.setPreferredSize(new Dimension(SIZE * CELL + 1, SIZE * CELL + 1));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent pEvent) {
                mColumns = Math.max(1, Math.min(SIZE, pEvent.getX() / CELL + 1));
                mRows = Math.max(1, Math.min(SIZE, pEvent.getY() / CELL + 1));
                pEvent.getComponent().repaint();
            }

            @Override
            public void mouseReleased(MouseEvent pEvent) {
                mouseMoved(pEvent);
                setVisible(false);
                ActionEvent event = new ActionEvent(TableSelectionMenu.this, ActionEvent.ACTION_PERFORMED, "table");
                for (ActionListener listener : mListeners.getListeners(ActionListener.class)) {
                    listener.actionPerformed(event);
                }
            }
        };
        grid.addMouseListener(mouse);
        grid.addMouseMotionListener(mouse);
        add(grid);
    }

    public void addActionListener(ActionListener pListener) {
        mListeners.add(ActionListener.class, pListener);
    }

    public int getRows() {
        return mRows;
    }

    public int getColumns() {
        return mColumns;
    }
}
