/*
 * Each rating's value is its star count, 5 down to 1; NOT_AVAILABLE uses -1.
 */
package com.gallevo.sdk;

public enum GallevoStarRating implements GallevoValueEnum {

    FIVE(5), FOUR(4), THREE(3), TWO(2), ONE(1), NOT_AVAILABLE(-1);

    private final int value;

    private GallevoStarRating(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

}
