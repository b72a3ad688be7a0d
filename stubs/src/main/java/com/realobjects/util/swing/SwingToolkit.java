// Stand-in for RealObjects edit-on's SwingToolkit: platform key strokes.
package com.realobjects.util.swing;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;

import javax.swing.KeyStroke;

public final class SwingToolkit {

    private SwingToolkit() {
    }

    /**
     * The key stroke of pKey with the platform's menu shortcut key (Ctrl, or Command on a Mac) and
     * the given modifiers.
     */
    public static KeyStroke getKeyStroke(int pKey, boolean pMenuShortcut, boolean pAlt, boolean pShift) {
        int modifiers = 0;
        if (pMenuShortcut) {
            modifiers |= GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
                                                          : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        }
        if (pAlt) {
            modifiers |= InputEvent.ALT_DOWN_MASK;
        }
        if (pShift) {
            modifiers |= InputEvent.SHIFT_DOWN_MASK;
        }
        return KeyStroke.getKeyStroke(pKey, modifiers);
    }
}
