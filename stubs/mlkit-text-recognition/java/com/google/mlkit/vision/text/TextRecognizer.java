/*
 * Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition). Maven Central serves
 * it, but its recogniser is a native library built for Android devices that cannot load on
 * Robolectric's JVM, so the service is not rebuilt here: this recogniser keeps each image
 * handed to it and reads no text from it, so every task succeeds with empty text. The task is the
 * real one of play-services-tasks (Tasks.forResult): its listeners run on the main thread.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {

    private final TextRecognizerOptions options;
    private final List<InputImage> images = new ArrayList<>();

    TextRecognizer(TextRecognizerOptions options) {
        this.options = options;
    }

    public Task<Text> process(InputImage image) {
        images.add(image);
        return Tasks.forResult(new Text(""));
    }

    /** Releases the recogniser: it keeps no image after this. */
    public void close() {
        images.clear();
    }
}
