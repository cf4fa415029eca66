/*
 * Parses a shared-preferences XML export with XmlParser.parse, flag true, and checks the resulting
 * MatrixCursor holds one row per entry in file order, with type, key and value as columns 0 to 2.
 */
package com.lannera.point.util;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    /**
     * One entry of each type; the long value 1234567890123 is past the int range.
     */
    private static final String PREFS = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
            + "    <boolean name=\"UNITS_METRIC\" value=\"false\" />\n"
            + "    <int name=\"BREAK_TIME\" value=\"90\" />\n"
            + "    <long name=\"LAST_EXERCISE_TIME\" value=\"1234567890123\" />\n"
            + "    <string name=\"LANGUAGE\">de</string>\n"
            + "</map>\n";

    @Test
    public void exportListsTypeKeyAndValue() throws Exception {
        MatrixCursor cursor = new XmlParser().parse(new ByteArrayInputStream(PREFS.getBytes(StandardCharsets.UTF_8)), true);

        // The root map element adds no row.
        assertEquals(4, cursor.getCount());
        cursor.moveToPosition(1);
        assertEquals("int", cursor.getString(0));
        assertEquals("BREAK_TIME", cursor.getString(1));
        assertEquals("90", cursor.getString(2));
        cursor.moveToPosition(3);
        assertEquals("string", cursor.getString(0));
        assertEquals("LANGUAGE", cursor.getString(1));
        // For a string entry the value comes from the element's text rather than a value
        // attribute.
        assertEquals("de", cursor.getString(2));
    }
}
