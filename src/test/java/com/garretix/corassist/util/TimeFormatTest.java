/*
 * Checks that a zero time gives the all-zero placeholder and that a non-zero time keeps the same
 * 19-character width.
 */
package com.garretix.corassist.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void unsetTimeShowsPlaceholder() {
        assertEquals("0000-00-00 00:00:00", TimeFormat.formatMillis(0));
        assertEquals(19, TimeFormat.formatMillis(1L).length());
    }
}
