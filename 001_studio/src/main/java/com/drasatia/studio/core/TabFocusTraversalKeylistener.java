/*
 * Key listener that moves keyboard focus on Tab and Shift+Tab, consuming the event so the
 * component itself never handles those keys.
 */
package com.drasatia.studio.core;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class TabFocusTraversalKeylistener extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent pKeyEvent) {
        if(pKeyEvent.getKeyCode() == KeyEvent.VK_TAB) {
            // Exact modifier comparison means Ctrl+Tab or Ctrl+Shift+Tab pass through untouched.
            if (pKeyEvent.getModifiers() == 0) {
                pKeyEvent.consume();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
            } else if (pKeyEvent.getModifiers() == KeyEvent.SHIFT_MASK) {
                pKeyEvent.consume();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
            }
        }
    }
}
