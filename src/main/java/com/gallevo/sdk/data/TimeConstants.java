/*
 * Holds one second in milliseconds, 1000, computed through TimeUnit, plus a zero constant.
 */
package com.gallevo.sdk.data;

import java.util.concurrent.TimeUnit;

public class TimeConstants {

    private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);

    public static final int ZERO = 0;

    public static long getOneSecondMillis() {
        return ONE_SECOND_MILLIS;
    }


}
