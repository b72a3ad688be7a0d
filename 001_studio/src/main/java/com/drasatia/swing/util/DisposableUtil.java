package com.drasatia.swing.util;

import com.drasatia.swing.Disposable;

import java.awt.Component;
import java.awt.Container;

/**
 * Disposal of component trees.
 */
public final class DisposableUtil {

    private DisposableUtil() {
    }

    /**
     * Disposes of every {@link Disposable} component below the given one. The children of a
     * disposable component are left to it.
     */
    public static void disposeChildren(Component pComponent) {
        // A component that is not a container has no children, so there is nothing to do.
        if (!(pComponent instanceof Container)) {
            return;
        }
        // The given component itself is never disposed.
        for (Component child : ((Container) pComponent).getComponents()) {
            // A disposable child is disposed and not descended into, since its children are left
            // to it.
            if (child instanceof Disposable) {
                ((Disposable) child).dispose();
            } else {
                disposeChildren(child);
            }
        }
    }
}
