/*
 * Two XML pull-parser helpers: reading one boolean attribute of the current tag by its local name,
 * and skipping a whole element with everything inside it.
 */
package com.jalvibex.library.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Reads the library's own attributes in the app's layout files. */
public final class TraceLog {

    private TraceLog() {
    }

    /** The boolean value of an attribute of the current tag, found by its name in any namespace. */
    public static boolean getBooleanAttribute(Context context, XmlResourceParser parser, String name, boolean defaultValue) {
        // Namespaces are ignored and the first attribute with the name wins, so android:x and
        // app:x both answer for x.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeBooleanValue(i, defaultValue);
            }
        }
        return defaultValue;
    }

    /** Moves the parser past the end of the current tag and all it holds. */
    public static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The parser must stand on the START_TAG being skipped. For <a><b/></a> starting at <a>, b
        // raises the depth to 2 and then back to 1, and a's end tag brings it to 0, leaving that
        // END_TAG as the current event.
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // A document that ends early stops the skip without an exception.
                    return;
                default:
                    break;
            }
        }
    }
}
