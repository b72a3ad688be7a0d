/*
 * Checks that the adapter maps a checker's misspelt words, given relative to the checked region,
 * into start and end offsets in the whole text. Without a checker set, it reports no words.
 */
package com.drasatia.studio.core.editors.spellcheck.martha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.studio.spellcheck.SpellCheckerResult;
import com.drasatia.studio.spellcheck.WordRegion;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MarthaSpellCheckerAdapterTest {

    @Test
    public void misspelledWordsAreGivenAsStartAndEndInTheWholeText() {
        // the checker answers from the second word on, the word relative to the checked region
        DrasatiaSpellChecker checker = (DrasatiaSpellChecker) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DrasatiaSpellChecker.class}, (pProxy, pMethod, pArgs) ->
                new SpellCheckerResult(new WordRegion(4, 10), Arrays.asList(new WordRegion(5, 5))));
        MarthaSpellCheckerAdapter adapter = new MarthaSpellCheckerAdapter();
        // With no checker set, the adapter reports nothing.
        assertTrue(adapter.getMisspelledWords("the good wrods").isEmpty());

        adapter.setSpellChecker(checker);
        List<int[]> words = adapter.getMisspelledWords("the good wrods");

        assertEquals(1, words.size());
        // The region starts at 4 and is 10 long ("good wrods"), and the word lies at 5 with length
        // 5 within it. So the word starts at 4 + 5 = 9 and ends at 9 + 5 = 14.
        assertArrayEquals(new int[] {9, 14}, words.get(0));
    }
}
