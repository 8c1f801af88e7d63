/*
 * Checks that Date reads fields by name through getPath, writes only year, month and day through
 * setPath, and prints those three joined with slashes.
 */
package com.kwai.network.sdk.core.funnel.collector.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DateTest {
    @Test
    public void readsAndWritesFieldsByName() {
        Date date = new Date();
        date.setPath("year", 2026);
        date.setPath("month", 3);
        date.setPath("day", 7);
        date.weekday = 6;
        assertEquals(2026, date.getPath("year"));
        assertEquals(3, date.getPath("month"));
        assertEquals(7, date.getPath("day"));
        assertEquals(6, date.getPath("weekday"));
        // A name with no field reads as null rather than throwing.
        assertNull(date.getPath("hour"));
        assertEquals("2026/3/7", date.toString());
        // weekday can be read by name but not written, and an unknown name can't be written
        // either; both throw IllegalArgumentException.
        for (String name : new String[] {"weekday", "hour"}) {
            try {
                date.setPath(name, 1);
                fail(name);
            } catch (IllegalArgumentException expected) { }
        }
    }
}
