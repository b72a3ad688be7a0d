package com.drasatia.domain.index;

/**
 * Describes something that can be placed in an area of an index page.
 */
public interface ElementDescriptor {

    /**
     * Group descriptors are equal when these names are.
     */
    String getName();

    String getLabel();
}
