/*
 * Checks that each rating level from 0 to 4 converts to a stored relevance string and back
 * unchanged, that level 4 is stored as "1", and that a relevance which is not a number is
 * rejected.
 */
package com.drasatia.studio.core.editors.tag;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagRelevanceUtilTest {

    @Test
    public void everyRatingLevelSurvivesTheRoundTripThroughTheStoredRelevance() {
        for (int level = 0; level < 5; level++) {
            assertEquals(level, TagRelevanceUtil.convertToInteger(TagRelevanceUtil.convertToDouble(level)));
        }
        // The top level, 4, is stored as the full relevance "1".
        assertEquals("1", TagRelevanceUtil.convertToDouble(4));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRelevanceThatIsNoNumberIsRefused() {
        TagRelevanceUtil.convertToInteger("high");
    }
}
