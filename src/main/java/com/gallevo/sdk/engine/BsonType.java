/*
 * Enumerates seventeen document, field and value type kinds, each of them also a
 * TripDetectionMarker.
 */
package com.gallevo.sdk.engine;

enum BsonType implements TripDetectionMarker {
    DOCUMENT,
    FIELD,
    KEY,
    DOUBLE,
    STRING,
    ARRAY,
    BINARY,
    GENERIC,
    OBJECT_ID,
    BOOLEAN,
    UTC_DATE_TIME,
    NULL,
    REGULAR_EXPRESSION,
    SYMBOL,
    INT32,
    TIMESTAMP,
    INT64
}
