package com.gallevo.sdk;

/**
 * Enum representing the supported regions.
 */
public enum GallevoRegion implements GallevoValueEnum {
  US(0),
  EU(1);

  private final int value;

  private GallevoRegion(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find a GallevoRegion from the given value.
   *
   * @param value value of the region.
   * @return the region from the given value. null if the supplied value is not a valid value.
   */
  public static GallevoRegion findByValue(int value) {
    switch (value) {
      case 0:
        return US;
      case 1:
        return EU;
      default:
        return null;
    }
  }
}
