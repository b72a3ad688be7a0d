package com.drasatia.studio.core.script.http;

/**
 * Kept by the script engine manager, which hands it to nothing: it needs no members.
 */
public class XMLHttpRequestFactory {
}
