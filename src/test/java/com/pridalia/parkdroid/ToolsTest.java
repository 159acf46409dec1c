/*
 * Checks Tools.decodeDist: codes 0 to 252 come back unchanged as centimetres, while 253, 254 and
 * 255 become 388, 389 and 390, which are read as no distance.
 */
package com.pridalia.parkdroid;

import static org.junit.Assert.assertEquals;

import com.pridalia.parkdroid.util.Tools;

import org.junit.Test;

/** The distance codes that every screen reads. */
public class ToolsTest {

    @Test
    public void ordinaryCodesAreCentimetresAndTheTopCodesSayNoDistance() {
        assertEquals(Integer.valueOf(0), Tools.decodeDist(0));
        assertEquals(Integer.valueOf(105), Tools.decodeDist(105));
        assertEquals(Integer.valueOf(252), Tools.decodeDist(252));
        assertEquals(Integer.valueOf(388), Tools.decodeDist(253));
        assertEquals(Integer.valueOf(389), Tools.decodeDist(254));
        assertEquals(Integer.valueOf(390), Tools.decodeDist(255));
    }
}
