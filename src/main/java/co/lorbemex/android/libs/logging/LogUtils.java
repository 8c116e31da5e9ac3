/*
 * Helpers for LoggerImpl's message building and tag comparison.
 */
package co.lorbemex.android.libs.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

final class LogUtils {

    /**
     * Returns "" for null. If an UnknownHostException appears anywhere in the cause chain, it also
     * returns "" and prints no trace; otherwise it returns the full printed trace, causes
     * included.
     */
    static String getStackTraceString(Throwable tr) {
        if (tr == null) return "";

        // No stack trace when an unknown host is anywhere in the cause chain
        Throwable t = tr;
        while (t != null) {
            if (t instanceof UnknownHostException) return "";
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Compares text by content across CharSequence types. The order is: same reference, then null,
     * then length, then String.equals when both are Strings, then character by character. For
     * example, a StringBuilder holding "App" matches the String "App" through the loop.
     */
    static boolean contentEquals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) return true;
        if (cs1 == null || cs2 == null) return false;

        int length = cs1.length();
        if (length != cs2.length()) return false;

        if (cs1 instanceof String && cs2 instanceof String) {
            return cs1.equals(cs2);
        }

        for (int i = 0; i < length; i++) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
