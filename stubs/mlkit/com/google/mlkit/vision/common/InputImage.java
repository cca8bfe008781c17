// Stand-in for ML Kit's InputImage (ML Kit's decoders run only on Android devices): it keeps the
// bitmap's pixels, read when the image is made, for the stand-in scanner and recognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InputImage {
    /** The stand-in's one background thread for decoding and recognition. */
    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mlkit-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public final int width;
    public final int height;
    /** ARGB pixels, row by row, already turned by the rotation. */
    public final int[] pixels;

    private InputImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] source = new int[width * height];
        bitmap.getPixels(source, 0, width, 0, 0, width, height);
        int turns = ((rotationDegrees / 90) % 4 + 4) % 4;
        for (int turn = 0; turn < turns; turn++) {
            int[] turned = new int[source.length];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) turned[x * height + (height - 1 - y)] = source[y * width + x];
            source = turned;
            int swap = width;
            width = height;
            height = swap;
        }
        return new InputImage(width, height, source);
    }
}
