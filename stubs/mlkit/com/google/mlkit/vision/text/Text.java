// Stand-in for ML Kit's Text (ML Kit's recognizers run only on Android devices): the text that the
// stand-in recognizer read.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
