/*
 * Three callbacks for one compression: its start, the resulting file, or the failure.
 */
package com.pelronor;

import java.io.File;

/**
 * Progress of an image compression, on the main thread.
 */
public interface CompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
