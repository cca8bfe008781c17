// Stand-in for ML Kit's TextRecognition (ML Kit's recognizers run only on Android devices): hands
// out the stand-in recognizer, which reads text with Tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
