// Stand-in for ML Kit's Latin TextRecognizerOptions (ML Kit's recognizers run only on Android
// devices): the one default that the app asks for.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
