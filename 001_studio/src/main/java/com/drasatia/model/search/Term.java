package com.drasatia.model.search;

/**
 * One criterion of a search {@link Query}.
 */
public interface Term {
}
