/*
 * Tests the character and word counting behind MaximumCharacterConstraint and its XHTML variant,
 * and that isValid accepts text up to the limit and also null.
 */
package com.drasatia.domain.constraint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaximumCharacterConstraintTest {

    @Test
    public void plainTextCountsEveryCharacter() {
        MaximumCharacterConstraint constraint = new MaximumCharacterConstraint(14);
        // one, two spaces, two, a newline and three make 3 + 2 + 3 + 1 + 5 = 14 characters, and
        // the double space still separates only three words.
        assertEquals(14, constraint.getCounter().getCharacterCount("one  two\nthree"));
        assertEquals(3, constraint.getCounter().getWordCount("one  two\nthree"));
        assertTrue(constraint.isValid("one  two\nthree"));
        // One more character, 15 in all, passes the limit of 14.
        assertFalse(constraint.isValid("one  two\nthree!"));
        assertTrue(constraint.isValid(null));
    }

    @Test
    public void xhtmlCountsOnlyTheText() {
        String xhtml = "<body>\n  <p>Hello&nbsp;w<b>orld</b></p><p>again</p>\n</body>";
        MaximumCharacterConstraint constraint = new MaximumCharacterXHTMLConstraint(17);
        // Tags and markup add nothing: the same text counts 17 characters and three words.
        assertEquals(17, constraint.getCounter().getCharacterCount(xhtml));
        assertEquals(3, constraint.getCounter().getWordCount(xhtml));
        assertTrue(constraint.isValid(xhtml));
        // A limit one below the count refuses the text, so the limit is inclusive.
        assertFalse(new MaximumCharacterXHTMLConstraint(16).isValid(xhtml));
    }
}
