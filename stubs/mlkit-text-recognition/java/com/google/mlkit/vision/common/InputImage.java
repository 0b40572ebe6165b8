/*
 * Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition). Maven Central serves
 * it, but its recogniser is a native library built for Android devices that cannot load on
 * Robolectric's JVM, so the service is not rebuilt here: an image is the bytes read from
 * the given Uri, kept as handed.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class InputImage {

    private final Uri uri;
    private final byte[] bytes;

    private InputImage(Uri uri, byte[] bytes) {
        this.uri = uri;
        this.bytes = bytes;
    }

    /**
     * Fails with an IOException when the Uri cannot be read.
     */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new InputImage(uri, out.toByteArray());
        }
    }
}
