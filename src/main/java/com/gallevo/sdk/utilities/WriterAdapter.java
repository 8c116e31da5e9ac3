/*
 * Exposes a LogHeader as a StreamWritable by writing its JSON to the given Writer. The
 * LogFileManager passed to the constructor is not kept.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.LogHeader;

import java.io.IOException;
import java.io.Writer;

class WriterAdapter implements StreamWritable {
    final LogHeader delegate;

    WriterAdapter(LogFileManager logFileManager, LogHeader logHeader) {
        this.delegate = logHeader;
    }
    @Override
    public void writeTo(Writer writer) throws IOException {
        delegate.writeJson(writer);
    }
}
