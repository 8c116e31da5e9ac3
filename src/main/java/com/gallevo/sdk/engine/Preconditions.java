/*
 * Static guards that throw when a state check fails or a reference is null, plus a shared matcher
 * that rejects every value.
 */
package com.gallevo.sdk.engine;

import javax.annotation.Nullable;

public final class Preconditions {
    public static <T> Matcher<T> alwaysFalse() {
        // Casts one shared instance to the requested type instead of creating a matcher per call.
        return (Matcher<T>) AlwaysFalsePredicate.ALWAYS_FALSE;
    }
    /**
     * Builds the message only when expression is false. Each %s in the template takes the next
     * argument in turn, and any arguments left over are appended in square brackets: template "a
     * %s b" with args 1 and 2 gives "a 1 b [2]".
     */
    public static void checkState(
        boolean expression,
        @Nullable String errorMessageTemplate,
        @Nullable Object... errorMessageArgs) {
        if (!expression) {
            int argCount = errorMessageArgs.length;
            // Only an initial capacity guess of 16 characters per argument plus the template
            // length; the builder grows as needed.
            StringBuilder builder = new StringBuilder(argCount*16 + errorMessageTemplate.length());
            int templateStartIdx = 0;
            int i = 0;
            while (i < argCount) {
                // Stop once the template has no more "%s" placeholders.
                int placeholderStartIdx = errorMessageTemplate.indexOf("%s", templateStartIdx);
                if (placeholderStartIdx == -1) {
                    break;
                }
                builder.append(errorMessageTemplate.substring(templateStartIdx, placeholderStartIdx));
                builder.append(errorMessageArgs[i++]);
                // Skips the two characters of "%s" so the next search starts after this
                // placeholder.
                templateStartIdx = placeholderStartIdx + 2;
            }
            builder.append(errorMessageTemplate.substring(templateStartIdx));

            // if we run out of placeholders, append the extra args in square braces
            if (i < argCount) {
                builder.append(" [");
                builder.append(errorMessageArgs[i++]);
                while (i < argCount) {
                    builder.append(", ");
                    builder.append((errorMessageArgs[i++]));
                }
                builder.append(']');
            }
            String f = builder.toString();
            throw new IllegalStateException(f);
        }
    }
    /**
     * Returns the reference unchanged so the check can be used inline in an assignment or call.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
