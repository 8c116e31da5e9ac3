package com.gallevo.sdk.engine;

/**
 * Types of reads and writes, each with its associated reader and writer
 */
public enum AccessType  {
  /** Access Document to read and write */
  DOCUMENT(DataReaders.DOCUMENT, DataWriters.DOCUMENT),
  /** Access a field in a document to read and write */
  FIELD(DataReaders.FIELD, DataWriters.FIELD),
  /** Get the keys associated with a document */
  KEY(DataReaders.KEY, DataWriters.KEY);

  private TripDetectionMarker reader;
  private DataWriter writer;
  AccessType(final TripDetectionMarker reader, final DataWriter writer) {
    this.reader = reader;
    this.writer = writer;
  }

  public TripDetectionMarker getReader() {
    // Throws through Preconditions when this constant was built without a reader.
    Preconditions.checkState(null != this.reader, "'%s' does not have an associated reader", this);
    return this.reader;
  }

  public DataWriter getWriter() {
    // Throws through Preconditions when this constant was built without a writer.
    Preconditions.checkState(null != this.writer, "'%s' does not have an associated writer", this);
    return this.writer;
  }
}
