/*
 * Converts one map entry, a string key and value, into a multipart form field; uploadToTarget
 * applies it to each field of the upload target.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.network.MultipartPart;
import co.lorbemex.android.common.util.Transformer;

import java.util.Map;

final class FieldMapper implements Transformer {
    final UjetApiClient api;

    FieldMapper(UjetApiClient api) {
        this.api = api;
    }

    @Override
    public Object transform(Object param) {
        Map.Entry<String, String> input = (Map.Entry<String, String>) param;
        return MultipartPart.fromField(input.getKey(), input.getValue());
    }
}
