package com.drasatia.swing;

/**
 * A {@link UIInitSequence} that must be disposed of.
 */
public interface DisposableUIInitSequence extends UIInitSequence, Disposable {
}
