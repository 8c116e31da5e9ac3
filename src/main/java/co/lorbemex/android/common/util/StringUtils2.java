/*
 * Joins the string forms of parts with a separator.
 */
package co.lorbemex.android.common.util;

/**
 * String helpers.
 */
public final class StringUtils2 {

    private StringUtils2() {
    }

    public static String join(Iterable<?> parts, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // A separator goes in only once the builder holds text. So parts "" and "a" give "a",
            // and null parts appear as "null".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }
}
