package com.lannera.point.util;

import android.database.MatrixCursor;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared preferences are handled by XML files that look like this:
 * {@literal
 * <map>
 *     <boolean name="key1" value="true">
 *     <int name="key2" value="1000">
 * </map>
 * }
 *
 * This class offers a way to parse an input stream that contains shared preferences XML file content.
 */
public class XmlParser {

    // We don't use namespaces
    private static final String ns = null;

    /**
     * This parser is used when parsing shared prefs during import
     * and writes the parsed key & value pairs to shared prefs
     *
     * @param in
     * @throws XmlPullParserException
     * @throws IOException
     */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        // One-shot flag. It stays empty until the first event without text, and ends parsing on
        // the second.
        String left = "";
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Each text event, such as whitespace between tags, hands over to readPrefAndPut. That
            // method consumes events up to the next end tag, which for a self-closing entry is
            // that entry's own end.
            while (parser.next() != XmlPullParser.END_TAG) {
                try {
                    String text = parser.getText();
                    if (text.equals(null)) {
                        if (left.equals("")) {
                            left = "-";
                            continue;
                        } else {
                            return;
                        }
                    }
                } catch (Exception e) {
                    // an event without text is skipped once; a second one ends the parsing
                    if (left.equals("")) {
                        left = "-";
                        continue;
                    } else {
                        return;
                    }
                }
                // The first entry attribute becomes the key and the second becomes the value, so
                // attribute order in the file matters. A string entry has only the key attribute
                // and its value as the element's text.
                readPrefAndPut(parser);
            }
        } catch (Exception e) {
            // Any failure, including a bad number in typePut, stops the whole import. Entries
            // already written stay in preferences.
            Logging.debug("TEST","Parsing the xml resulted in error: " + e.getLocalizedMessage());
            throw e;
        } finally {
            Logging.debug("TEST","End of parsing the prefs file");
            // The stream is always closed here, so callers must not reuse it.
            in.close();
        }
    }

    /**
     * This parser is used when parsing shared prefs during exports
     * it parses a cursor instead of writing to shared prefs.
     *
     * @param in
     * @throws XmlPullParserException
     * @throws IOException
     */
    public MatrixCursor parse(InputStream in, boolean transfer) throws XmlPullParserException, IOException {
        // The content looks like this:
        /*"type" | "key" | values
         "boolean"  "name"   "TRUE"
         "int"      "name"   "1"
          */
        MatrixCursor cursor = new MatrixCursor(
                new String[]{ "type", "key", "value" }
        );
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Runs to the end of the document. On error the cursor still returns holding the rows
            // added so far.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                readPrefAndWriteCursor(parser, cursor);
            }
        } catch (Exception e) {
            Logging.debug("TEST","Parsing the xml resulted in error: " + e.getLocalizedMessage());
        } finally {
            Logging.debug("TEST","End of parsing the prefs file");
            in.close();
        }

        return cursor;
    }

    /**
     * This parser is used when parsing shared prefs during import
     * and uses a self written method to write key & value pairs
     * in the current methods type and put it in shared prefs
     *
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void readPrefAndPut(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String key = "";

            for(int i = 0; i < parser.getAttributeCount(); i++) {
                if(i == 0) {
                    Logging.debug("TEST", "Parsing key: " + parser.getAttributeValue(i));
                    key = parser.getAttributeValue(i);
                } else if(i == 1) {
                    String value = parser.getAttributeValue(i);
                    String type = parser.getName();
                    typePut(type, key, value);
                }
            }
            // a named string holds its value as text; the strings of a set have no name
            if (parser.getName().equals("string") && !key.equals("")) {
                typePut("string", key, parser.nextText());
            }
        }
    }

    /**
     * This parser is used when parsing shared prefs during exports
     * it parses a cursor instead of writing to shared prefs.
     *
     * @param parser
     * @param cursor
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void readPrefAndWriteCursor(XmlPullParser parser, MatrixCursor cursor)
            throws XmlPullParserException, IOException {

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String key = "";

            // Same attribute-order rule as readPrefAndPut: index 0 is the key and index 1 is the
            // value, and a named string's value is its text.
            for(int i = 0; i < parser.getAttributeCount(); i++) {
                if(i == 0) {
                    Logging.debug("TEST_TRANSFER", "Parsing key: " + parser.getAttributeValue(i));
                    key = parser.getAttributeValue(i);
                } else if(i == 1) {
                    String value = parser.getAttributeValue(i);
                    String type = parser.getName();
                    cursor.addRow(new Object[] {
                            type, key, value
                    });
                }
            }
            if (parser.getName().equals("string") && !key.equals("")) {
                cursor.addRow(new Object[] {
                        "string", key, parser.nextText()
                });
            }
        }
    }

    /**
     * Helper method that performs a different action in dependence of the value type
     *
     * @param type
     * @param key
     * @param value
     */
    private void typePut(String type, String key, String value) {
        // Unknown type names are skipped without effect. Boolean.valueOf gives true only for
        // "true" in any case. Malformed int, long or float text throws NumberFormatException up to
        // parse.
        switch (type) {
            case "string":
                Preferences.putString(key, value);
                break;
            case "int":
                Preferences.putInt(key, Integer.valueOf(value));
                break;
            case "long":
                Preferences.putLong(key, Long.valueOf(value));
                break;
            case "boolean":
                Preferences.putBoolean(key, Boolean.valueOf(value));
                break;
            case "float":
                Preferences.putFloat(key, Float.valueOf(value));
                break;
            default:
                break;
        }
    }
}
