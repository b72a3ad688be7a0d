package com.drasatia.abdera.vdf;

/**
 * What part of a chosen feed entry becomes the value of a collection field.
 */
public enum Select {
    /**
     * LOCATOR takes the entry's vaext:locator, described at VizAtomExtensionConstants.LOCATOR.
     */
    TITLE, CONTENT, LINK, LOCATOR
}
