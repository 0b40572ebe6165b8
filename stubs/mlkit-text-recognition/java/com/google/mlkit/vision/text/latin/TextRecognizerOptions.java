/*
 * Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition). Maven Central serves
 * it, but its recogniser is a native library built for Android devices that cannot load on
 * Robolectric's JVM, so the service is not rebuilt here: the options of a recogniser of
 * Latin script, which hold nothing.
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
