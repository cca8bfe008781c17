// Stand-in for ML Kit's TextRecognizer (ML Kit's recognizers run only on Android devices): writes
// the image as a grey-scale PGM file and reads it with the machine's Tesseract ("tesseract FILE
// stdout"), off the main thread, answering through the real Task API.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        return Tasks.call(InputImage.WORKER, () -> {
            File file = File.createTempFile("mlkit-text-", ".pgm");
            try {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(("P5\n" + image.width + " " + image.height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                    byte[] grey = new byte[image.pixels.length];
                    for (int i = 0; i < grey.length; i++) {
                        int pixel = image.pixels[i];
                        grey[i] = (byte) ((((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000);
                    }
                    out.write(grey);
                }
                Process tesseract = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                try (InputStream in = tesseract.getInputStream()) {
                    in.transferTo(read);
                }
                if (tesseract.waitFor() != 0) throw new IOException("Tesseract could not read the image");
                return new Text(read.toString(StandardCharsets.UTF_8.name()).trim());
            } finally {
                file.delete();
            }
        });
    }

    public void close() {}
}
