package com.drasatia.abdera.vdf;

/**
 * Whether an update service shows a field: always, never, or once its value has changed.
 */
public enum Visibility {
    /**
     * Annotation maps attribute text here, for example "visible-if-changed" to VISIBLE_IF_CHANGED.
     */
    HIDDEN, VISIBLE, VISIBLE_IF_CHANGED
}
