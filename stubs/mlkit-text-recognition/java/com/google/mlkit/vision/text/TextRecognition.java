/*
 * Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition). Maven Central serves
 * it, but its recogniser is a native library built for Android devices that cannot load on
 * Robolectric's JVM, so the service is not rebuilt here: hands out recognisers; see
 * TextRecognizer.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer(options);
    }
}
