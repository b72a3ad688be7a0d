/*
 * Two-valued mode: NAVIGATE or SELECT.
 */
package com.drasatia.studio.core.tagging.admin;

public enum DialogMode {
    NAVIGATE,
    SELECT
}
