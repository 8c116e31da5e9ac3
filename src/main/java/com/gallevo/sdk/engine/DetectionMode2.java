package com.gallevo.sdk.engine;

/**
 *  Trip detection modes, each with an int value.
 */
public enum DetectionMode2 implements IntValued {
    /**
     * The int values are fixed per constant and returned by getValue.
     */
    Never(0),
    SpecialCase(1),
    Always(2),;

    public final int value;

    DetectionMode2(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
