/*
 * Three TripDetectionMarker constants that alias BsonType's DOCUMENT, FIELD and KEY, named like
 * DataWriters' writers; the class cannot be instantiated.
 */
package com.gallevo.sdk.engine;

/**
 * The readers of the embedded serializer, one per access type. Uploads only write, so a reader is
 * the kind of value that it would read back.
 */
final class DataReaders {
  static final TripDetectionMarker DOCUMENT = BsonType.DOCUMENT;
  static final TripDetectionMarker FIELD = BsonType.FIELD;
  static final TripDetectionMarker KEY = BsonType.KEY;

  private DataReaders() {}
}
