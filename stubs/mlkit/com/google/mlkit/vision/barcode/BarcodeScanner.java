// Stand-in for ML Kit's BarcodeScanner (ML Kit's decoders run only on Android devices): decodes the
// image's pixels with ZXing, off the main thread, and answers through the real Task API.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private static final int[] FORMATS = {Barcode.FORMAT_CODE_128, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_ITF, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E};
    private static final BarcodeFormat[] ZXING = {BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E};

    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(InputImage.WORKER, () -> {
            List<BarcodeFormat> wanted = new ArrayList<>();
            // UPC-A stays listed with EAN-13, so a UPC-A code comes back without EAN-13's leading 0.
            for (int i = 0; i < FORMATS.length; i++) if ((options.formats & FORMATS[i]) != 0) wanted.add(ZXING[i]);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            List<Barcode> found = new ArrayList<>();
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(image.width, image.height, image.pixels)));
                found.add(new Barcode(new MultiFormatReader().decode(bitmap, hints).getText()));
            } catch (NotFoundException none) {
                // No barcode in the photo: an empty list, as ML Kit gives.
            }
            return found;
        });
    }

    public void close() {}
}
