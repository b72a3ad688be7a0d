/*
 * Tests JSONMap parsing of JSON object text, directly and through the soft-crop Representation
 * that reads its output size and crop from such a map. Nested objects come back as maps and arrays
 * as JSONList. toString writes text that parses back to an equal map, and text whose top level is
 * not an object is refused.
 */
package com.drasatia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.studio.core.editors.softcrop.Representation;

import java.awt.Rectangle;

import org.junit.Test;

public class JSONMapTest {

    @Test
    public void aRepresentationReadsItsSizeAndCropFromJSON() {
        JSONMap map = new JSONMap("{\"output\":{\"width\":640,\"height\":480},\"crop\":{\"x\":1,\"y\":2,\"width\":30,\"height\":40}}");
        Representation representation = new Representation("wide", map);

        assertEquals(Integer.valueOf(640), representation.getOutputWidth());
        // The crop object's x, y, width and height become the Rectangle's fields in that order.
        assertEquals(new Rectangle(1, 2, 30, 40), representation.getCrop());

        representation.setOutputHeight(240);
        assertEquals(Integer.valueOf(240), representation.getOutputHeight());
        // Setting the output height changes only that value and leaves the width read from the
        // JSON.
        assertEquals(Integer.valueOf(640), representation.getOutputWidth());
    }

    @Test
    public void theJSONTextReadsBackAsTheSameMap() {
        JSONMap map = new JSONMap("{\"name\":\"plugin\",\"flags\":[\"autoinstall\"],\"size\":{\"ratio\":1.5},\"none\":null}");
        assertTrue(map.get("flags") instanceof JSONMap.JSONList);
        // The delta of 0 demands exactly 1.5, so the number must come back without rounding.
        assertEquals(1.5, map.getAsMap("size").getAsDouble("ratio"), 0.0);

        // The round trip must keep the nested list and map and the null value.
        assertEquals(map, new JSONMap(map.toString()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void textThatIsNoJSONObjectIsRefused() {
        // A JSON array at the top level is refused with IllegalArgumentException.
        new JSONMap("[1, 2]");
    }
}
