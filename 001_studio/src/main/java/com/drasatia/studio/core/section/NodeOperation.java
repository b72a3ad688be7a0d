package com.drasatia.studio.core.section;

/**
 * Enum encapusulating operation on nodes.
 * <p/>
 * NO_OP is used when we don't know what is happening or have nothing to update, however the state needs to be carried on
 *
 */
public enum NodeOperation {
    /**
     * NO_OP keeps the state moving through when nothing needs updating.
     */
    NO_OP, INSERT, UPDATE, DELETE;
}
