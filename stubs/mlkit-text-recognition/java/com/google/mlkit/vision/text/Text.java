/*
 * Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition). Maven Central serves
 * it, but its recogniser is a native library built for Android devices that cannot load on
 * Robolectric's JVM, so the service is not rebuilt here: the text read from an image.
 */
package com.google.mlkit.vision.text;

public class Text {

    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
