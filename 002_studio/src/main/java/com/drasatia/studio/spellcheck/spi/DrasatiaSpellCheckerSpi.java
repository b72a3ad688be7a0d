package com.drasatia.studio.spellcheck.spi;

import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;

/**
 * Interface for providing implementation(s) of the DrasatiaSpellChecker.
 */
public interface DrasatiaSpellCheckerSpi {

    /**
     * Creates a implementation of the {@link DrasatiaSpellChecker}
     * 
     * @return The created implementation instance
     */
    DrasatiaSpellChecker createSpellChecker();

}
