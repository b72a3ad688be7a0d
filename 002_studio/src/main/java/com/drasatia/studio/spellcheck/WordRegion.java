package com.drasatia.studio.spellcheck;

/**
 * Defines a region within a text, typically this would be the position of a
 * word within a text
 * 
 */
public final class WordRegion {

    /**
     * Start offset of the word
     */
    private final int mStart;
    /**
     * Length of word
     */
    private final int mLength;


    /**
     * Constructs a region with the specified start and length
     * 
     * @param pStart
     *            The starting offset
     * @param pLength
     *            Length
     */
    public WordRegion(final int pStart, final int pLength) {
        // No checks are made, so a negative start or a zero or negative length is accepted. Start
        // 4 with length 5 covers offsets 4 to 8, ending before 9.
        mStart = pStart;
        mLength = pLength;
    }

    /**
     * Returns the start of the region
     */
    public int getStart() {
        return mStart;
    }


    /**
     * @return the length
     */
    public int getLength() {
        return mLength;
    }


    /**
     * Returns a string representation of the region, i.e a display string of the
     * start and length
     */
    @Override
    public String toString() {
        // A region with start 4 and length 5 prints as "Start: 4 Length: 5".
        return String.format("Start: %s Length: %s", mStart, mLength);
    }
}
